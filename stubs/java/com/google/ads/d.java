// Stand-in for AdMob's ad request class (d): an empty request.
package com.google.ads;

/**
 * Empty ad request.
 */
public class d {
}
