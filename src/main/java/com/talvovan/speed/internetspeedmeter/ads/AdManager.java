/*
 * Decides at random whether to show the rating prompt or request an interstitial ad.
 * showRandomRating falls back to showRandomAd when its draw misses or the prompt was opened
 * before. showRandomAd calls loadInterstitial on its own draw, and each loadInterstitial call
 * builds, loads and listens to a new ad.
 */
package com.talvovan.speed.internetspeedmeter.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Utils.AppController;
import com.talvovan.speed.internetspeedmeter.Utils.RatingDialog;

import java.util.Random;

public class AdManager {

    private boolean shown = false;
    private Context context;
    private final RatingDialog ratingDialog;

    public AdManager(Context context)
    {
        this.context = context;
        ratingDialog = new RatingDialog(context);
    }
    /**
     * random must be positive, since Random.nextInt throws for zero or less. The prompt is
     * considered only on a draw of 1. For example, random 5 gives a one-in-five chance, while
     * random 1 can only draw 0 and never reaches the prompt.
     */
    public void showRandomRating(int random)
    {
        int ratingDialogRandom = new Random().nextInt(random);
        Log.d("LoadAds","ratingDialogRandom: "+ratingDialogRandom);
        if(ratingDialogRandom == 1)
        {
            if(!AppController.wasRateUsDialogOpened())
            {
                ratingDialog.show();
            }
            else
            {
                // A prompt opened before falls through to the same one-in-three ad chance as any
                // other draw.
                showRandomAd(3);
            }
        }
        else
        {
            showRandomAd(3);
        }
    }
    /**
     * Each call creates a fresh interstitial and listener. Any exception during setup, such as a
     * missing ad unit string, ends the call with no ad.
     */
    public void loadInterstitial() {
        // Create the interstitial.

        try {
            final InterstitialAd interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getResources().getString(R.string.intersial_id));
            AdRequest adRequest = new AdRequest.Builder().a();
            interstitial.loadAd(adRequest);

            // The anonymous listener reaches the interstitial through the final local declared
            // above.
            interstitial.setAdListener(new AdCallback(context){
                @Override
                public void a() {
                    super.a();
                    if (interstitial.a()) {
                        interstitial.b();
                    }

                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }
            });
        }catch (Exception e){}

    }
    /**
     * nextInt(1) always returns 0, so random 1 is handled separately and always requests an ad.
     * Any other value requests one only on a draw of 1: random 3 gives one chance in three. random
     * must be positive.
     */
    public void showRandomAd(int random)
    {
        int draw = new Random().nextInt(random);
        Log.d("Advert random","Ads num :- "+draw);
        if(random == 1)
        {
            loadInterstitial();
        }
        else
        {
            if(draw==1)
            {
                loadInterstitial();
            }
        }
    }
}
