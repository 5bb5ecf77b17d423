/*
 * Shows the store's offers as a vertical list of rows built in code. The host activity supplies
 * everything through Listener: on the first refresh the offers are parsed from its stream and
 * cached in allFeatures, and on every refresh they pass through filterFeatures before the rows are
 * rebuilt. A buy click goes to the host first; only when the host declines does the fragment open
 * another app's store page itself.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.cloudPlayerPro.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The store's list: the offers the host reads (openFeaturesStream) and filters (filterFeatures),
 * each with its title, description, price and a buy button that hands the offer to
 * onFeatureSelected.
 */
public class FeaturesFragment extends Fragment {
    /**
     * Implemented by the hosting activity rather than registered. getListener returns null
     * otherwise, and then every entry point does nothing.
     */
    public interface Listener {
        ArrayList filterFeatures(ArrayList features, boolean includeAll);

        InputStream openFeaturesStream();

        boolean onFeatureSelected(Feature feature);
    }

    /**
     * Null until the first refresh. After that it stays non-null even when reading failed, so the
     * stream is opened only once per fragment instance.
     */
    public ArrayList<Feature> allFeatures = null;
    /**
     * Set in onCreateView and cleared in onDestroyView, so refreshes outside the view's lifetime
     * return early.
     */
    public LinearLayout listView = null;

    public FeaturesFragment() {
    }

    /** Parses a store file: {"features": [ {type, productId, packageName, title, description, price, onSale, percentOff, salePrice}, ... ]}. */
    public static ArrayList<Feature> parseFeatures(InputStream in) throws Exception {
        ArrayList<Feature> features = new ArrayList<>();
        // readAll closes the stream; a missing "features" array throws JSONException.
        JSONArray array = new JSONObject(FileUtils.readAll(in)).getJSONArray("features");
        for (int i = 0; i < array.length(); i++) {
            features.add(Feature.fromJson(array.getJSONObject(i)));
        }
        return features;
    }

    public Listener getListener() {
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        listView = new LinearLayout(context);
        listView.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        listView.setPadding(pad, pad, pad, pad);
        scroll.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshFeatures();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    /** Re-filters the offers (purchased flags, prices) and rebuilds the list. */
    public void refreshFeatures() {
        Listener listener = getListener();
        if (listener == null || listView == null) {
            return;
        }
        if (allFeatures == null) {
            // Assigned before parsing, so an absent stream or a parse error leaves an empty list
            // rather than null.
            allFeatures = new ArrayList<>();
            InputStream in = listener.openFeaturesStream();
            if (in != null) {
                try {
                    allFeatures = parseFeatures(in);
                } catch (Exception e) {
                    Logger.error("FeaturesFragment", "error reading features", e);
                }
            }
        }
        // Filtering runs on every refresh over the cached list, so updated purchase flags and
        // prices appear without rereading the file.
        ArrayList shown = listener.filterFeatures(allFeatures, false);
        // Opened to subscribe (onboarding), the store lists the subscriptions only.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getBooleanExtra("ShowSubscriptions", false)) {
            ArrayList subscriptions = new ArrayList();
            for (Object o : shown) {
                if (((Feature) o).mType == 2) subscriptions.add(o);
            }
            shown = subscriptions;
        }
        // Rows are rebuilt from scratch, so repeated refreshes never duplicate them.
        listView.removeAllViews();
        Context context = listView.getContext();
        for (Object o : shown) {
            listView.addView(createRow(context, (Feature) o));
        }
    }

    public View createRow(Context context, Feature feature) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(context, 8), 0, dp(context, 16));

        TextView title = new TextView(context);
        title.setText(feature.mTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.addView(title);

        if (!TextUtils.isEmpty(feature.mDescription)) {
            TextView description = new TextView(context);
            description.setText(feature.mDescription);
            row.addView(description);
        }

        // The sale price is used only when the offer is on sale and that price exists; otherwise
        // the regular price is used. An offer on sale with "$1" and percentOff 50 shows "$1
        // (-50%)". Purchased offers and offers without any price get no price line.
        String price = feature.mOnSale && feature.mPriceOnSaleReadable != null ? feature.mPriceOnSaleReadable : feature.mPriceReadable;
        if (!feature.mPurchased && !TextUtils.isEmpty(price)) {
            TextView priceView = new TextView(context);
            priceView.setText(feature.mOnSale && feature.mPercentOff > 0 ? price + "  (-" + feature.mPercentOff + "%)" : price);
            row.addView(priceView);
        }

        Button buy = new Button(context);
        // Purchased offers show a disabled button. Otherwise type 1 (another app) reads get_app
        // and every other type reads buy.
        buy.setText(feature.mPurchased ? R.string.purchased : (feature.mType == 1 ? R.string.get_app : R.string.buy));
        buy.setEnabled(!feature.mPurchased);
        buy.setOnClickListener(v -> onFeatureClicked(feature));
        row.addView(buy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** An offer the host does not buy itself (another app) opens that app's store page. */
    public void onFeatureClicked(Feature feature) {
        Listener listener = getListener();
        // A true return means the host handled the offer; a missing host also stops here.
        if (listener == null || listener.onFeatureSelected(feature)) {
            return;
        }
        if (feature.mType == 1 && feature.mPackageName != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + feature.mPackageName)));
            } catch (Exception e) {
                Logger.error("FeaturesFragment", "no store app", e);
            }
        }
    }

    /**
     * Scales by screen density and truncates, so 16 dp at density 2.625 gives 42 px.
     */
    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
