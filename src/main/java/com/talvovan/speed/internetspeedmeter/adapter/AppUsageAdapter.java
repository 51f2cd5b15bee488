/*
 * Shows per-app usage records in a RecyclerView, one row each with the icon, name, Wi-Fi text and
 * mobile text. RecyclerView's create and bind callbacks hand off to createItemHolder and bindItem.
 * The constructor keeps the caller's list itself, so later changes to it appear only after the
 * caller notifies the adapter.
 */
package com.talvovan.speed.internetspeedmeter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.data.usage.AppUsageModel;

import java.util.List;

    public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppUsageViewHolder> {


        @Override
        public void onBindViewHolder(AppUsageViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public AppUsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        private final Context context;
        /**
         * Public and shared with the caller. getItemCount reads its size, so it must not be null.
         */
        public List<AppUsageModel> items;

    public AppUsageAdapter(Context context, List<AppUsageModel> items){
        this.context=context;
        this.items = items;
    }
    public AppUsageViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to RecyclerView.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.appdatausage_item,parent,false);
        return new AppUsageViewHolder(view);
    }

    public void bindItem(AppUsageViewHolder holder, int position){
        final AppUsageModel item=items.get(position);


        // The icon is transient, so a model read back from Gson JSON carries a null icon unless
        // one is set again, and the image is then cleared.
        holder.iconView.setImageDrawable(item.getIcon());
        holder.nameView.setText(item.getAppName());
        // Each text has its own try block, so a failure on one still leaves the other set. A null
        // usage text is concatenated as the word "null" rather than throwing.
        try {
            holder.wifiView.setText("Wifi : "+item.getWifiUsageText());
        }catch (Exception e){}
        try {
            holder.mobileView.setText("Mobile : " + item.getMobileUsageText());
        }catch (Exception e){}

    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public class AppUsageViewHolder extends RecyclerView.ViewHolder {

        protected ImageView iconView;
        protected TextView nameView;
        protected TextView wifiView;
        protected TextView mobileView;
        public AppUsageViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            nameView = (TextView) view.findViewById(R.id.app_name);
            wifiView = (TextView) view.findViewById(R.id.wifi_usage);
            mobileView = (TextView)view.findViewById(R.id.mobile_usage);
        }
    }
}
