/*
 * Describes one home-screen contact widget as its Android widget id, a numeric style id and a
 * contact lookup key. The static arrays list the selectable styles, and equals and hashCode
 * compare all three fields.
 */
package it.syvelio.android.veer.model.ui;

/**
 * Configuration for a contact widget. It contains:
 * <ul>
 *     <li>the Android widget id,</li>
 *     <li>the contact lookup key,</li>
 *     <li>the selected style used to showing the widget.</li>
 * </ul>
 */
public class ContactWidgetConfiguration {

    /** Available styles ids identifiying the various graphics **/
    public static int[] getStyleIds() {
        // Ids pair with getStyleNames by position: id 1 is "Glass" and id 2 is "Material", so both
        // arrays must keep the same length and order.
        return new int[] { 1, 2 };
    }

    /** Names for the available styles **/
    public static String[] getStyleNames() {
        return new String[] { "Glass", "Material" };
    }

    private Integer appWidgetId;

    private Integer appWidgetStyle;

    private String contactLookupKey;

    /**
     * Defaults are widget id 0, style 1 and an empty lookup key, all non-null, so equals, hashCode
     * and toString work on a fresh instance.
     */
    public ContactWidgetConfiguration() {
        this.appWidgetId = 0;
        this.appWidgetStyle = 1;
        this.contactLookupKey = "";
    }

    /**
     * Values are stored as given; a null argument later makes equals or hashCode throw, since both
     * call methods on every field.
     */
    public ContactWidgetConfiguration(Integer appWidgetId, Integer appWidgetStyle, String contactLookupKey) {
        this.appWidgetId = appWidgetId;
        this.appWidgetStyle = appWidgetStyle;
        this.contactLookupKey = contactLookupKey;
    }

    public Integer getAppWidgetId() {
        return appWidgetId;
    }

    public Integer getAppWidgetStyle() {
        return appWidgetStyle;
    }

    public String getContactLookupKey() {
        return contactLookupKey;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContactWidgetConfiguration{");
        sb.append("appWidgetId=").append(appWidgetId);
        sb.append(", appWidgetStyle=").append(appWidgetStyle);
        sb.append(", contactLookupKey='").append(contactLookupKey).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactWidgetConfiguration)) return false;

        ContactWidgetConfiguration that = (ContactWidgetConfiguration) o;

        // Compares with equals rather than ==, because the Integer fields are boxed and identity
        // holds only for small cached values.
        if (!appWidgetId.equals(that.appWidgetId)) return false;
        if (!appWidgetStyle.equals(that.appWidgetStyle)) return false;
        return contactLookupKey.equals(that.contactLookupKey);
    }

    @Override
    public int hashCode() {
        int result = appWidgetId.hashCode();
        result = 31 * result + appWidgetStyle.hashCode();
        result = 31 * result + contactLookupKey.hashCode();
        return result;
    }
}
