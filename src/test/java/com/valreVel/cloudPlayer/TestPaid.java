package com.valreVel.cloudPlayer;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import unnamed.PremiumUtils;

/**
 * Test code only: stores the entitlement that billing would report for a purchase, through the
 * app's own PremiumUtils.savePurchase, so gated jobs can be driven as a paying user.
 * setPaid(ctx) = the product of this build (a subscription: every gate opens).
 */
public final class TestPaid {
    private TestPaid() {
    }

    public static void setPaid(Context context) {
        setPaid(context, PremiumUtils.defaultSku);
    }

    public static void setPaid(Context context, String... skus) {
        for (String sku : skus) {
            String json = "{\"orderId\":\"GPA.test-" + sku + "\",\"packageName\":\"" + context.getPackageName()
                    + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true}";
            try {
                PremiumUtils.savePurchase(context, new Purchase(json, ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
