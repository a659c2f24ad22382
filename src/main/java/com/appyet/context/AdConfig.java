/*
 * Holds one fixed value, the ad slot height in dp.
 */
package com.appyet.context;

/**
 * Stand-in for the ad service's configuration: the app shows no ads, so each ad slot of a feed
 * list stays a blank space of this height.
 */
public class AdConfig {
    public final int slotHeightDp = 100;
}
