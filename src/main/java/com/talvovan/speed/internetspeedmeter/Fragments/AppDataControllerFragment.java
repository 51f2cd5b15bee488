/*
 * Fragment that lists the apps found by InternetAppScanner in a vertical RecyclerView. When the
 * view is created, init builds the helpers and configures the list. An AsyncTask then scans in the
 * background and, back on the UI thread, attaches the adapter only if at least one app was found.
 * An empty result leaves the list without an adapter.
 */
package com.talvovan.speed.internetspeedmeter.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.InternetController.adapter.AppListAdapter;
import com.talvovan.speed.internetspeedmeter.InternetController.data.AppItem;
import com.talvovan.speed.internetspeedmeter.InternetController.data.InternetAppScanner;
import com.talvovan.speed.internetspeedmeter.InternetController.data.KillAppHelper;
import com.talvovan.speed.internetspeedmeter.R;

import java.util.ArrayList;

public class AppDataControllerFragment extends Fragment {

    /**
     * Name of the private preferences file that init opens.
     */
    public static final String PERMISSION_APPS = "PERMISSION";
    InternetAppScanner appRepository;
    KillAppHelper killAppHelper;
    AppListAdapter adapter;
    SharedPreferences preferences;

    private Context context;
    private MainActivity activity;
    private RecyclerView recyclerView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast means the fragment must be hosted by MainActivity; any other host makes
        // attaching throw ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root view's layout parameters from XML are not
        // applied.
        View v = inflater.inflate(R.layout.internetcontrollerfragment, null);
        init(v);

        return v;
    }

    public void init(View v) {

        killAppHelper = new KillAppHelper(context);
        appRepository = new InternetAppScanner(context);
        preferences = context.getSharedPreferences(PERMISSION_APPS, Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) v.findViewById(R.id.app_usage_recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // A zero change duration stops item updates from cross-fading.
        recyclerView.getItemAnimator().setChangeDuration(0L);

        AppDataLoadTask loader = new AppDataLoadTask();
        loader.execute();
    }

    class AppDataLoadTask extends AsyncTask<Void, Void, Void> {

        ArrayList<AppItem> apps = new ArrayList<AppItem>();

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the cast requires getInternetApps to return an ArrayList at
            // runtime, otherwise it throws ClassCastException.
            apps = (ArrayList<AppItem>) appRepository.getInternetApps();
            adapter = new AppListAdapter(context,
                    apps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter was built in the background; it is attached here on the UI thread, and
            // only for a non-empty list.
            if (apps.size() > 0) {
                recyclerView.setAdapter(adapter);
            }
        }

    }
}
