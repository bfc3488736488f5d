/*
 * Models one contact: an identity key, a sphere style, per-action favorite targets and packages,
 * display fields, and a set of VeerTarget entries that callers filter by MIME type. Java
 * serialization writes only the key, the style and the two favorite maps. The display fields and
 * the target set are transient and must be filled again after reading. addData, clearData and
 * findData all lock on the target set itself.
 */
package it.syvelio.android.veer.model.contact;

import android.databinding.BaseObservable;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.model.ui.SphereStyle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class Contact extends BaseObservable implements Serializable {

    public String lookupKey;
    public transient String displayName;
    public transient String nickName;
    public transient String jobTitle;
    public transient String company;
    public transient String photoKey;
    /**
     * The first two constructors always create a default SphereStyle; the four-argument one stores
     * whatever style it is given, null included.
     */
    public SphereStyle style;
    private final HashMap<String, String> favoriteTargets = new HashMap<String, String>();
    private final HashMap<String, String> favoritePackages = new HashMap<String, String>();
    /**
     * Insertion order is kept, so findData returns targets in the order they were added; an equal
     * target added twice is stored once.
     */
    private transient LinkedHashSet<VeerTarget> data = new LinkedHashSet<VeerTarget>();

    public Contact() {
        style = new SphereStyle();
    }

    public Contact(String lookupKey) {
        this.lookupKey = lookupKey;
        this.style = new SphereStyle();
    }

    public Contact(String lookupKey, String displayName, String photoKey, SphereStyle style) {
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.photoKey = photoKey;
        this.style = style;
    }

    public ArrayList<VeerTarget> findData(final String mimetype) {
        synchronized (data) {
            // Collections2.filter yields a live view, so it is copied into a new list while the
            // lock is held. Null entries are skipped, and a null mimetype throws once a non-null
            // entry is checked.
            return new ArrayList<VeerTarget>(Collections2.filter(data, new Predicate<VeerTarget>() {
                @Override
                public boolean apply(VeerTarget input) {
                    return input != null && mimetype.equals(input.getMimetype());
                }
            }));
        }
    }

    public void addData(VeerTarget veerTarget) {
        synchronized (data) {
            data.add(veerTarget);
        }
    }

    public void clearData() {
        synchronized (data) {
            data.clear();
        }
    }

    /**
     * The data set is not written, so a deserialized contact starts with an empty one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Needed because field initializers don't run on deserialization, so data would be null
        // and the synchronized blocks would throw.
        data = new LinkedHashSet<VeerTarget>();
    }

    public String getFavoriteTarget(String actionKey) {
        return favoriteTargets.get(actionKey);
    }

    public void putFavoriteTarget(String actionKey, String target) {
        // A null target removes the key, so later lookups return null just as for a key that was
        // never set.
        if (target != null) {
            favoriteTargets.put(actionKey, target);
        } else {
            favoriteTargets.remove(actionKey);
        }
    }

    public String getFavoritePackage(String actionKey) {
        return favoritePackages.get(actionKey);
    }

    public void putFavoritePackage(String actionKey, String pkg) {
        if (pkg != null) {
            favoritePackages.put(actionKey, pkg);
        } else {
            favoritePackages.remove(actionKey);
        }
    }

    /**
     * nickName wins when non-empty. Otherwise company is used, prefixed by jobTitle and " - " when
     * present, e.g. jobTitle Chef and company Bistro give "Chef - Bistro". With neither nickname
     * nor company the result is null, even if jobTitle is set.
     */
    public String getSummary() {
        if (!Strings.isNullOrEmpty(nickName)) {
            return nickName;
        } else if (!Strings.isNullOrEmpty(company)) {
            StringBuilder summary = new StringBuilder();
            if (!Strings.isNullOrEmpty(jobTitle)) {
                summary.append(jobTitle);
                summary.append(" - ");
            }
            summary.append(company);
            return summary.toString();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "VeerContact{" +
                "lookupKey='" + lookupKey + '\'' +
                ", displayName='" + displayName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", company='" + company + '\'' +
                ", photoKey='" + photoKey + '\'' +
                ", style=" + style +
                ", favoriteTargets=" + favoriteTargets +
                ", favoritePackages=" + favoritePackages +
                ", data=" + data +
                '}';
    }
}
