package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.valreVel.cloudPlayer.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entitlements: which products the user owns (saved from the purchases that billing reports and
 * BaseActivity verifies), the time-limited access a rewarded ad grants, and the bookkeeping of the
 * upgrade prompts. Every gate of the app asks here; nothing is owned until billing reports it.
 */
public final class PremiumUtils {
    private PremiumUtils() {
    }

    /** The one-time product of this build, sold from the store and the upgrade prompts. */
    public static final String defaultSku = App.isClassicBuild ? "pro" : "cloudplayer_platinum";
    public static final String purchaseItem = defaultSku;
    /** Subscriptions; the first is the monthly pass, the second the one offered with a trial. */
    public static final String[] twistPassSkus = {"twistpass_monthly", "twistpass_trial"};
    public static final String twistPassSku = twistPassSkus[0];
    public static final String[] proSkus = {"pro", "pro_subscription"};
    public static final String[] airsyncSkus = {"airsync", "pro", "pro_upgrade"};
    public static final String[] musicLoverOrPodcastSkus = {"music_lover", "podcasts"};
    /** Products that make the user a subscriber of this build. */
    public static final String[] subscriptionSkus = {defaultSku, twistPassSkus[0], twistPassSkus[1]};

    /**
     * The Play public key that purchase signatures are checked against, and the licence key. None
     * is held in this tree, so every signature check and licence check refuses.
     */
    public static final String activePublicKey = "";
    public static final String licenseKey = "";
    public static final byte[] obfuscatorSalt = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    private static final String PURCHASES_KEY = "PurchasedSkus";
    private static final String HAD_SUBSCRIPTION_KEY = "HadSubscription";
    private static final String TRIAL_PROMPTED_KEY = "TrialPrompted";
    private static final String AD_FILL_EXPIRY_KEY = "AdFillExpiry";
    private static final String REWARDED_AD_PROMPTED_KEY = "RewardedAdPrompted";
    private static final String REWARD_EXPIRED_PROMPTED_KEY = "RewardExpiredPrompted";
    private static final String RATED_KEY = "AppRated";
    /** A rewarded ad unlocks the app for one day. */
    private static final long REWARD_DURATION_MS = 24L * 60 * 60 * 1000;

    // ---- owned products ----

