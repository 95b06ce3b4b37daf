package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's request, which is not served here: the stand-in ads need nothing from
 * it.
 */
public class AdRequest {
}
