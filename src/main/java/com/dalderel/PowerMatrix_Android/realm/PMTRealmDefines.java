package com.dalderel.PowerMatrix_Android.realm;

import io.realm.RealmConfiguration;

/**
 * Realm settings of the app. Touch only after Realm.init.
 */
public final class PMTRealmDefines {

    /**
     * The app's default Realm: the cached venue details.
     */
    public static final RealmConfiguration DEFAULT_CONFIG = new RealmConfiguration.Builder()
            .name("pmt.realm")
            .build();

    private PMTRealmDefines() {
    }
}
