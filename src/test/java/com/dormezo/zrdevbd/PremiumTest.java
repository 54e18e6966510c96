/*
 * Robolectric tests of the premium flow against the Backend that TestBackend runs. PremiumActivity
 * lists the plans, and tapping a plan records an unpaid order and opens the payment page.
 * ProConfig's server checks then grant premium only after a test calls markPaid. Each test that
 * reaches the server first sets Settings.Secure.ANDROID_ID, because the expected Order carries
 * that id as its device. Callback answers travel as strings through record and await, and waitFor
 * drives the main looper until async results land.
 */
package com.dormezo.zrdevbd;

import static com.dormezo.zrdevbd.TestBackend.BACKEND;
import static com.dormezo.zrdevbd.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.pro.PremiumActivity;
import com.dormezo.zrdevbd.pro.ProConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * One day in milliseconds, 86,400,000. Because it is a long, 365 * DAY below stays exact at
     * 31,536,000,000, which is past the int range.
     */
    static final long DAY = 24 * 3600 * 1000L;
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getChildAt counts laid-out children, so row is a position on screen and is right only while
     * every plan row is visible.
     */
    static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void plansShowPricesDiscountsAndOrderOnTap() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "plans-device");
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_premium);
        // Three rows means the plans have arrived from the server and been bound.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("1 Month", text(rows, 0, R.id.item_pro_time));
        assertEquals("USD 4.99", text(rows, 0, R.id.item_pro_price));
        // The one-month plan shows no discount at all, while the longer plans show a saving.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.item_pro_discount).getVisibility());
        assertEquals("Save 19%", text(rows, 1, R.id.item_pro_discount));
        assertEquals("Save 39%", text(rows, 2, R.id.item_pro_discount));

        // Switching currency re-renders the rows, so the check waits for the new price rather than
        // reading it at once.
        activity.findViewById(R.id.btn_bdt).performClick();
        waitFor(() -> text(rows, 0, R.id.item_pro_price).equals("BDT 599"));

        // Tapping a plan finishes the activity and starts the checkout page.
        rows.getChildAt(0).performClick();
        waitFor(activity::isFinishing);
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        // The token in the checkout URL is the key under which Backend stored the order. Expiry 0
        // in the expected Order means it is still unpaid.
        assertTrue(checkout.getDataString().startsWith(Const.BASE_URL + "pay?purchase_token="));
        Backend.Order order = BACKEND.orders.get(checkout.getData().getQueryParameter("purchase_token"));
        assertEquals(new Backend.Order("plans-device", "premium_1_month", 0), order);
        // Placing an order alone never makes the device premium.
        assertFalse(ProConfig.isPremium(app));
    }

    /** Records a ServerVerifyCallback's answer as "ok:plan" or "fail:message". */
    static ProConfig.ServerVerifyCallback record(AtomicReference<String> answer) {
        return new ProConfig.ServerVerifyCallback() {
            @Override
            public void onSuccess(long expiryTime, String plan) {
                answer.set("ok:" + plan);
            }

            @Override
            public void onFailure(String error) {
                answer.set("fail:" + error);
            }
        };
    }

    /**
     * getAndSet(null) clears the answer, so the next await waits for a fresh callback instead of
     * reading this one again.
     */
    static String await(AtomicReference<String> answer) {
        waitFor(() -> answer.get() != null);
        return answer.getAndSet(null);
    }

    @Test
    public void subscriptionTurnsPremiumOnlyOncePaid() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "paying-device");
        AtomicReference<String> answer = new AtomicReference<>();
        // activateAlternative answers success for an unpaid token. The checks that follow show
        // that this success alone grants nothing.
        ProConfig.activateAlternative(app, "premium_1_year", "token-1", record(answer));
        assertEquals("ok:premium_1_year", await(answer));
        ProConfig.checkSubscriptionStatus(app, record(answer));
        assertEquals("fail:Subscription not active", await(answer));
        // Only the fail prefix is checked, not the message text.
        ProConfig.verifyPurchaseOnServer(app, "token-1", "premium_1_year", record(answer));
        assertTrue(await(answer).startsWith("fail:"));
        assertFalse(ProConfig.isPremium(app));

        // markPaid gives the order this expiry, so the server now reports the token active until
        // then.
        long expiry = System.currentTimeMillis() + 365 * DAY;
        BACKEND.markPaid("token-1", expiry);
        // With the order paid, simply opening PremiumActivity updates the status, shows the toast
        // and finishes.
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("Premium status updated!", ShadowToast.getTextOfLatestToast());
        assertTrue(ProConfig.isPremium(app));
        // The stored expiry equals the exact value given to markPaid, so it came from the server's
        // expiry_time.
        assertEquals(expiry, ProConfig.getExpiryTime(app));

        // After the local record is cleared, verifying the same token restores premium from the
        // server alone.
        ProConfig.clearSubscription(app);
        ProConfig.verifyPurchaseOnServer(app, "token-1", "premium_1_year", record(answer));
        assertEquals("ok:premium_1_year", await(answer));
        assertTrue(ProConfig.isPremium(app));
    }

    @Test
    public void premiumEndsAtItsExpiry() {
        ProConfig.saveSubscription(app, "premium_1_month", System.currentTimeMillis() + DAY);
        assertTrue(ProConfig.isPremium(app));
        // An expiry one millisecond in the past already counts as not premium, so the check
        // compares against the current time.
        ProConfig.saveSubscription(app, "premium_1_month", System.currentTimeMillis() - 1);
        assertFalse(ProConfig.isPremium(app));
    }

    @Test
    public void premiumUserIsKeptOutOfPlans() {
        ProConfig.saveSubscription(app, "premium_1_month", System.currentTimeMillis() + DAY);
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // No waitFor is needed here: the activity is already finishing right after setup, so the
        // premium check runs during creation.
        assertTrue(activity.isFinishing());
        assertEquals("You are already a premium user!", ShadowToast.getTextOfLatestToast());
    }
}
