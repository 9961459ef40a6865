package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.AppActivity;
import com.dalderel.PowerMatrix_Android.LaunchActivity;
import com.dalderel.PowerMatrix_Android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloud;

/**
 * The phone's part in running the app, as a user and the system would play it: the local cloud up,
 * Bluetooth on, a GPS fix, the location permission granted when the app asks, activities started
 * as the system starts them, and taps on what the screen shows.
 */
public final class Phone {

    /** Central London, where the local cloud's venues are. */
    public static final double LAT = 51.5079, LON = -0.1281;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with the cloud reachable, Bluetooth on and a GPS fix; the cloud's state fresh. */
    public static LocalCloud ready() {
        LocalCloud cloud = LocalCloud.start();
        cloud.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        return cloud;
    }

    /** The user answers the app's last permission request with "Allow". */
    public static void allowRequestedPermissions(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, results);
    }

    /**
     * The app's start on a new phone: LaunchActivity, the first-launch on-boarding walked by tapping
     * Continue, "Enable location services" (allowed) and Continue, then AppActivity once the SDK
     * answers. Each screen is handed to the printer, when there is one.
     */
    public static AppActivity startAsNewUser(Screens printer) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Idle.until(() -> false, 300);
        show(printer, launch);
        tap(launch, R.id.on_boarding_welcome_continue_tv);
        show(printer, launch);
        tap(launch, R.id.on_boarding_spot_it_layout_enable_locations_service_tv);
        allowRequestedPermissions(launch);
        Idle.until(() -> false, 100);
        show(printer, launch);
        tap(launch, R.id.on_boarding_get_a_ring_layout_continue_tv);
        return settle(follow(launch, AppActivity.class, null), printer);
    }

    /** A later start: LaunchActivity goes straight on to AppActivity once the SDK answers. */
    public static AppActivity startAgain() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return settle(follow(launch, AppActivity.class, null), null);
    }

    /**
     * AppActivity looks for a station nearby: the system runs the BLE scan it asks for, then the
     * screen settles on the venue page or the venues list.
     */
    private static AppActivity settle(AppActivity activity, Screens printer) {
        Stations.runStartedScan(app());
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container) != null, 10000);
        Idle.until(() -> false, 500);
        show(printer, activity);
        return activity;
    }

    /** Waits for the activity that from starts, and starts it as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type, Screens printer) {
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = startedActivity(from, type)) != null, 10000);
        if (next[0] == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
        }
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        Idle.until(() -> false, 300);
        show(printer, activity);
        return activity;
    }

    /** The next activity of this type that from started; other started activities are passed over. */
    public static Intent startedActivity(Activity from, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            System.out.println("(started " + intent + ")");
        }
        return null;
    }

    /** A tap on the view with this id, wherever it is on the screen. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + activity.getResources().getResourceEntryName(id) + " on screen");
        }
        view.performClick();
        Idle.until(() -> false, 100);
    }

    /** The texts the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void show(Screens printer, Activity activity) {
        if (printer != null) {
            printer.show(activity);
        }
    }

    /** Something that shows what each screen shows. */
    public interface Screens {
        void show(Activity activity);
    }
}
