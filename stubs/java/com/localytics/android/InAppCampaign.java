// Stand-in for the Localytics in-app campaign: the attributes the service's campaign carries.
package com.localytics.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A campaign as the service hands it to the messaging listener.
 */
public class InAppCampaign {

    private final Map<String, String> attributes;

    /**
     * Builds a campaign carrying these attributes, as the service would deliver one.
     */
    public InAppCampaign(final Map<String, String> attributes) {
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "InAppCampaign" + attributes;
    }
}
