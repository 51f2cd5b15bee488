/*
 * Backs a RecyclerView of usage summaries. Every row uses a layout that holds both a header block
 * and a data block, and binding shows one and hides the other. RecyclerView's create and bind
 * callbacks delegate to createItemHolder and bindItem. The list passed to the constructor is held
 * by reference, and getItemCount reads its size on each call.
 */
package com.talvovan.speed.internetspeedmeter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Utils.AppUsageItem;

import java.util.List;

/**
 * Each row is either a header or a data line, chosen by the item's isHeader flag. A data line
 * shows the item's date, Wi-Fi, mobile and total texts.
 */
public class MonthlyUsageAdapter extends RecyclerView.Adapter<MonthlyUsageAdapter.MonthlyUsageViewHolder> {
    @Override
    public void onBindViewHolder(MonthlyUsageViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public MonthlyUsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    private final Context context;

    /**
     * The caller's edits reach the adapter directly because the list is not copied. A null list
     * makes getItemCount throw.
     */
    public List<AppUsageItem> items;

    public MonthlyUsageAdapter(Context context, List<AppUsageItem> items){
        this.context=context;
        this.items = items;
    }
    public MonthlyUsageViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // One layout serves every viewType, because the header-or-data choice is made at bind time
        // through visibility.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.monthlydatausage_item,parent,false);
        return new MonthlyUsageViewHolder(view);
    }


    public void bindItem(MonthlyUsageViewHolder holder, int position){
        final AppUsageItem item=items.get(position);
        // Visibility is set both ways because holders are recycled between header and data rows. A
        // header item gets no text set here.
        if(item.isHeader)
        {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.dataLayout.setVisibility(View.GONE);
        }else {
            holder.headerLayout.setVisibility(View.GONE);
            holder.dataLayout.setVisibility(View.VISIBLE);
            // The item's fields are shown as given, with no formatting done here.
            holder.dateView.setText(item.date_range);
            holder.wifiView.setText(item.wifi_usage);
            holder.mobileView.setText(item.mobile_usage);
            holder.totalView.setText(item.total_usage);

        }

    }


    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Finds both blocks and the four data views once per row. No view inside the header block is
     * referenced, so any header content comes from the layout itself.
     */
    public class MonthlyUsageViewHolder extends RecyclerView.ViewHolder {

        protected TextView dateView, wifiView,mobileView,totalView;
        private final LinearLayout headerLayout;
        private final LinearLayout dataLayout;

        public MonthlyUsageViewHolder(View view) {
            super(view);
            headerLayout = (LinearLayout)view.findViewById(R.id.headerLayout);
            dataLayout = (LinearLayout)view.findViewById(R.id.dataLayout);
            dateView = (TextView) view.findViewById(R.id.id_date);
            wifiView = (TextView) view.findViewById(R.id.id_wifi);
            mobileView = (TextView) view.findViewById(R.id.mobile);
            totalView = (TextView)view.findViewById(R.id.total);
        }
    }
}
