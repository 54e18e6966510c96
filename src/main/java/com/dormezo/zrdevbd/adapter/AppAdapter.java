/*
 * Shows apps (AppInfo) as rows with name, package name, icon and a checkbox, and narrows them by
 * search text. The constructor keeps the full list and a separate list of the rows on screen;
 * filter rebuilds the second list, and binding and counting read only from it. Tapping a row flips
 * the selected flag on the AppInfo object itself, so a choice stays in the shared model objects
 * and survives later filtering.
 */
package com.dormezo.zrdevbd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {
    /**
     * Holds the same list reference the caller passed in, so changes the caller makes to that list
     * appear on the next filter call.
     */
    private List<AppInfo> appList;
    private List<AppInfo> filteredList;

    public AppAdapter(List<AppInfo> appList) {
        this.appList = appList;
        // A separate copy, so that clearing it in filter does not empty the caller's list.
        this.filteredList = new ArrayList<>(appList);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo info = filteredList.get(position);
        holder.tvAppName.setText(info.getAppName());
        holder.tvPackageName.setText(info.getPackageName());
        holder.ivAppIcon.setImageDrawable(info.getIcon());
        holder.cbAppSelect.setChecked(info.isSelected());

        // The listener captures this row's AppInfo. It flips the model flag first and then copies
        // it to the checkbox, so a recycled view shows the right state on its next bind.
        holder.itemView.setOnClickListener(v -> {
            info.setSelected(!info.isSelected());
            holder.cbAppSelect.setChecked(info.isSelected());
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Matches either the name or the package name, ignoring case. For example, the query "MAPS"
     * keeps an app named "Maps" and any app whose package contains "maps". An empty query restores
     * every app in its original order.
     */
    public void filter(String query) {
        filteredList.clear();
        if (query.isEmpty()) {
            filteredList.addAll(appList);
        } else {
            for (AppInfo app : appList) {
                if (app.getAppName().toLowerCase().contains(query.toLowerCase()) ||
                        app.getPackageName().toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(app);
                }
            }
        }
        // Refreshes the whole list because rows may have been added or removed at any position.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAppIcon;
        TextView tvAppName, tvPackageName;
        CheckBox cbAppSelect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAppIcon = itemView.findViewById(R.id.iv_app_icon);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
            tvPackageName = itemView.findViewById(R.id.tv_package_name);
            cbAppSelect = itemView.findViewById(R.id.cb_app_select);
        }
    }
}
