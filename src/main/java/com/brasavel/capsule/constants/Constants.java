/*
 * Intent action strings that components use to broadcast and receive location changes and holder
 * info changes.
 */
package com.brasavel.capsule.constants;

public class Constants {

    // Location service change
    public static final String ACTION_LOCATION_CHANGE = "com.brasavel.capsule.intent.action.ACTION_LOCATION_CHANGE";

    // Baby info
    public static final String ACTION_HOLDER_INFO_CHANGE = "com.brasavel.capsule.intent.action.ACTION_HOLDER_INFO_CHANGE";
}
