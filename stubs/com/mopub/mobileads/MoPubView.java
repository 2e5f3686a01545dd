// Stand-in for the MoPub ad banner, whose SDK is not served: a plain View that loads and shows no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {

    public enum MoPubAdSize { HEIGHT_50 }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The id is dropped here, unlike MoPub, which keeps it for ad requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(MoPubAdSize adSize) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
