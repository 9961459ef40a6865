package com.dalderel.PowerMatrix_Android.realm;

import io.realm.RealmObject;

/**
 * One String kept in a RealmList, since a list of a Realm model holds Realm objects only.
 */
public class RealmString extends RealmObject {

    private String string;

    /**
     * Realm needs a public no-argument constructor to build objects it reads back.
     */
    public RealmString() {
    }

    public RealmString(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
