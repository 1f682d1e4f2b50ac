/*
 * Shows prize history on two pages of PrizeHistoryFragment, switched by swiping or by a pair of
 * radio buttons that stay in step with the pager. Page 0 gets TYPE_TAG 2 and page 1 gets TYPE_TAG
 * 1. onRewardReceived adds a reward to page 1 and then shows the shared interstitial if it is
 * ready. That interstitial requests a replacement each time it is closed or fails to load.
 */
package org.dalsaren.laboratoryfree.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.bean.RewardInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;

public class PrizeHistoryActivity extends BaseActivity {
    private RadioGroup tabGroup;
    private RadioButton noLottoRadio;
    private RadioButton lottoRadio;
    private ViewPager viewPager;
    /**
     * Set only in the adapter's instantiateItem for position 1, so it stays null until that page
     * has been instantiated.
     */
    private PrizeHistoryFragment lottoFragment;
    private PrizeHistoryPagerAdapter pagerAdapter;
    private InterstitialAd interstitialAd;
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_history);
        findViews();
        setupPager();
        loadInterstitialAd();
        showAdIfAllowed();
        setListeners();
    }

    private void findViews() {
        backLayout = findViewById(R.id.prize_history_back_rl);
        tabGroup = findViewById(R.id.prize_history_rg);
        noLottoRadio = findViewById(R.id.prize_history_no_lotto_rb);
        lottoRadio = findViewById(R.id.prize_history_lotto_rb);
        viewPager = findViewById(R.id.prize_history_lotto_vp);
    }

    private void setupPager() {
        // The fragmentManager field is given the support manager, which the adapter uses to keep
        // the two pages.
        fragmentManager = getSupportFragmentManager();
        pagerAdapter = new PrizeHistoryPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive, so page 1 is instantiated at start-up and
        // lottoFragment is set even while page 0 is showing.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The radio buttons drive the pager, and onPageSelected drives the radio buttons.
        // setCurrentItem on the current page selects nothing new, and setChecked on an already
        // checked button changes nothing, so the two listeners do not loop.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.prize_history_no_lotto_rb: {
                        viewPager.setCurrentItem(0);
                        break;
                    }
                    case R.id.prize_history_lotto_rb: {
                        viewPager.setCurrentItem(1);
                        break;
                    }
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0: {
                        noLottoRadio.setChecked(true);
                        break;
                    }
                    case 1: {
                        lottoRadio.setChecked(true);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ServerConfig.getTabAdUnitIdPlain());
        // Closing the ad and a failed load both call this method again. That builds a new
        // InterstitialAd and replaces the field, so onRewardReceived always checks the newest one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                loadInterstitialAd();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Runs only when premium is valid and the ad view flag is off. It loads a separate
     * interstitial for the native ad unit and shows it as soon as it loads.
     */
    private void showAdIfAllowed() {
        if (AppUtil.isPremiumValid()) {
            if (!AppUtil.isAdViewEnabled()) {
                final InterstitialAd interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(ServerConfig.getNativeAdUnitId());
                interstitial.loadAd(new AdRequest.Builder().build());
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
            }
        }
    }

    public void onRewardReceived(RewardInfo rewardInfo) {
        // lottoFragment is the page at position 1. Rewards therefore go to the second tab, whose
        // TYPE_TAG is 1.
        lottoFragment.addReward(rewardInfo);
        // Shown only if the current interstitial has finished loading; otherwise the reward is
        // added and no ad appears.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * FragmentPagerAdapter keeps the fragments it makes in the fragment manager, so getItem runs
     * only when a position has no fragment there yet.
     */
    class PrizeHistoryPagerAdapter extends FragmentPagerAdapter {
        public PrizeHistoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 yield null; getCount of 2 keeps the pager from asking
            // for them.
            Fragment f = null;
            switch (position) {
                case 0: {
                    f = new PrizeHistoryFragment();
                    Bundle bundle1 = new Bundle();
                    // The TYPE_TAG values run opposite to the positions: page 0 gets 2 and page 1
                    // gets 1.
                    bundle1.putInt("TYPE_TAG", 2);
                    f.setArguments(bundle1);
                    break;
                }
                case 1: {
                    f = new PrizeHistoryFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("TYPE_TAG", 1);
                    f.setArguments(bundle2);
                    break;
                }
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * lottoFragment is taken here, for a new page made by getItem and for one that a recreated
         * screen gets back from the fragment manager without getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object f = super.instantiateItem(container, position);
            if (position == 1) {
                lottoFragment = (PrizeHistoryFragment) f;
            }
            return f;
        }
    }
}
