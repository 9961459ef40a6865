/*
 * Feed view contract that is filled with an array of PMTListItem after init.
 */
package com.dalderel.PowerMatrix_Android.ui;

import com.dalderel.PowerMatrix_Android.model.PMTListItem;

public interface IUIPMTLocationsFeed extends IPMTUIView {

    void bindData(PMTListItem[] dataset);

}
