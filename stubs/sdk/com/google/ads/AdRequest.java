/*
 * Stand-in for the AdMob SDK (not available here): a request carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
