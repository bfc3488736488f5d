package it.syvelio.backend.veer.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for DeveloperPayload.
 */
@SuppressWarnings("javadoc")
public final class DeveloperPayload extends GenericJson {
	@Key
	private String uuid;

	/**
	 * @return value or {@code null} for none
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid
	 *            uuid or {@code null} for none
	 */
	public DeveloperPayload setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	/**
	 * Narrows the return type so chained calls stay typed as DeveloperPayload; names without a
	 * matching field are kept as extra JSON keys.
	 */
	@Override
	public DeveloperPayload set(String fieldName, Object value) {
		return (DeveloperPayload) super.set(fieldName, value);
	}

	@Override
	public DeveloperPayload clone() {
		return (DeveloperPayload) super.clone();
	}
}
