// Stand-in for the ad service type com.google.ads.AdRequest (a request for one ad; no network).
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
	}

	public AdRequest() {
	}
}
