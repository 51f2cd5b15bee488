/*
 * Draws a two-image on/off toggle for one app and keeps it in step with the Killapps table. A tap
 * anywhere on the root layout first asks AdManager for an ad, then flips the state through
 * setChecked with a toast. setChecked is the only place the state changes: switching on deletes
 * the package from Killapps, switching off inserts it, and the matching image is shown.
 * setPackage_string and setApp_name must be called before any state change, since setChecked uses
 * both.
 */
package com.talvovan.speed.internetspeedmeter.InternetController.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvovan.speed.internetspeedmeter.InternetController.data.KillAppHelper;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.ads.AdManager;

public class custom_switch extends RelativeLayout {

    /**
     * Starts false, so setChecked(false, ...) on a new switch changes nothing, not even the
     * images, which keep their layout visibility.
     */
    boolean on = false ;

    ImageView switchOnView;
    ImageView switchOffView ;

    View makeOnView ;
    View makeOffView ;

    String packageName ;
    String appName ;

    KillAppHelper killAppHelper;
    private final AdManager adManager;

    public custom_switch(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context,attrs);

        adManager = new AdManager(context);

    }



    private void initViews(final Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with true makes the inflated views children of this switch, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.custom_switch, this, true);


        switchOnView = findViewById(R.id.switchon);
        switchOffView = findViewById(R.id.switchoff);
        makeOnView = findViewById(R.id.make_on);
        makeOffView = findViewById(R.id.make_off);


        killAppHelper = new KillAppHelper(context);


        RelativeLayout rootView = findViewById(R.id.switchrel);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // adManager is assigned only after initViews returns, but this runs only on a
                // tap, by which time it is set. Every tap calls it before toggling.
                adManager.showRandomAd(3);



                if(!on) {

                    setChecked(true,true);

                } else {
                   setChecked(false,true);
                }


            }
        });


    }

    public void setPackage_string(String packageName) {
        this.packageName = packageName;
    }

    public void setApp_name(String name) {
        this.appName = name;
    }

    public void setChecked(boolean checked, boolean withMessage) {


        // Acting only on a change keeps repeated binds with the same state from touching the
        // database or toasting; for example setChecked(true, false) on a switch already on does
        // nothing.
        if(on != checked) {
            on = checked;
            if (on) {

                killAppHelper.removePackage(packageName);
                switchOnView.setVisibility(VISIBLE);
                switchOffView.setVisibility(INVISIBLE);

                if(withMessage) {
                    Toast.makeText(getContext(), appName + " has granted background Internet Permission!", Toast.LENGTH_SHORT).show();
                }


            } else {


                killAppHelper.addPackage(packageName);
                switchOnView.setVisibility(INVISIBLE);
                switchOffView.setVisibility(VISIBLE);

                if(withMessage) {
                    Toast.makeText(getContext(), appName + " has revoked background Internet Permission!", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }
}
