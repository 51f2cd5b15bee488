/*
 * Fragment that shows per-app Wi-Fi and mobile usage, read from the todaydata preferences by
 * AppDataUsageTracker, sorted by combined usage and formatted as readable sizes. A permission
 * panel replaces the list until usage-stats access is granted. The list reloads on pull-to-refresh
 * and through a background thread every 20 seconds. That thread is stopped and resumed through its
 * name, which onPause and onResume set. Each reload also toggles the refresh spinner and asks
 * AdManager to show a random ad.
 */
package com.talvovan.speed.internetspeedmeter.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.Utils.PermissionHelper;
import com.talvovan.speed.internetspeedmeter.ads.AdManager;
import com.talvovan.speed.internetspeedmeter.adapter.AppUsageAdapter;
import com.talvovan.speed.internetspeedmeter.data.usage.AppDataUsageTracker;
import com.talvovan.speed.internetspeedmeter.data.usage.AppUsageModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUsageFragment extends Fragment {

    public static final String TODAY_DATA = "todaydata";

    private Context context;
    private MainActivity activity;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout permissionLayout;
    private LinearLayout usageLayout;

    private PermissionHelper permissionChecker;

    private AppUsageAdapter adapter;
    private AppDataUsageTracker usageLoader;
    private AdManager adManager;

    private Thread liveThread;
    ArrayList<AppUsageModel> usageList;


    /**
     * Picks the largest binary unit whose value exceeds 1 and prints it with two decimals. For
     * example, 1536 gives k = 1.5 with m below 1, so "1.50 KB". Exactly 1024 gives k = 1, which is
     * not above 1, so the result is "1024.00 B".
     */
    public static String formatFileSize(long size) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");

        if (t > 1) {
            hrSize = dec.format(t).concat(" TB");
        } else if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" B");
        }

        return hrSize;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.appusage_fragment, null);
        context = getActivity();
        activity = (MainActivity) context;
        initViews(v);
        return v;
    }

    private void initViews(View v) {

        permissionLayout = (LinearLayout) v.findViewById(R.id.permission_layout);
        usageLayout = (LinearLayout) v.findViewById(R.id.appUsageLayout);
        adManager = new AdManager(activity);
        permissionChecker = new PermissionHelper(activity);

        // Visibility is set once here; onResume does not repeat the check, so the panels change
        // again only through a click on the allow text.
        if (permissionChecker.checkUsageStatsPermission()) {
            usageLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        } else {
            usageLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        TextView txtAllowPermission = (TextView) v.findViewById(R.id.txt_allow_permission);
        txtAllowPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panels follow the boolean that the request call returns.
                if (permissionChecker.requestUsageStatsPermission()) {
                    usageLayout.setVisibility(View.VISIBLE);
                    permissionLayout.setVisibility(View.GONE);
                } else {
                    usageLayout.setVisibility(View.GONE);
                    permissionLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.swipe_color1,
                R.color.swipe_color2);


        recyclerView = (RecyclerView) v.findViewById(R.id.app_usage_recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.getItemAnimator().setChangeDuration(0L);

        usageLoader = new AppDataUsageTracker(activity);
        // The first load runs synchronously on the UI thread during view creation, turning the
        // spinner on and then off.
        usageList = loadUsageList(true);
        adapter = new AppUsageAdapter(context, usageList);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                usageList = loadUsageList(true);
                // The adapter's items field is replaced rather than mutated, then the whole list
                // is redrawn.
                adapter.items = usageList;
                adapter.notifyDataSetChanged();
            }
        });

        // Periodic reloads start 5 seconds after the view is created, in one thread at a time. If
        // the screen is paused by then, the thread stops after its first pass, and onResume
        // starts it again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Avoids starting a second loop if onResume has already started one.
                if (liveThread == null || !liveThread.isAlive())
                    liveData();
                if (!isResumed())
                    liveThread.setName("stoppedd");
            }
        }, 5000);
    }

    /**
     * Builds the display list by sorting saved usage by total bytes and filling each item's
     * formatted Wi-Fi and mobile text and its app icon. It returns a new list holding the same
     * item objects. The refreshing argument sets the spinner's initial state, so the periodic
     * reloads pass false to keep it hidden. Spinner changes go through runOnUiThread, which runs
     * them at once when already on the UI thread.
     */
    private ArrayList<AppUsageModel> loadUsageList(boolean refreshing) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(refreshing);
            }
        });

        ArrayList<AppUsageModel> finalList = new ArrayList<AppUsageModel>();

        SharedPreferences preferences = activity.getSharedPreferences(TODAY_DATA, Context.MODE_PRIVATE);
        ArrayList<AppUsageModel> list = usageLoader.loadSavedUsage(preferences);

        Collections.sort(list, new Comparator<AppUsageModel>() {
            public int compare(AppUsageModel o1, AppUsageModel o2) {
                return compareUsage(o1, o2);
            }

            // Each item's total is the first element of its Wi-Fi list plus the first element of
            // its mobile list, with missing or empty lists counting as 0. A null first mobile
            // element throws on unboxing and is swallowed, so it adds nothing. For example, Wi-Fi
            // [300] with mobile [200] sums to 500 and sorts ahead of Wi-Fi [400] alone.
            public int compareUsage(AppUsageModel one, AppUsageModel two) {
                long usageOne = 0;
                List<Long> wifiRxOne = one.getWifiUsage();

                if (wifiRxOne != null && wifiRxOne.size() > 0) {

                    try {
                        usageOne = wifiRxOne.get(0) != null ? wifiRxOne.get(0) : 0;
                    } catch (Exception ignored) {
                    }
                }

                List<Long> mobileRxOne = one.getMobileUsage();
                if (mobileRxOne != null && mobileRxOne.size() > 0) {
                    try {
                        usageOne += mobileRxOne.get(0);
                    } catch (Exception ignored) {
                    }
                }


                long usageTwo = 0;
                List<Long> wifiRxTwo = two.getWifiUsage();

                if (wifiRxTwo != null && wifiRxTwo.size() > 0) {

                    try {
                        usageTwo = wifiRxTwo.get(0) != null ? wifiRxTwo.get(0) : 0;
                    } catch (Exception ignored) {
                    }
                }

                List<Long> mobileRxTwo = two.getMobileUsage();
                if (mobileRxTwo != null && mobileRxTwo.size() > 0) {
                    try {
                        usageTwo += mobileRxTwo.get(0);
                    } catch (Exception ignored) {
                    }
                }

                // Highest total usage first
                if (usageOne > usageTwo) {
                    return -1;
                }
                if (usageOne < usageTwo) {
                    return 1;
                }

                return 0;
            }
        });

        // The displayed values again come from the first elements of each list, each falling back
        // to 0 when missing or null.
        for (AppUsageModel item : list) {
            long usageOne = 0;
            List<Long> wifiRxOne = item.getWifiUsage();
            if (wifiRxOne != null && wifiRxOne.size() > 0) {

                try {
                    usageOne = wifiRxOne.get(0) != null ? wifiRxOne.get(0) : 0;
                } catch (Exception ignored) {
                }
            }

            long mobileRxOne = 0;
            List<Long> mobileRx = item.getMobileUsage();
            if (mobileRx != null && mobileRx.size() > 0) {

                try {
                    mobileRxOne = mobileRx.get(0) != null ? mobileRx.get(0) : 0;
                } catch (Exception ignored) {
                }
            }


            item.setWifiUsageText(formatFileSize(usageOne));
            item.setMobileUsageText(formatFileSize(mobileRxOne));

            // A package with no installed app throws NameNotFoundException, which is caught, so
            // the item keeps whatever icon it already had.
            try {
                Drawable appIcon = activity.getPackageManager().getApplicationIcon(item.getPackageName());
                item.setIcon(appIcon);
            } catch (Exception e) {
            }

            finalList.add(item);
        }

        // Turns the spinner off after every load regardless of refreshing and requests an ad each
        // time, so every reload reaches showRandomAd, including the 20-second ones.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                adManager.showRandomAd(16);
            }
        });
        return finalList;
    }

    /**
     * Starts a new loop thread that posts a reload to the UI thread every 20 seconds until the
     * thread's name becomes "stoppedd". The name is set to "startedd" before start so that the
     * loop's first check passes.
     */
    public void liveData() {

        // The thread's name doubles as its run/stop flag
        liveThread = new Thread(new Runnable() {
            public void run() {

                // A stop is seen only at the next check, after the current sleep ends.
                while (!liveThread.getName().equals("stoppedd")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The load itself runs on the UI thread; the background thread only
                            // paces the reloads.
                            usageList = loadUsageList(false);
                            adapter.items = usageList;
                            adapter.notifyDataSetChanged();
                        }
                    });

                    try {
                        // Interruption is only logged; the loop carries on and exits only through
                        // the name.
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        liveThread.setName("startedd");
        liveThread.start();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only flags the loop; the thread finishes its current sleep before it exits.
        if (null != liveThread)
            liveThread.setName("stoppedd");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets DataService's static trackTotalUsage flag on every resume.
        DataService.trackTotalUsage = true;
        // If the old thread is still sleeping, resetting its name lets it continue and no second
        // thread is started; if it has already exited, a new one is created.
        if (null != liveThread)
            liveThread.setName("startedd");
        if (liveThread != null && !liveThread.isAlive())
            liveData();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
