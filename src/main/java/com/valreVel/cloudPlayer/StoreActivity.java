/*
 * Runs the in-app store screen. On create it builds the product ids for the current build (four
 * one-time products in the classic build, one otherwise), hosts a FeaturesFragment and clears the
 * news flag. Once billing setup finishes, it queries details for those ids, stores them in
 * productDetailsMap and asks the fragment to refresh. The fragment then calls back into
 * openFeaturesStream and filterFeatures to load, filter and price its entries. Selecting an entry
 * starts a one-time or subscription purchase, and after purchases are processed the screen either
 * closes or refreshes.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.valreVel.cloudPlayerPro.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import unnamed.Feature;
import unnamed.FeaturesFragment;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;

public final class StoreActivity extends BaseActivity implements FeaturesFragment.Listener {
    public static final String TAG = "StoreActivity";

    /**
     * Boolean extra; when true, finish() starts HomeActivity before closing this screen.
     */
    public static final String ROOT_EXTRA = "Root";
    public static final String FEATURES_TAG = "FeaturesFragment";
    /**
     * Preference key read by Companion.shouldShowNews and set to false on every onCreate, so
     * opening the store clears the flag.
     */
    public static final String NEWS_PREF_KEY = "StoreNews";
    public static final String SHOW_SUBSCRIPTIONS_EXTRA = "ShowSubscriptions";

    public FeaturesFragment featuresFragment;
    /**
     * Maps product id to the ProductDetails from the billing query. It is created in onCreate and
     * stays empty until onProductDetailsResult runs, so no prices are filled in before the query
     * completes.
     */
    public HashMap productDetailsMap;
    /**
     * Product ids queried as one-time ("inapp") products in onBillingSetupFinished; the contents
     * depend on App.isClassicBuild.
     */
    public ArrayList skuList;

    /**
     * Shared instance through which filterFeatures reaches the filtering rules in Companion.
     */
    public static final StoreActivity.Companion companion = new StoreActivity.Companion((DefaultConstructorMarker) null);

    public static final String getRootExtraKey() {
        return ROOT_EXTRA;
    }

    /** Extra asking the store to show the subscriptions only (onboarding's subscribe choice). */
    public static final String showSubscriptionsExtraKey() {
        return SHOW_SUBSCRIPTIONS_EXTRA;
    }

    public static final String getNewsPrefKey() {
        return NEWS_PREF_KEY;
    }

    /**
     * Product details callback. It stores each ProductDetails under its product id, where a
     * repeated id overwrites the earlier entry. It then refreshes the fragment so filterFeatures
     * runs again with prices available, and it relies on onCreate having created
     * productDetailsMap.
     */
    public static final void onProductDetailsResult(StoreActivity activity, BillingResult result, List<ProductDetails> list) {
        Intrinsics.checkNotNullParameter(result, "<unused var>");
        Intrinsics.checkNotNullParameter(list, "productDetailsList");

        for (ProductDetails details : list) {
            String productId = details.getProductId();
            Map map = activity.productDetailsMap;
            Intrinsics.checkNotNull(map);
            map.put(productId, details);
        }

        if (activity.featuresFragment != null) {
            FeaturesFragment fragment = activity.featuresFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.refreshFeatures();
        }

    }

    @Override
    public ArrayList filterFeatures(ArrayList features, boolean includeAll) {
        Intrinsics.checkNotNullParameter(features, "features");
        StoreActivity.Companion storeCompanion = companion;
        Context context = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        ArrayList filtered = StoreActivity.Companion.filterFeatures(storeCompanion, context, features, includeAll);
        Iterator featuresIt = features.iterator();
        Intrinsics.checkNotNullExpressionValue(featuresIt, "iterator(...)");

        while (featuresIt.hasNext()) {
            Object next = featuresIt.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Feature feature = (Feature) next;
            if (feature.mType == 0) {
                // Sale features are looked up under the suffixed key, e.g. "pro.30" for product
                // "pro" at 30 percent off; a key with no details leaves the feature's price text
                // as it was.
                String productKey = this.getProductKey(feature);
                String price = null;
                ProductDetails details;
                ProductDetails.OneTimePurchaseOfferDetails offer;
                Map detailsMap = this.productDetailsMap;
                Intrinsics.checkNotNull(detailsMap);
                if (detailsMap.containsKey(productKey)) {
                    detailsMap = this.productDetailsMap;
                    Intrinsics.checkNotNull(detailsMap);
                    details = (ProductDetails) detailsMap.get(productKey);
                    if (details != null) {
                        offer = details.getOneTimePurchaseOfferDetails();
                        if (offer != null) {
                            price = offer.getFormattedPrice();
                        }

                        // An empty formatted price counts as missing, so an existing readable
                        // price is never overwritten with a blank.
                        if (TextUtils.isEmpty(price)) {
                            price = null;
                        }
                    }
                }

                if (price != null) {
                    // Only one of the two price fields is written, chosen by mOnSale.
                    if (feature.mOnSale) {
                        feature.mPriceOnSaleReadable = price;
                    } else {
                        feature.mPriceReadable = price;
                    }
                }
            }
        }

        return filtered;
    }

    @Override
    public void onBillingSetupFinished() {
        StoreActivity activity = this;
        queryProductDetailsAsync("inapp", this.skuList, (result, productDetailsList) -> onProductDetailsResult(activity, result, productDetailsList));
    }

    @Override
    public void onPurchasesProcessed() {
        super.onPurchasesProcessed();
        Context context = this.getApplicationContext();
        // In a non-classic build, a user who has a subscription and no pending free-trial prompt
        // makes the store close. Otherwise the list is refreshed to show the new purchased states.
        if (!App.isClassicBuild && PremiumUtils.hasAnySubscription(context) && !PremiumUtils.shouldShowFreeTrialPrompt(context)) {
            this.finish();
        } else if (this.featuresFragment != null) {
            FeaturesFragment fragment = this.featuresFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.refreshFeatures();
        }

    }

    @Override
    public InputStream openFeaturesStream() {
        InputStream inputStream;
        try {
            String featuresFile = "store/%s.json";
            if (PremiumUtils.isAdRegion(this.getApplicationContext())) {
                featuresFile = "store/%s-tp.json";
            }

            AssetManager assetManager = this.getAssets();
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            Object[] objects = new Object[]{
                    this.getApplicationContext().getPackageName()
            };
            String formattedFeaturesFile = String.format(featuresFile, Arrays.copyOf(objects, objects.length));
            Intrinsics.checkNotNullExpressionValue(formattedFeaturesFile, "format(...)");
            inputStream = assetManager.open(formattedFeaturesFile);
        } catch (Exception e) {
            Log.e(TAG, "error opening features file", e);
            inputStream = null;
        }

        return inputStream;
    }

    @Override
    public void finish() {
        // This also applies when onPurchasesProcessed calls finish, so a store opened as root
        // always leads back to HomeActivity.
        if (this.getIntent().getBooleanExtra(ROOT_EXTRA, false)) {
            Context context = this.getApplicationContext();
            Intent intent = new Intent(context, HomeActivity.class);
            this.startActivity(intent);
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        // Both collections must exist before billing setup finishes, since onBillingSetupFinished
        // and the details callback use them without creating them.
        this.productDetailsMap = new HashMap();
        this.skuList = new ArrayList();
        if (App.isClassicBuild) {
            ArrayList skus = this.skuList;
            Intrinsics.checkNotNull(skus);
            skus.add("pro");
            skus = this.skuList;
            Intrinsics.checkNotNull(skus);
            skus.add("pro_upgrade");
            skus = this.skuList;
            Intrinsics.checkNotNull(skus);
            skus.add("chromecast");
            skus = this.skuList;
            Intrinsics.checkNotNull(skus);
            skus.add("loudness_normalization");
        } else {
            ArrayList skus = this.skuList;
            Intrinsics.checkNotNull(skus);
            skus.add("cloudplayer_platinum");
        }

        FragmentManager fm = this.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fm, "getSupportFragmentManager(...)");
        // On recreation the fragment manager has already restored the fragment, so it is found by
        // tag instead of being added twice. A new one is added only when none is found.
        if (savedInstanceState != null) {
            this.featuresFragment = (FeaturesFragment) fm.findFragmentByTag(FEATURES_TAG);
        }

        if (this.featuresFragment == null) {
            this.featuresFragment = new FeaturesFragment();
            FragmentTransaction ft = fm.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(ft, "beginTransaction(...)");
            FeaturesFragment fragment = this.featuresFragment;
            Intrinsics.checkNotNull(fragment);
            ft.add(R.id.main_container, fragment, FEATURES_TAG);
            ft.commit();
        }

        SettingsStore.setBoolean(context, NEWS_PREF_KEY, false);
    }

    @Override
    public int getTitleResId() {
        return App.isClassicBuild ? R.string.add_features : R.string.upgrade_cloudplayer;
    }

    @Override
    public boolean onFeatureSelected(Feature feature) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        String productId = this.getProductKey(feature);
        switch (feature.mType) {
            case 0:
                this.purchaseInApp(productId);
                return true;
            case 1:
                return false;
            case 2:
                this.purchaseProduct(productId, "subs");
                return true;
            default:
                return false;
        }
    }

    // Products on sale are keyed by the product id plus a ".<percent off>" suffix.
    public final String getProductKey(Feature feature) {
        String productKey = feature.mProductId;
        if (feature.mOnSale) {
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            // Locale.US keeps the digits ASCII on every device locale; mPercentOff 25 gives ".25".
            String offerSuffix = String.format(Locale.US, ".%d", Arrays.copyOf(new Object[]{
                    feature.mPercentOff
            }, 1));
            Intrinsics.checkNotNullExpressionValue(offerSuffix, "format(...)");

            productKey = productKey + offerSuffix;
        }

        Intrinsics.checkNotNull(productKey);
        return productKey;
    }

    /**
     * Stateless holder for the feature filtering rules and for entry points used from other
     * screens.
     */
    public static final class Companion {
        /**
         * Static bridge that forwards to filterFeaturesFor on the given instance.
         */
        public static final ArrayList filterFeatures(StoreActivity.Companion companion, Context context, ArrayList features, boolean includeAll
        ) {
            return companion.filterFeaturesFor(context, features, includeAll);
        }

        /**
         * Returns a new list of the features to show, in input order, setting mPurchased on the
         * kept features it checks. The classic build computes ownership flags once and then tests
         * each feature. The other build keeps every feature except an unowned first twist pass
         * subscription.
         */
        public final ArrayList filterFeaturesFor(Context context, ArrayList features, boolean includeAll
        ) {
            ArrayList filtered = new ArrayList();
            if (App.isClassicBuild) {
                // AirSync access comes from owning any airsync product or from the pro key check.
                boolean hasAirSyncAccess = PremiumUtils.hasAnySkuArray(context, PremiumUtils.airsyncSkus) || PremiumUtils.hasPlayerProKey(context);
                Long expProDate = PremiumUtils.getExpiryForSkuList(context, PremiumUtils.proSkus);
                Long expProUpgradeDate = PremiumUtils.getExpiryForSku(context, "pro_upgrade");
                boolean deprecatedPlansV4 = PremiumUtils.hasAnySkuArray(context, PremiumUtils.musicLoverOrPodcastSkus);
                boolean payPerFeatureV5 = PremiumUtils.hasSku(context, "chromecast");
                boolean payPerFeatureV6 = PremiumUtils.hasSku(context, "loudness_normalization");
                // anyPro and anyProUpgrade mean an expiry is recorded for that product.
                boolean anyPro = expProDate != null;
                boolean anyProUpgrade = expProUpgradeDate != null;
                // With nothing owned, hasPro is false and showPro is true, so "pro" is listed and
                // "pro_upgrade" hidden. With only AirSync access, hasPro is true and showPro
                // false, so the reverse holds. Owning "pro" sets showPro, and anyPro blocks the
                // AirSync path.
                boolean hasPro = anyProUpgrade || !anyPro && (hasAirSyncAccess || deprecatedPlansV4);
                boolean showPro = anyPro || !hasPro;
                // "chromecast" and "loudness_normalization" are listed only for users who bought
                // them directly, or whose pro or pro_upgrade expiry falls before a fixed
                // epoch-millisecond cutoff. Each product has its own cutoff.
                boolean hasPayPerFeatureV5 = payPerFeatureV5 || (expProDate != null && expProDate < 1470009600000L) || (expProUpgradeDate != null && expProUpgradeDate < 1470009600000L);
                boolean hasPayPerFeatureV6 = payPerFeatureV6 || (expProDate != null && expProDate < 1505347200000L) || (expProUpgradeDate != null && expProUpgradeDate < 1505347200000L);
                Iterator featureIt = features.iterator();
                Intrinsics.checkNotNullExpressionValue(featureIt, "iterator(...)");

                while (featureIt.hasNext()) {
                    Object next = featureIt.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    Feature feature = (Feature) next;
                    if (feature.mType == 0) {
                        // A one-time feature failing its visibility condition is skipped; ids not
                        // named here are always kept.
                        if (Intrinsics.areEqual("pro", feature.mProductId) && !showPro || (Intrinsics.areEqual("pro_upgrade", feature.mProductId) && !hasPro || Intrinsics.areEqual("chromecast", feature.mProductId) && !hasPayPerFeatureV5 || Intrinsics.areEqual("loudness_normalization", feature.mProductId) && !hasPayPerFeatureV6)) {
                            continue;
                        }

                        // "pro" and "pro_upgrade" count as purchased from their expiry records;
                        // any id also counts when hasSku reports it.
                        boolean purchased = Intrinsics.areEqual("pro", feature.mProductId) && anyPro || Intrinsics.areEqual("pro_upgrade", feature.mProductId) && anyProUpgrade || PremiumUtils.hasSku(context, feature.mProductId);

                        feature.mPurchased = purchased;
                    } else if (feature.mType == 1) {
                        // Only the pro key package gets special handling. It is hidden once pro or
                        // pro_upgrade is recorded, and otherwise shows as purchased when AirSync
                        // access exists. Other type 1 features are kept unchanged.
                        if (Intrinsics.areEqual("com.valreVel.androidPlayerProKey", feature.mPackageName)) {
                            if (anyPro || anyProUpgrade) {
                                continue;
                            }

                            feature.mPurchased = hasAirSyncAccess;
                        }
                    } else if (feature.mType == 2) {
                        boolean purchased = PremiumUtils.hasSku(context, feature.mProductId);
                        feature.mPurchased = purchased;
                        // The first twist pass subscription is hidden when it is not owned and no
                        // free-trial prompt is due; other subscriptions are always kept.
                        if (Intrinsics.areEqual(PremiumUtils.twistPassSkus[0], feature.mProductId) && !feature.mPurchased && !PremiumUtils.shouldShowFreeTrialPrompt(context)) {
                            continue;
                        }
                    }

                    filtered.add(feature);
                }
            } else {
                Iterator featureIt = features.iterator();
                Intrinsics.checkNotNullExpressionValue(featureIt, "iterator(...)");

                while (featureIt.hasNext()) {
                    Object next = featureIt.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    Feature feature = (Feature) next;
                    if (feature.mType == 0 || feature.mType == 2) {
                        // Owning any subscription marks "cloudplayer_platinum" as purchased. Type
                        // 1 and unknown types pass through untouched.
                        boolean purchased = Intrinsics.areEqual("cloudplayer_platinum", feature.mProductId) && PremiumUtils.hasAnySubscription(context) || PremiumUtils.hasSku(context, feature.mProductId);

                        feature.mPurchased = purchased;
                        if (Intrinsics.areEqual(PremiumUtils.twistPassSkus[0], feature.mProductId) && !feature.mPurchased && !PremiumUtils.shouldShowFreeTrialPrompt(context)) {
                            continue;
                        }
                    }

                    filtered.add(feature);
                }
            }

            return filtered;
        }

        /**
         * True while the store file offers a product on sale that the user does not own yet (the
         * drawer's sale badge).
         */
        public static final boolean isUpgradeDiscountActive(Context context) {
            String featuresFile = PremiumUtils.isAdRegion(context) ? "store/%s-tp.json" : "store/%s.json";
            // The stream is closed by try-with-resources. Ownership is checked against the plain
            // mProductId, not the suffixed sale key. Any open or parse error is logged and gives
            // false.
            try (InputStream in = context.getAssets().open(String.format(featuresFile, context.getPackageName()))) {
                for (Feature feature : FeaturesFragment.parseFeatures(in)) {
                    if (feature.mOnSale && !PremiumUtils.hasSku(context, feature.mProductId)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error reading features file", e);
            }
            return false;
        }

        public final String getRootKey() {
            return StoreActivity.getRootExtraKey();
        }

        public final boolean shouldShowNews(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Only the first call with no stored key decides. It returns false without storing
            // when the user has a twist pass or no free-trial prompt is due, so the check repeats
            // next time. Otherwise it stores and returns true.
            if (!SettingsStore.hasKey(context, StoreActivity.getNewsPrefKey())) {
                if (PremiumUtils.hasTwistPass(context) || !PremiumUtils.shouldShowFreeTrialPrompt(context)) {
                    return false;
                }

                SettingsStore.setBoolean(context, StoreActivity.getNewsPrefKey(), true);
                return true;
            }

            // Later calls return the stored value, which onCreate resets to false.
            return SettingsStore.getBoolean(context, StoreActivity.getNewsPrefKey(), false);
        }

        public final void launch(Activity activity
        ) {
            Intrinsics.checkNotNullParameter(activity, "a");
            // ROOT_EXTRA is not set, so finishing this store does not open HomeActivity.
            Intent intent = new Intent(activity.getApplicationContext(), StoreActivity.class);
            activity.startActivity(intent);
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
