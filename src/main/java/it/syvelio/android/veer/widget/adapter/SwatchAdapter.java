/*
 * Lists a fixed set of color swatches in a RecyclerView, binding each row to its StyleOption and
 * to one SphereStyle object that all rows share. applyStyle copies the current style into that
 * shared object. getSwatch maps a position back to its option, so array order is position order.
 */
package it.syvelio.android.veer.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.binding.ColorSwatchItemBinding;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.model.ui.StyleOption;

public class SwatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final StyleOption[] swatches;
    /**
     * One instance for the adapter's lifetime; every bound row receives this same object.
     */
    private SphereStyle style = new SphereStyle();

    /**
     * 18 options. Position 0 is built from a plain label string with zeros in place of palette
     * colors, and each later entry takes a label and four palette color resources. Position in
     * this array is the adapter position.
     */
    public SwatchAdapter(Context context) {
        // Initialize swatch options
        swatches = new StyleOption[]{
                new StyleOption(context.getString(R.string.label_swatch_auto), 0, 0, 0, 0),
                new StyleOption(context, R.string.label_swatch_mustard, R.color.veer_palette_00, R.color.veer_palette_01, R.color.veer_palette_02, R.color.veer_palette_03),
                new StyleOption(context, R.string.label_swatch_lemon, R.color.veer_palette_64, R.color.veer_palette_65, R.color.veer_palette_66, R.color.veer_palette_67),
                new StyleOption(context, R.string.label_swatch_lime, R.color.veer_palette_60, R.color.veer_palette_61, R.color.veer_palette_62, R.color.veer_palette_63),
                new StyleOption(context, R.string.label_swatch_lawn, R.color.veer_palette_56, R.color.veer_palette_57, R.color.veer_palette_58, R.color.veer_palette_59),
                new StyleOption(context, R.string.label_swatch_shamrock, R.color.veer_palette_52, R.color.veer_palette_53, R.color.veer_palette_54, R.color.veer_palette_55),
                new StyleOption(context, R.string.label_swatch_amber, R.color.veer_palette_04, R.color.veer_palette_05, R.color.veer_palette_06, R.color.veer_palette_07),
                new StyleOption(context, R.string.label_swatch_pumpkin, R.color.veer_palette_08, R.color.veer_palette_09, R.color.veer_palette_10, R.color.veer_palette_11),
                new StyleOption(context, R.string.label_swatch_magenta, R.color.veer_palette_20, R.color.veer_palette_21, R.color.veer_palette_22, R.color.veer_palette_23),
                new StyleOption(context, R.string.label_swatch_grape, R.color.veer_palette_28, R.color.veer_palette_29, R.color.veer_palette_30, R.color.veer_palette_31),
                new StyleOption(context, R.string.label_swatch_emerald, R.color.veer_palette_48, R.color.veer_palette_49, R.color.veer_palette_50, R.color.veer_palette_51),
                new StyleOption(context, R.string.label_swatch_petroleum, R.color.veer_palette_44, R.color.veer_palette_45, R.color.veer_palette_46, R.color.veer_palette_47),
                new StyleOption(context, R.string.label_swatch_pomegranate, R.color.veer_palette_12, R.color.veer_palette_13, R.color.veer_palette_14, R.color.veer_palette_15),
                new StyleOption(context, R.string.label_swatch_vermilion, R.color.veer_palette_16, R.color.veer_palette_17, R.color.veer_palette_18, R.color.veer_palette_19),
                new StyleOption(context, R.string.label_swatch_aubergine, R.color.veer_palette_24, R.color.veer_palette_25, R.color.veer_palette_26, R.color.veer_palette_27),
                new StyleOption(context, R.string.label_swatch_indigo, R.color.veer_palette_32, R.color.veer_palette_33, R.color.veer_palette_34, R.color.veer_palette_35),
                new StyleOption(context, R.string.label_swatch_ultramarine, R.color.veer_palette_36, R.color.veer_palette_37, R.color.veer_palette_38, R.color.veer_palette_39),
                new StyleOption(context, R.string.label_swatch_sky, R.color.veer_palette_40, R.color.veer_palette_41, R.color.veer_palette_42, R.color.veer_palette_43)};
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one view type exists, so every holder is a SwatchViewHolder, which the cast in
        // onBindViewHolder relies on.
        return new SwatchViewHolder(ColorSwatchItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SwatchViewHolder swatchHolder = (SwatchViewHolder) holder;
        swatchHolder.binding.setSwatchColor(swatches[position]);
        swatchHolder.binding.setStyle(style);
    }

    public StyleOption getSwatch(int position) {
        // No range check: positions outside 0 to 17 throw ArrayIndexOutOfBoundsException.
        return swatches[position];
    }

    @Override
    public int getItemCount() {
        return swatches.length;
    }

    public void applyStyle(SphereStyle style) {
        // A null style is ignored. Fields are copied into the existing object rather than
        // replacing it, because rows bound earlier hold a reference to it; the adapter sends no
        // change notification itself.
        if (style != null) {
            this.style.setUsePhoto(style.getUsePhoto());
            this.style.setColor(style.getColor());
        }
    }

    /**
     * Keeps the generated binding so onBindViewHolder can set variables without view lookups.
     */
    private class SwatchViewHolder extends RecyclerView.ViewHolder {
        public ColorSwatchItemBinding binding;

        public SwatchViewHolder(ColorSwatchItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
