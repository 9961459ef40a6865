/*
 * Holds a process-wide registry that maps an interface's simple name to the view object that
 * implements it. The single instance is created when the class loads and is filled at once with
 * one default view per interface. Callers look views up by that tag and can swap in their own view
 * for a tag.
 */
package com.dalderel.PowerMatrix_Android.ui;

import java.util.HashMap;

public class UIFactory {
    private static final UIFactory UI_FACTORY_INST =  new UIFactory();
    private HashMap<String, IPMTUIView> viewsByInterface;
    private UIFactory(){
        initDefault();
    }

    public static UIFactory getInstance(){
        return UI_FACTORY_INST;
    }

    private void initDefault(){
        viewsByInterface = new HashMap<>();

        viewsByInterface.put(IUIPMTLocationsFeed.class.getSimpleName(), new UIPMTLocationsFeed());
        viewsByInterface.put(IUIVenueFeed.class.getSimpleName(), new UIVenueFeed());
        viewsByInterface.put(IUIPMTOnBoarding.class.getSimpleName(), new UIOnBoarding());
        viewsByInterface.put(IUIVenuesList.class.getSimpleName(), new UIVenuesList());
        viewsByInterface.put(IUIVenuesMap.class.getSimpleName(), new UIVenuesMap());
        viewsByInterface.put(IUILoginOptions.class.getSimpleName(), new UILoginOptions());
    }

    /**
     * Returns null for a tag with no entry; the tag must be the simple name, for example
     * "IUIVenueFeed" for IUIVenueFeed.class.
     */
    public IPMTUIView getUI(String ifaceTag){
        return viewsByInterface.get(ifaceTag);
    }

    /**
     * Overwrites any default for the tag, so every later getUI call for that tag gets the new
     * view.
     */
    public void setNewUI(String ifaceTag, IPMTUIView view){
        viewsByInterface.put(ifaceTag, view);
    }


}
