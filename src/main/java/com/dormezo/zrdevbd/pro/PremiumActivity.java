/*
 * Screen that lists subscription plans and starts an out-of-store checkout for the plan the user
 * taps. On open it closes at once if local preferences already mark the user premium, and it also
 * asks the server again, closing later if that check succeeds. The plan list lives in this
 * activity and the adapter holds the same list object, so fetchPlans refills it in place and only
 * needs a notify call. A currency toggle switches the adapter between USD and a fixed-rate BDT
 * display. Tapping a plan registers a fresh random token with the server and then opens the
 * browser checkout for that token.
 */
package com.dormezo.zrdevbd.pro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.model.SubscriptionPlan;
import com.dormezo.zrdevbd.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PremiumActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar loader;
    private MaterialButtonToggleGroup currencyToggle;
    
    private List<SubscriptionPlan> plans = new ArrayList<>();
    private PremiumAdapter adapter;

    /**
     * Mirrors the toggle state and is pushed into the adapter on every change, since the adapter
     * keeps its own copy.
     */
    private boolean isBdtSelected = false; // default USD
    /**
     * Fixed rate passed to the adapter for every BDT price, so 4.99 USD displays as BDT 599.
     */
    private static final double USD_TO_BDT = 120.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Block already premium users
        if (ProConfig.isPremium(this)) {
            Toast.makeText(this, "You are already a premium user!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Re-check premium status with the server and close the screen if it is active
        ProConfig.checkSubscriptionStatus(this, new ProConfig.ServerVerifyCallback() {
            @Override
            public void onSuccess(long expiryTime, String plan) {
                Toast.makeText(PremiumActivity.this, "Premium status updated!", Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override
            public void onFailure(String msg) {}
        });

        setContentView(R.layout.pro_activity_premium);

        recyclerView = findViewById(R.id.recycler_premium);
        loader = findViewById(R.id.loader_premium);
        currencyToggle = findViewById(R.id.currency_toggle_group);

        // Set default selected button
        isBdtSelected = false; 
        if (currencyToggle != null) {
            currencyToggle.check(R.id.btn_usd);
        }

        // The adapter must exist before the toggle listener and fetchPlans run, because both
        // dereference it.
        adapter = new PremiumAdapter(plans, this::onPlanClicked);
        adapter.setCurrencyData(isBdtSelected, USD_TO_BDT);
        recyclerView.setAdapter(adapter);

        if (currencyToggle != null) {
            // The toggle also fires for the button being unchecked, so only the newly checked
            // event updates the currency.
            currencyToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    isBdtSelected = checkedId == R.id.btn_bdt;
                    adapter.setCurrencyData(isBdtSelected, USD_TO_BDT);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Runs after the adapter is attached, so the result callback can notify it directly.
        fetchPlans();
        
        Utils.setTools("PlanList", this);
    }

    /**
     * Shows the loader until the server answers, then hides it on either outcome; both callbacks
     * hop to the UI thread before touching views.
     */
    private void fetchPlans() {
        loader.setVisibility(View.VISIBLE);
        ProConfig.getSubscriptionPlans(this, new ProConfig.PlansCallback() {
            @Override
            public void onResult(List<SubscriptionPlan> resultPlans) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    // Clearing first keeps a repeated fetch from doubling the rows; the adapter
                    // shares this list, so it sees the new items at once.
                    plans.clear();
                    plans.addAll(resultPlans);
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(PremiumActivity.this, "Failed to load plans: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void onPlanClicked(SubscriptionPlan plan) {
        startAlternativePlan(plan.getProductId());
    }

    /**
     * The token is made here, on the device, and the server call only registers it; the success
     * callback's expiry and plan arguments are ignored. The same token goes into the checkout URL,
     * so the payment page and the registered record share one identifier. Premium is not saved
     * locally here; it is picked up later through the status check.
     */
    private void startAlternativePlan(String productId) {
        loader.setVisibility(View.VISIBLE);
        String purchaseToken = UUID.randomUUID().toString();
        
        ProConfig.activateAlternative(this, productId, purchaseToken, new ProConfig.ServerVerifyCallback() {
            @Override
            public void onSuccess(long expiryTime, String plan) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    String checkoutUrl = Const.BASE_URL + "pay?purchase_token=" + purchaseToken;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl));
                    startActivity(intent);
                    // Closing the screen after launching the browser means returning to the app
                    // does not show the plan list again.
                    finish();
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(PremiumActivity.this, "Activation Failed: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
