/*
 * List adapter that shows share actions as rows, tinting each row's status icon with one color. A
 * premium marker appears on actions that support favorites while actions are not unlocked in
 * VeerPreference.
 */
package it.syvelio.android.veer.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.binding.ActionPickBinding;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;

import java.util.ArrayList;
import java.util.List;

public class ThemeOptionAdapter extends BaseAdapter {
    private int color;
    private ArrayList<ShareAction> options = new ArrayList<>();

    public ThemeOptionAdapter(List<ShareAction> actions, int color) {
        this.color = color;
        // Copied into the adapter's own list, so later changes to the caller's list do not change
        // the rows.
        options.addAll(actions);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the action name's hash, so two actions with the same name, or with
        // colliding hashes, share an id.
        return options.get(position).getName().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareAction item = options.get(position);
        View rowView;
        ThemeOptionViewHolder holder;

        if (convertView != null) {
            rowView = convertView;
            holder = (ThemeOptionViewHolder) convertView.getTag(R.id.tag_view_holder);
        } else {
            holder = new ThemeOptionViewHolder();
            holder.binding = ActionPickBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            rowView = holder.binding.getRoot();
            rowView.setTag(R.id.tag_view_holder, holder);
        }

        holder.binding.setItem(item);
        holder.binding.statusIcon.setColorFilter(color);
        // Read from VeerPreference on each bind, so rows rebound after an unlock hide the marker.
        holder.binding.premiumIcon.setVisibility(!VeerPreference.isUnlockedActions() && item.supportsFavorite() ? View.VISIBLE : View.GONE);

        return rowView;
    }

    private class ThemeOptionViewHolder {
        public ActionPickBinding binding;
    }
}
