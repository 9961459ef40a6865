/*
 * Holds the title, subtitle and drawables for one tutorial page, all set in a constructor and read
 * through getters.
 */
package com.dalderel.PowerMatrix_Android.model;

import android.graphics.drawable.Drawable;

public class TutorialItem {

    private String title, subtitle;
    private Drawable image;
    private Drawable titleImage;

    /**
     * This form leaves titleImage null, so getTitleImage returns null for pages built with it.
     */
    public TutorialItem(String title, String subtitle, Drawable image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }

    public TutorialItem(String title, String subtitle, Drawable image, Drawable titleImage) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.titleImage = titleImage;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getImageDrawable() {
        return image;
    }

    public Drawable getTitleImage() {
        return titleImage;
    }
}
