/*
 * Holds the analytics service base address as a shared constant.
 */
package com.evlavo.mercedesbenskey.uiutils;

public class AnalyticsUtils {
    public static final String ANALYTICS_URL = "https://analytics.vendor.example";
}
