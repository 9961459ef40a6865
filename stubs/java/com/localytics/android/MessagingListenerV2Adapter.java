// Stand-in for the Localytics messaging listener base class.
package com.localytics.android;

/**
 * Asked by the service before a campaign's in-app message is shown; by default it is shown.
 */
public class MessagingListenerV2Adapter {

    public boolean localyticsShouldShowInAppMessage(final InAppCampaign campaign) {
        return true;
    }
}
