/*
 * Holds one shared AdMob banner for the maps screen and runs its lifecycle. initAdView either
 * tears the banner down when the ads-free product is owned, or finds the banner in the maps
 * activity and starts the Mobile Ads SDK on the first call only. It then requests an ad, and the
 * ad's listener hides the view when loading fails and shows it again on success. The pause, resume
 * and destroy methods act only while a banner is held, so they do nothing after destroyAdView or
 * before initAdView.
 */
package com.sytalin.mypoi;

import android.content.Context;
import android.view.View;

import com.sytalin.mypoi.billing.ProductUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdsUtil {

    /**
     * Created eagerly, so every caller shares the same banner reference and SDK-initialized flag.
     */
    private static final AdsUtil instance = new AdsUtil();

    private boolean adsInitialized = false;
    private AdView adView;
    private float adViewY;
    private float adViewYPos;

    private AdsUtil() {
    }

    public static AdsUtil getInstance() {
        return instance;
    }

    public void initAdView(Context context) {
        if (ProductUtils.isAdsFree()) {
            destroyAdView();
        } else {
            // Requires the maps activity to be registered with PoiApplication first; with no
            // activity registered this lookup throws.
            this.adView = (AdView) PoiApplication.getMapsActivity().findViewById(R.id.adView);
            this.adViewY = adView.getY();
            // SDK initialization runs once per process; later calls only rebind the view and
            // reload an ad.
            if (!adsInitialized) {
                MobileAds.initialize(context, PoiApplication.getResourceString(R.string.admob_app_id));
                adsInitialized = true;
                adView.setTop(0);
            }
            adjustAdView();
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("B2642A6893D679009073A5C885D5C0F8")
                    .build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    // Collapse view, so we do not see empty space
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Brings back a view that an earlier failed load may have collapsed.
                    adView.setVisibility(View.VISIBLE);
                    System.out.println("Ad received: ");

                    adjustAdView();
                }
            });

            adView.loadAd(request);
        }


    }

    public void destroyAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
            // Clearing the field makes pause and resume skip the destroyed view until initAdView
            // finds it again.
            this.adView = null;
        }
    }

    public void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAdView() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void adjustAdView() {

    }
}