    /** Owned product id → the time the purchase was made (ms). */
    public static Map<String, Long> getOwnedSkus(Context context) {
        Map<String, Long> owned = new HashMap<>();
        Set<String> entries = SettingsStore.getStringSet(context, PURCHASES_KEY, null);
        if (entries != null) {
            for (String entry : entries) {
                int sep = entry.lastIndexOf('|');
                if (sep <= 0) continue;
                try {
                    owned.put(entry.substring(0, sep), Long.parseLong(entry.substring(sep + 1)));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return owned;
    }

    private static void putOwnedSkus(Context context, Map<String, Long> owned) {
        Set<String> entries = new HashSet<>();
        for (Map.Entry<String, Long> e : owned.entrySet()) {
            entries.add(e.getKey() + "|" + e.getValue());
            for (String sub : subscriptionSkus) {
                if (sub.equals(e.getKey())) {
                    SettingsStore.putBoolean(context, HAD_SUBSCRIPTION_KEY, true);
                }
            }
        }
        SettingsStore.putStringSet(context, PURCHASES_KEY, entries);
    }

    /** Adds one new purchase to the owned products. */
    public static void savePurchase(Context context, Purchase purchase) {
        Map<String, Long> owned = getOwnedSkus(context);
        for (String sku : purchase.getProducts()) {
            owned.put(sku, purchase.getPurchaseTime());
        }
        putOwnedSkus(context, owned);
    }

    /** Replaces the owned products by the complete set that billing reported. */
    public static void saveAllPurchases(Context context, List<Purchase> purchases) {
        Map<String, Long> owned = new HashMap<>();
        for (Purchase purchase : purchases) {
            for (String sku : purchase.getProducts()) {
                owned.put(sku, purchase.getPurchaseTime());
            }
        }
        putOwnedSkus(context, owned);
    }

    /** Reports a new purchase to analytics. */
    public static void recordInAppPurchase(Context context, Purchase purchase) {
        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(purchase.getProducts()));
        params.putString("transaction_id", purchase.getOrderId());
        App.logEventWithParams(context, "in_app_purchase", params);
    }

    public static boolean hasSku(Context context, String sku) {
        return sku != null && getOwnedSkus(context).containsKey(sku);
    }

    public static boolean hasAnySkuArray(Context context, String[] skus) {
        Map<String, Long> owned = getOwnedSkus(context);
        for (String sku : skus) {
            if (owned.containsKey(sku)) return true;
        }
        return false;
    }

    /**
     * The time held for an owned product (its purchase time; billing reports no end date, and a
     * subscription that ended is no longer listed), or null when the product is not owned.
     */
    public static Long getExpiryForSku(Context context, String sku) {
        return getOwnedSkus(context).get(sku);
    }

    /** The latest time held for any of the products, or null when none is owned. */
    public static Long getExpiryForSkuList(Context context, String[] skus) {
        Map<String, Long> owned = getOwnedSkus(context);
        Long latest = null;
        for (String sku : skus) {
            Long t = owned.get(sku);
            if (t != null && (latest == null || t > latest)) latest = t;
        }
        return latest;
    }

    /** The latest time held for any owned product, or null when nothing is owned. */
    public static Long getLatestExpiry(Context context) {
        Long latest = null;
        for (Long t : getOwnedSkus(context).values()) {
            if (t != null && (latest == null || t > latest)) latest = t;
        }
        return latest;
    }

    // ---- access rules ----

    public static boolean hasAnySubscription(Context context) {
        return hasAnySkuArray(context, subscriptionSkus);
    }

    public static boolean isSubscriber(Context context) {
        return hasAnySubscription(context);
    }

    public static boolean hasPremium(Context context) {
        return hasAnySubscription(context);
    }

    public static boolean hasTwistPass(Context context) {
        return hasAnySkuArray(context, twistPassSkus);
    }

    /** Any paid access: a subscription, a pro product (classic), or a running rewarded-ad day. */
    public static boolean hasAnyAccess(Context context) {
        return hasAnySubscription(context)
                || (App.isClassicBuild && hasAnySkuArray(context, proSkus))
                || isAdFillActive(context);
    }

    public static boolean isPremium(Context context) {
        return hasAnyAccess(context);
    }

    public static boolean hasMusicAccess(Context context) {
        return hasAnyAccess(context) || hasMusicLoverAccess(context);
    }

    public static boolean hasMusicLoverAccess(Context context) {
        return hasAnySubscription(context) || hasAnySkuArray(context, musicLoverOrPodcastSkus);
    }

    public static boolean hasPodcastsAccess(Context context) {
        return hasMusicLoverAccess(context);
    }

    public static boolean hasArtworkAccess(Context context) {
        return hasMusicLoverAccess(context) || isAdFillActive(context);
    }

    public static boolean hasLoudnessAccess(Context context) {
        return hasAnyAccess(context) || hasSku(context, "loudness_normalization");
    }

    public static boolean hasChromecastAccess(Context context) {
        return hasAnySubscription(context) || hasSku(context, "chromecast")
                || (App.isClassicBuild && hasAnySkuArray(context, proSkus));
    }

    public static boolean hasFireTvAccess(Context context) {
        return hasChromecastAccess(context);
    }

    /** The separate key app of the classic build. */
    public static boolean hasPlayerProKey(Context context) {
        return InstallInfo.isPackageInstalled(context, "com.valreVel.androidPlayerProKey");
    }

    public static boolean hasAirsyncAccess(Context context) {
        return hasAnySkuArray(context, airsyncSkus) || hasPlayerProKey(context);
    }

    public static boolean hasAirplayOrAirsyncAccess(Context context) {
        return hasAnyAccess(context) || hasAirsyncAccess(context);
    }

    /** Stores offered with ad-supported plans (the -tp store file); off unless set. */
    public static boolean isAdRegion(Context context) {
        return SettingsStore.getBoolean(context, "AdRegion", false);
    }

    // ---- trial and prompts ----

    /** A free trial is offered to users who never held a subscription on this device. */
    public static boolean isTrialAvailable(Context context) {
        return !hasAnySubscription(context) && !SettingsStore.getBoolean(context, HAD_SUBSCRIPTION_KEY, false);
    }

    public static boolean shouldShowFreeTrialPrompt(Context context) {
        return isTrialAvailable(context) && !SettingsStore.getBoolean(context, TRIAL_PROMPTED_KEY, false);
    }

    public static void markPrompted(Context context) {
        SettingsStore.putBoolean(context, TRIAL_PROMPTED_KEY, true);
    }

    public static void markRated(Context context) {
        SettingsStore.putBoolean(context, RATED_KEY, true);
    }

    /** A watched rewarded ad unlocks the app for REWARD_DURATION_MS. */
    public static void grantReward(Context context) {
        SettingsStore.putLong(context, AD_FILL_EXPIRY_KEY, System.currentTimeMillis() + REWARD_DURATION_MS);
        SettingsStore.remove(context, REWARD_EXPIRED_PROMPTED_KEY);
    }

    public static boolean isAdFillActive(Context context) {
        return SettingsStore.getLong(context, AD_FILL_EXPIRY_KEY, 0L) > System.currentTimeMillis();
    }

    public static boolean isAdFillExpired(Context context) {
        long expiry = SettingsStore.getLong(context, AD_FILL_EXPIRY_KEY, 0L);
        return expiry != 0L && expiry <= System.currentTimeMillis();
    }

    /** Ads fill in for a subscription: ads are on and the user holds none. */
    public static boolean isAdFillerActive(Context context) {
        return !App.adsDisabled && !hasAnySubscription(context);
    }

    public static boolean shouldShowRewardedAdPrompt(Context context) {
        return !hasAnySubscription(context) && !isAdFillActive(context) && !isAdFillExpired(context)
                && !SettingsStore.getBoolean(context, REWARDED_AD_PROMPTED_KEY, false);
    }

    public static void markRewardedAdPrompted(Context context) {
        SettingsStore.putBoolean(context, REWARDED_AD_PROMPTED_KEY, true);
    }

    public static boolean shouldShowRewardExpiredPrompt(Context context) {
        return !hasAnySubscription(context) && isAdFillExpired(context)
                && !SettingsStore.getBoolean(context, REWARD_EXPIRED_PROMPTED_KEY, false);
    }

    public static void markRewardExpiredPrompted(Context context) {
        SettingsStore.putBoolean(context, REWARD_EXPIRED_PROMPTED_KEY, true);
    }
}
