/*
 * Application subclass that keeps one video-ad VenueOffer in memory through a setter and getter;
 * it stays null until set.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Application;

import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;

public class PMTGlobals extends Application {

    private ResVenueOffers.VenueOffer offerObject;

    public ResVenueOffers.VenueOffer getVideoAdOfferObject(){
            return this.offerObject;
    }

    public void setVideoAdOfferObject(ResVenueOffers.VenueOffer object){
        this.offerObject=object;
    }

}
