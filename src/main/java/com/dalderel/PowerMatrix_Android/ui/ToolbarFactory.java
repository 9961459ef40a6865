/*
 * Keeps one shared instance each of the locations toolbar and the venue toolbar, both built in the
 * constructor, and hands them out by an int type constant. A caller can ask for the returned
 * toolbar to be recorded as the last used one. The last-requested getter and the two is-current
 * checks all read that recorded toolbar, so their answers depend on the most recent call that
 * passed setAsLast as true or an unknown type.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ToolbarFactory {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PMT_LOCATIONS, VENUE_DETAILS})
    public @interface  ToolbarType {}
    public static final int PMT_LOCATIONS = 0;
    public static final int VENUE_DETAILS = 2;

    private PMTLocationsToolbarUI pmtLocationsToolbarUI;
    private VenueToolbarUI venueToolbarUI;
    /**
     * Null until a toolbar is requested with setAsLast, or again after an unknown type.
     */
    private IToolbarUI lastUsedToolbar;
    public ToolbarFactory(){
        pmtLocationsToolbarUI = new PMTLocationsToolbarUI();
        venueToolbarUI = new VenueToolbarUI();
    }

    /**
     * Get required tool bar.
     * @param type Type can be one of the values that has this annotation
     * @see ToolbarFactory.ToolbarType
     * @return IToolbarUI view or null
     */
    public IToolbarUI getToolbarByType(@ToolbarType int type, boolean setAsLast){
        switch (type){
            case PMT_LOCATIONS: {
                if (setAsLast) {
                    lastUsedToolbar = pmtLocationsToolbarUI;
                }
                return pmtLocationsToolbarUI;
            }
            case VENUE_DETAILS: {
                if (setAsLast) {
                    lastUsedToolbar = venueToolbarUI;
                }
                return venueToolbarUI;
            }
            // An unknown type clears the recorded toolbar even when setAsLast is false, so both
            // is-current checks then return false.
            default: {
                lastUsedToolbar = null;
                return null;
            }
        }
    }

    public @Nullable IToolbarUI getLastRequestedToolbar(){
        return lastUsedToolbar;
    }

    public boolean isCurrentLocationsToolbar(){
        // Compares the exact class rather than using instanceof, so only a toolbar whose class is
        // exactly PMTLocationsToolbarUI counts.
        return lastUsedToolbar != null && lastUsedToolbar.getClass().equals(PMTLocationsToolbarUI.class);
    }

    public boolean isCurrentVenueToolbar(){
        return lastUsedToolbar != null && lastUsedToolbar.getClass().equals(VenueToolbarUI.class);
    }
}
