// Stand-in for the ad service type com.google.ads.Ad (the type of an ad; no network).
package com.google.ads;

public interface Ad {
}
