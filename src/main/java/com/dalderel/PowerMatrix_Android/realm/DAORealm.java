package com.dalderel.PowerMatrix_Android.realm;

import android.content.Context;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import io.realm.Realm;

/**
 * Access to the venue details cached in the default Realm. Callers read on a worker thread and
 * save on the main thread, so every call opens the default Realm on its own thread: a save closes
 * it at once, a venue read keeps it open (the venue is read from it) until finishOperation is
 * called on that same thread.
 */
public class DAORealm {

    private static final String TAG = DAORealm.class.getSimpleName();

    private final ThreadLocal<Realm> readRealm = new ThreadLocal<>();

    public DAORealm() {
    }

    /**
     * Sets up Realm and its default configuration, for callers that may run before any activity
     * did.
     */
    public void init(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(PMTRealmDefines.DEFAULT_CONFIG);
    }

    /**
     * @return the cached venue of this location id, or null when there is none.
     */
    public RealmVenueDetails getVenueByLocationID(String locationID) {
        finishOperation();
        Realm realm = Realm.getDefaultInstance();
        RealmVenueDetails venue = realm.where(RealmVenueDetails.class)
                .equalTo("locationID", locationID)
                .findFirst();
        if (venue == null) {
            DebugLog.d(TAG, "No cached venue for location id " + locationID);
            realm.close();
        } else {
            readRealm.set(realm);
        }
        return venue;
    }

    /**
     * Stores the venue, replacing the cached one with the same location id.
     */
    public void saveVenue(RealmVenueDetails venue) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(venue);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Closes the Realm of this thread's last venue read, if any.
     */
    public void finishOperation() {
        Realm realm = readRealm.get();
        if (realm != null) {
            realm.close();
            readRealm.remove();
        }
    }
}
