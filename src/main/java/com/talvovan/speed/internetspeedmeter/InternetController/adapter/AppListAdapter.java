/*
 * Fills a RecyclerView with one row per AppItem, showing its label, package name and icon plus a
 * custom_switch. The RecyclerView calls onCreateViewHolder, which inflates the row through
 * inflateViewHolder, then onBindViewHolder, which hands off to bindAppView. The switch's state
 * comes from a KillAppHelper opened on the same database the switch writes to, so the list shows
 * stored choices rather than the items' enabled flags.
 */
package com.talvovan.speed.internetspeedmeter.InternetController.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.InternetController.data.AppItem;
import com.talvovan.speed.internetspeedmeter.InternetController.data.KillAppHelper;
import com.talvovan.speed.internetspeedmeter.InternetController.customview.custom_switch;
import com.talvovan.speed.internetspeedmeter.R;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder>  {
    KillAppHelper killAppHelper;
    /**
     * The list is kept as passed in and read directly by getItemCount and bindAppView, so later
     * changes to it only show after the adapter is told through its notify methods.
     */
    ArrayList<AppItem> apps;
    Context context;

    public AppListAdapter(Context context, ArrayList<AppItem> rowItem) {

        this.context = context;
        this.apps = rowItem;

         killAppHelper = new KillAppHelper(context);
    }



    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.internet_permission_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        bindAppView(holder,position);

    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    /**
     * Holds a row's views, looked up once per inflated row so that rebinding a recycled row skips
     * findViewById.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        protected TextView appNameView;
        protected TextView packageView;
        protected ImageView iconView;
        protected custom_switch switchView;

        public AppViewHolder(View view) {
            super(view);
            this.appNameView =  view.findViewById(R.id.tvAppName);
            this.packageView = view.findViewById(R.id.tvPackge);
            this.iconView = view.findViewById(R.id.icon);
            this.switchView = view.findViewById(R.id.appswitch);

        }
    }

    public void bindAppView(AppViewHolder holder, int position) {

        AppItem appInfo = apps.get(position);

        holder.appNameView.setText(appInfo.appName);
        // Appending an empty string shows a null package name as the text null.
        holder.packageView.setText(appInfo.packageName +"");
        holder.iconView.setImageDrawable(appInfo.icon);
        // Package and name are set before setChecked because a state change there writes to
        // Killapps under the current package and toasts with the current name; on a recycled
        // switch they would otherwise still be the previous row's.
        holder.switchView.setPackage_string(appInfo.packageName);
        holder.switchView.setApp_name(appInfo.appName);
        // False only suppresses the toast. The state is read from Killapps, not from the loaded
        // item, so a rebound row shows the user's last choice and writes nothing.
        holder.switchView.setChecked(!killAppHelper.isPackageKilled(appInfo.packageName), false);


    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

}
