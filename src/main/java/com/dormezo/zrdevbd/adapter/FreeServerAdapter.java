/*
 * Lists servers as rows with a flag image, a country name and a type tag, and passes the tapped
 * server to a listener. setData replaces the whole list and redraws it. The click handler calls
 * the listener directly, so setOnSelectListener must run before any row is tapped. Flag images
 * load in the background through Glide, using the context given to the constructor.
 */
package com.dormezo.zrdevbd.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.model.Server;

import java.util.ArrayList;
import java.util.List;

public class FreeServerAdapter extends RecyclerView.Adapter<FreeServerAdapter.MyViewHolder> {
    /**
     * Owned by the adapter. setData copies servers into it, so later changes to the caller's list
     * don't alter what is shown.
     */
    private ArrayList<Server> serverLists;
    private Context mContext;
    private OnSelectListener selectListener;

    public FreeServerAdapter(Context context) {
        this.mContext = context;
        this.serverLists = new ArrayList<>();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_server, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Server server = serverLists.get(position);
        holder.serverCountry.setText(server.getCountry());
        // Glide loads the flag URL in the background and sets it on the view. On a reused holder,
        // the new request replaces any earlier request for that view.
        Glide.with(mContext)
                .load(server.getFlagUrl())
                .into(holder.serverIcon);

        // A type of "0" shows a VIP tag in the accent colour, any other non-null value shows FREE,
        // and a null type hides the tag. Both branches set visibility because holders are reused
        // and an earlier bind may have hidden the tag.
        if (server.getType() != null) {
            holder.serverType.setVisibility(View.VISIBLE);

            if (server.getType().equals("0")) {
                holder.serverType.setText("VIP");
                holder.serverType.setTextColor(mContext.getResources().getColor(R.color.accent));
            }
            else {
                holder.serverType.setText("FREE");
                holder.serverType.setTextColor(mContext.getResources().getColor(R.color.color_disconnect));
            }
        }
        else {
            holder.serverType.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the server bound to this row to the listener registered through
                // setOnSelectListener.
                selectListener.onSelected(server);

                Log.v("ServerSelect", server.getCountry());
            }
        });
    }

    @Override
    public int getItemCount() {
        return serverLists.size();
    }

    /**
     * Replaces the list rather than appending to it; an empty list clears the display.
     */
    public void setData(List<Server> serverList) {
        this.serverLists.clear();
        this.serverLists.addAll(serverList);
        notifyDataSetChanged();
    }

    public interface ServerSelected {
        void onServerSelected(Server server);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView serverIcon;
        TextView serverCountry;
        TextView serverType;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            serverIcon = itemView.findViewById(R.id.flag);
            serverCountry = itemView.findViewById(R.id.countryName);
            serverType = itemView.findViewById(R.id.serverType);
        }
    }

    /**
     * Callback for row taps; it receives the Server of the tapped row.
     */
    public interface OnSelectListener {
        void onSelected(Server server);
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
