package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper until a condition holds: results posted from worker threads (network
 * answers, BLE results) only run when a test idles the looper.
 */
public final class Idle {

    private Idle() {
    }

    /** Idles the main looper until done answers true or timeoutMs passes; returns done's last answer. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        boolean isDone;
        while (!(isDone = done.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return isDone;
    }
}
