/*
 * Backs a list-style view with a list of Contact entries, each shown as a thumbnail. setItems
 * replaces the contents and tells observers to redraw. getView inflates a row, or reuses a
 * recycled one whose thumb view is cached in a holder stored under a tag key, and then binds the
 * contact's photo, color and seed. indexOfKey maps a lookup key back to a position.
 */
package it.syvelio.android.veer.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.widget.MaterialThumbImageView;

import java.util.ArrayList;
import java.util.List;

public class ThumbAdapter extends BaseAdapter {

    private ArrayList<Contact> items;

    public ThumbAdapter() {
        this.items = new ArrayList<Contact>();
    }

    /**
     * The contacts are copied into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter until setItems is called again.
     */
    public void setItems(List<Contact> contacts) {
        this.items.clear();
        this.items.addAll(contacts);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps every item whose lookupKey equals key, takes the first match and finds its position
     * with indexOf, returning -1 when nothing matches; a null key throws NullPointerException as
     * soon as a non-null item is tested.
     */
    public int indexOfKey(final String key) {
        ArrayList<Contact> list =
              new ArrayList<>(
                    Collections2.filter(this.items,
                          new Predicate<Contact>() {
                              @Override
                              public boolean apply(Contact input) {
                                  return input != null && key.equals(input.lookupKey);
                              }
                          }));
        return list.isEmpty() ? -1 : this.items.indexOf(list.get(0));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the lookup key's hashCode, so it follows the contact rather than its position when
     * setItems reorders items; a null lookupKey throws NullPointerException.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).lookupKey.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact element = items.get(position);
        ViewHolder holder;
        // A recycled view already carries its holder under R.id.tag_view_holder, set in the else
        // branch below, so findViewById runs once per inflated row.
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
        } else {
            convertView = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.veer_element, parent,false);

            holder = new ViewHolder();
            holder.thumb = (MaterialThumbImageView) convertView.findViewById(android.R.id.icon);

            convertView.setTag(R.id.tag_view_holder, holder);
        }

        // Every thumb property is set on each call, so a recycled row never keeps values from the
        // contact it showed before.
        holder.thumb.setUsePhoto(element.style.getUsePhoto());
        holder.thumb.setPhotoKey(element.photoKey);
        holder.thumb.setColor(element.style.getColor());
        holder.thumb.setEmptyViewSeed(element.displayName);
        return convertView;
    }

    private class ViewHolder {
        public MaterialThumbImageView thumb;
    }
}
