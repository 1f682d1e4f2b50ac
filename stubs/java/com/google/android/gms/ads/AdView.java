// Stand-in for Google Mobile Ads' AdView: a banner container that shows no ad. Once loaded it takes
// the banner's size in dp and stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        // no ad network: the unit picks nothing
    }

    /**
     * The real AdView throws IllegalStateException when the ad size or unit ID is unset; this stub
     * checks neither.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!loaded) {
            setMeasuredDimension(0, 0);
            return;
        }
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getWidth(), getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(), getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
