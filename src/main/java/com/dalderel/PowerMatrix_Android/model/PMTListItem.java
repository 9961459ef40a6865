/*
 * Holds a title and a background URL, reachable only within this package.
 */
package com.dalderel.PowerMatrix_Android.model;

public class PMTListItem {
    String title, bgUrl;
}
