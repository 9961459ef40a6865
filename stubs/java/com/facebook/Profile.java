// Stand-in for Facebook's Profile: the signed-in user's names, as the service's login answer gave
// them.
package com.facebook;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A user's public profile. The current one is set by a successful login and cleared by log-out.
 */
public final class Profile {

    private static volatile Profile currentProfile;

    private final String firstName;

    private final String lastName;

    public Profile(final String firstName, final String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(final Profile profile) {
        currentProfile = profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * @return the first and last names, joined by a space; the parts that are missing are left out
     */
    public String getName() {
        if (TextUtils.isEmpty(firstName)) {
            return lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    /**
     * The service's picture server is not rebuilt, so a profile has no picture.
     *
     * @return null
     */
    public Uri getProfilePictureUri(final int width, final int height) {
        return null;
    }
}
