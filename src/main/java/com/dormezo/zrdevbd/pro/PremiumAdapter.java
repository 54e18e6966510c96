/*
 * Binds subscription plans to list rows, showing each name, a price in USD or fixed-rate BDT, and
 * a savings badge. Savings compare each plan's per-month price against the first plan in the list,
 * so the server's plan order decides which plan is the baseline. The activity pushes currency
 * settings through setCurrencyData and must call a notify method itself for rows to redraw. Row
 * taps go back through the click listener with the bound plan.
 */
package com.dormezo.zrdevbd.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.model.SubscriptionPlan;

import java.util.List;

public class PremiumAdapter extends RecyclerView.Adapter<PremiumAdapter.PremiumHolder> {

    /**
     * Held by reference, not copied, so changes the activity makes to its list show up after a
     * notify call.
     */
    List<SubscriptionPlan> list;
    OnPlanClickListener clickListener;

    private boolean isBdt = false;
    /**
     * Overwritten by setCurrencyData; this starting value only matters if that method is never
     * called.
     */
    private double conversionRate = 120.0;

    public PremiumAdapter(List<SubscriptionPlan> list, OnPlanClickListener clickListener) {
        this.list = list;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public PremiumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_premium, parent, false);
        return new PremiumHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PremiumHolder holder, int position) {
        SubscriptionPlan plan = list.get(position);
        holder.plan.setText(plan.getName());
        
        double priceInUsd = plan.getPrice();
        double monthlyPrice = getNormalizedPricePerMonth(plan);
        
        // Calculate Discount
        if (position > 0 && !list.isEmpty()) {
            double basePrice = getNormalizedPricePerMonth(list.get(0));
            // The basePrice check keeps a zero or negative baseline out of the division; plans
            // priced at or above the baseline hide the badge.
            if (monthlyPrice < basePrice && basePrice > 0) {
                int discount = (int) (((basePrice - monthlyPrice) / basePrice) * 100);
                holder.discount.setText("Save " + discount + "%");
                holder.discount.setVisibility(View.VISIBLE);
            } else {
                holder.discount.setVisibility(View.GONE);
            }
        } else {
            holder.discount.setVisibility(View.GONE);
        }

        // BDT is derived from the USD price times the rate and rounded to whole units, so 4.99 at
        // 120 gives 598.8 and shows "BDT 599".
        if (isBdt) {
            double priceBdt = priceInUsd * conversionRate;
            holder.price.setText("BDT " + String.format("%.0f", priceBdt));
        } else {
            holder.price.setText(plan.getFormattedPrice());
        }

        holder.itemView.setOnClickListener(v -> {
            clickListener.onPlanClick(plan);
        });
    }

    /**
     * Guesses the billing period from the plan name, matched case-insensitively. For example,
     * "Yearly" at 48 gives 4 per month and "6 Months" at 24 gives 4. Any name without those
     * substrings counts as one month, so a "3 Months" plan is compared at its full price.
     */
    private double getNormalizedPricePerMonth(SubscriptionPlan plan) {
        String name = plan.getName().toLowerCase();
        if (name.contains("year")) {
            return plan.getPrice() / 12.0;
        } else if (name.contains("6 month")) {
            return plan.getPrice() / 6.0;
        } else {
            // Any other plan is treated as a monthly price
            return plan.getPrice();
        }
    }

    /**
     * Stores the values only; the caller must notify the adapter for visible rows to update.
     */
    public void setCurrencyData(boolean isBdt, double conversionRate) {
        this.isBdt = isBdt;
        this.conversionRate = conversionRate;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnPlanClickListener {
        void onPlanClick(SubscriptionPlan plan);
    }

    public static class PremiumHolder extends RecyclerView.ViewHolder {
        TextView price;
        TextView plan;
        TextView discount;

        public PremiumHolder(@NonNull View itemView) {
            super(itemView);
            price = itemView.findViewById(R.id.item_pro_price);
            plan = itemView.findViewById(R.id.item_pro_time);
            discount = itemView.findViewById(R.id.item_pro_discount);
        }
    }

}
