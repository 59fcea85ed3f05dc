// Stand-in for Google Mobile Ads: the state of the ad SDK after initialization.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
