// Stand-in for AdMob's ad request class: an empty request.
package com.google.ads;

/**
 * Empty ad request.
 */
public class AdRequest {
}
