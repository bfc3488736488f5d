/*
 * Holds one SKU's details, with its fields read once from the given JSON string and the raw JSON
 * and signature kept beside them.
 */
package it.syvelio.android.veer.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String signature;
    String json;

    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Throws JSONException only if the string is not a JSON object. Missing keys become empty
     * strings through optString rather than null.
     */
    public SkuDetails(String signature, String json) throws JSONException {
        this.signature = signature;
        this.json = json;
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    /**
     * The title is the only field that can change after construction; toString still prints the
     * original JSON.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
