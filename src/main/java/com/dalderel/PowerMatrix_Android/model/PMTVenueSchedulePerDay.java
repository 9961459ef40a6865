package com.dalderel.PowerMatrix_Android.model;

/**
 * One opening span of a day, copied out of the stored PMTVenueOpenedHours for the UI. Times are
 * "HH:mm"; a close may end in "+1" when the span runs past midnight.
 */
public class PMTVenueSchedulePerDay {

    private String open;
    private String close;

    public PMTVenueSchedulePerDay(PMTVenueOpenedHours openedHours) {
        this.open = openedHours.getOpen();
        this.close = openedHours.getClose();
    }

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }
}
