package unnamed;

import org.json.JSONObject;

/**
 * One offer of the store, read from assets/store/<package>.json. mType: 0 in-app product,
 * 1 another app (mPackageName), 2 subscription. Prices come from billing when it answers, else the
 * file's readable price stays.
 */
public class Feature {
    public int mType;
    public String mProductId;
    public String mPackageName;
    public String mTitle;
    public String mDescription;
    public boolean mOnSale;
    public int mPercentOff;
    public String mPriceReadable;
    public String mPriceOnSaleReadable;
    public boolean mPurchased;

    public Feature() {
    }

    public static Feature fromJson(JSONObject o) {
        Feature f = new Feature();
        f.mType = o.optInt("type", 0);
        f.mProductId = o.optString("productId", null);
        f.mPackageName = o.optString("packageName", null);
        f.mTitle = o.optString("title", "");
        f.mDescription = o.optString("description", "");
        f.mOnSale = o.optBoolean("onSale", false);
        f.mPercentOff = o.optInt("percentOff", 0);
        f.mPriceReadable = o.optString("price", null);
        f.mPriceOnSaleReadable = o.optString("salePrice", null);
        return f;
    }
}
