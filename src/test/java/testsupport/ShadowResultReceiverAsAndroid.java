package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * ResultReceiver.send as Android does it: the result is posted to the receiver's handler (the SDK
 * hands results from its scan thread to the main thread this way). Robolectric's own shadow calls
 * onReceiveResult at once on the sender's thread. Set for all tests in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ShadowResultReceiverAsAndroid {
    @RealObject
    private ResultReceiver realResultReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(ResultReceiverReflector.class, realResultReceiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
