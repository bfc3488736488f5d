package it.syvelio.backend.veer.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for Transaction.
 */
@SuppressWarnings("javadoc")
public final class Transaction extends GenericJson {
	/**
	 * Written and read as a JSON string rather than a number, so 64-bit values keep full precision
	 * in JSON consumers.
	 */
	@JsonString
	@Key
	private Long id;
	@Key
	private String sku;
	@Key
	private String skuPrice;
	@Key
	private String skuType;
	@Key
	private String skuTitle;
	@Key
	private String skuDescription;
	@Key
	private String orderId;
	@Key
	private String packageName;
	/**
	 * Same string encoding as id, applied to this 64-bit time value.
	 */
	@JsonString
	@Key
	private Long purchaseTime;
	@Key
	private Integer purchaseState;
	@Key
	private String uuid;
	@Key
	private String token;
	/**
	 * DateTime values travel as RFC 3339 text in JSON.
	 */
	@Key
	private DateTime createdAt;
	@Key
	private DateTime modifiedAt;
	/**
	 * @param orderId
	 *            orderId or {@code null} for none
	 */
	public Transaction setOrderId(String orderId) {
		// Each setter returns this so calls can be chained.
		this.orderId = orderId;
		return this;
	}

	/**
	 * @param packageName
	 *            packageName or {@code null} for none
	 */
	public Transaction setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	/**
	 * @param purchaseState
	 *            purchaseState or {@code null} for none
	 */
	public Transaction setPurchaseState(Integer purchaseState) {
		this.purchaseState = purchaseState;
		return this;
	}

	/**
	 * @param purchaseTime
	 *            purchaseTime or {@code null} for none
	 */
	public Transaction setPurchaseTime(Long purchaseTime) {
		this.purchaseTime = purchaseTime;
		return this;
	}

	/**
	 * @param sku
	 *            sku or {@code null} for none
	 */
	public Transaction setSku(String sku) {
		this.sku = sku;
		return this;
	}

	/**
	 * @param skuDescription
	 *            skuDescription or {@code null} for none
	 */
	public Transaction setSkuDescription(String skuDescription) {
		this.skuDescription = skuDescription;
		return this;
	}

	/**
	 * @param skuPrice
	 *            skuPrice or {@code null} for none
	 */
	public Transaction setSkuPrice(String skuPrice) {
		this.skuPrice = skuPrice;
		return this;
	}

	/**
	 * @param skuTitle
	 *            skuTitle or {@code null} for none
	 */
	public Transaction setSkuTitle(String skuTitle) {
		this.skuTitle = skuTitle;
		return this;
	}

	/**
	 * @param skuType
	 *            skuType or {@code null} for none
	 */
	public Transaction setSkuType(String skuType) {
		this.skuType = skuType;
		return this;
	}

	/**
	 * @param token
	 *            token or {@code null} for none
	 */
	public Transaction setToken(String token) {
		this.token = token;
		return this;
	}

	/**
	 * @param uuid
	 *            uuid or {@code null} for none
	 */
	public Transaction setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public Transaction set(String fieldName, Object value) {
		return (Transaction) super.set(fieldName, value);
	}

	/**
	 * Narrows the return type so callers need no cast.
	 */
	@Override
	public Transaction clone() {
		return (Transaction) super.clone();
	}
}
