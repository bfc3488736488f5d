/*
 * Holds one contact target as a mimetype, a display value, a primary and a secondary value, and a
 * label, with getters and no setters. Identity rests on value, value2 and mimetype only, which
 * equals and hashCode both use, so two targets that differ only in label or display text are equal
 * and hash alike.
 */
package it.syvelio.android.veer.model.target;

import java.io.Serializable;

/**
 * Target model object.
 */
public class VeerTarget implements Serializable {

    private String humanReadableValue;

    private String value;

    private String value2;

    private String label;

    private String mimetype;

    public VeerTarget(String mimetype, String humanReadableValue, String value, String value2, String label) {
        this.mimetype = mimetype;
        this.humanReadableValue = humanReadableValue;
        this.value = value;
        this.value2 = value2;
        this.label = label;
    }

    /**
     * Falls back to the raw value when no human-readable form was given; for example
     * humanReadableValue null and value "a" returns "a".
     */
    public String getDisplayValue() {
        return humanReadableValue != null ? humanReadableValue : value;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getValue() {
        return value;
    }

    public String getValue2() {
        return value2;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VeerTarget)) return false;

        VeerTarget that = (VeerTarget) o;

        // value and mimetype are dereferenced directly, so both must be non-null here and in
        // hashCode; value2 may be null and then matches only another null value2.
        if (!value.equals(that.value)) return false;
        if (value2 != null ? !value2.equals(that.value2) : that.value2 != null) return false;
        return mimetype.equals(that.mimetype);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares with the usual 31 multiplier; label and
        // humanReadableValue stay out of both, keeping equal targets on equal hashes.
        int result = value.hashCode();
        result = 31 * result + (value2 != null ? value2.hashCode() : 0);
        result = 31 * result + mimetype.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VeerTarget{");
        sb.append("humanReadableValue='").append(humanReadableValue).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", value2='").append(value2).append('\'');
        sb.append(", label='").append(label).append('\'');
        sb.append(", mimetype='").append(mimetype).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
