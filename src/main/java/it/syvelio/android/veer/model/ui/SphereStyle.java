package it.syvelio.android.veer.model.ui;

import android.databinding.BaseObservable;

import java.io.Serializable;

/**
 * User choices for his preferred sphere style. It is only an helper class for the databinding library.
 */
public class SphereStyle extends BaseObservable implements Serializable {

    /**
     * New styles default to using the photo, with color 0.
     */
    private Boolean usePhoto = true;

    private Integer color = 0;

    public SphereStyle() {}

    public Boolean getUsePhoto() {
        return usePhoto;
    }

    public void setUsePhoto(Boolean usePhoto) {
        this.usePhoto = usePhoto;
        // Notifies data-binding observers so bound views refresh.
        notifyPropertyChanged(15);
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
        notifyPropertyChanged(4);
    }
}
