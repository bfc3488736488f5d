/*
 * Shows contacts from a cursor as list rows with letter headers, and serves both filtering and
 * fast-scroll sections. As its own FilterQueryProvider, runQuery builds the contacts query for a
 * typed constraint. swapCursor hands new cursors to an AlphabetIndexer and to the adapter, and
 * bindView uses that indexer to decide which row starts a letter section. Row views keep a holder
 * under a tag so binding skips view lookups.
 */
package it.syvelio.android.veer.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.FilterQueryProvider;
import android.widget.SectionIndexer;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.intents.ContactIntents;
import it.syvelio.android.veer.widget.MaterialThumbImageView;

import java.util.HashSet;

public class ContactsCursorAdapter extends android.support.v4.widget.CursorAdapter
        implements FilterQueryProvider, SectionIndexer {
    /**
     * Columns requested by runQuery; bindView finds them by name, so their order does not matter
     * there.
     */
    public static final String[] PROJECTION = {
            "_id",
            "display_name",
            "photo_thumb_uri",
            "lookup"
    };

    private final HashSet<Long> seenIds = new HashSet<>();
    /**
     * Built over the constructor's cursor and the column the caller names as the sort key; its
     * alphabet starts with a space, which is section 0.
     */
    private final AlphabetIndexer indexer;

    public ContactsCursorAdapter(FragmentActivity context, Cursor c, int sortKeyColumnIndex) {
        super(context, c, false);
        setFilterQueryProvider(this);

        indexer = new AlphabetIndexer(c, sortKeyColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newView = LayoutInflater.from(context).inflate(R.layout.listitem_veerconfig_contact_small, parent, false);
        if (newView == null) {
            return null;
        }

        ContactViewHolder holder = new ContactViewHolder();
        holder.photo = (MaterialThumbImageView) newView.findViewById(R.id.contactThumb);
        holder.name = (TextView) newView.findViewById(R.id.peopleEntryName);
        holder.section = (TextView) newView.findViewById(R.id.peopleSectionLabel);
        holder.divider = newView.findViewById(R.id.divider);

        // Stored under a dedicated tag key because the row also carries the contact id and lookup
        // key tags set in bindView.
        newView.setTag(R.id.tag_view_holder, holder);

        return newView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag(R.id.tag_view_holder);
        // A view not made by newView has no holder and is left unbound.
        if (holder == null) {
            return;
        }

        final long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
        final String contactLookupKey = cursor.getString(cursor.getColumnIndex("lookup"));

        // Bind name and section label
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String section;
        // Only the first character decides the section; one outside the indexer's alphabet, such
        // as a digit, falls under "#".
        if (name != null && name.length() > 0) {
            section = name.substring(0, 1).toUpperCase();
            if (!" ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(section)) {
                section = "#";
            }
        } else {
            // A missing name is shown as "?" and also seeds the empty-photo placeholder below.
            name = "?";
            section = "?";
        }

        final int position = cursor.getPosition();
        // "#" and "?" are not in the alphabet, so indexOf passes -1 for them.
        int sectionStart = indexer.getPositionForSection(" ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(section));

        // Stored on the row so code handling a click can read which contact it is without the
        // cursor.
        view.setTag(R.id.tag_contact_id, contactId);
        view.setTag(R.id.tag_contact_lookupkey, contactLookupKey);

        // Set section label
        if (position == sectionStart) {
            holder.section.setText(section);
            holder.section.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.section.setVisibility(View.GONE);
        }

        // Load thumbnail
        String photoKey = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
        holder.photo.setPhotoKey(photoKey);

        // Set various thumb options
        holder.photo.setColor(Color.TRANSPARENT);
        holder.photo.setEmptyViewSeed(name);

        // Set the label
        holder.name.setText(name);
        holder.name.setSelected(true);
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor as a side effect; -1 is returned when there is no cursor or the
        // position is out of range.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mCursor.getColumnIndex("_id"));
        }
        return -1;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String whereClause;
        String[] selectionArgs = null;

        // Both branches keep contacts with a name, a display_name_source above 35 and at least one
        // phone or email data row. A non-empty constraint adds a substring match, so "an" becomes
        // the argument "%an%".
        if (constraint != null && constraint.length() > 0) {
            whereClause =
                    "display_name IS NOT NULL " +
                            "AND " + "display_name_source > 35 " +
                            "AND _id " + "IN (SELECT DISTINCT contact_id FROM view_data " +
                            "WHERE mimetype " +
                            "IN ('vnd.android.cursor.item/phone_v2'," +
                            " 'vnd.android.cursor.item/email_v2') ) " +
                            "AND display_name LIKE ?";
            // The constraint goes in as a selection argument, so quotes in it cannot break the
            // SQL, though % and _ in it still act as LIKE wildcards.
            selectionArgs = new String[]{"%" + constraint.toString() + "%"};
        } else {
            whereClause =
                    "display_name IS NOT NULL " +
                            "AND " + "display_name_source > 35 " +
                            "AND _id " + "IN (SELECT DISTINCT contact_id FROM view_data " +
                            "WHERE mimetype " +
                            "IN ('vnd.android.cursor.item/phone_v2'," +
                            " 'vnd.android.cursor.item/email_v2') )";
        }

        // Rows come back ordered by sort_key, the order the alphabet sections assume.
        return mContext.getContentResolver()
                .query(ContactIntents.CONTACTS_URI,
                        PROJECTION,
                        whereClause,
                        selectionArgs,
                        "sort_key ASC");
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the end map to section 0 instead of reaching the indexer.
        if (position >= getCount()) {
            return 0;
        }
        return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A closed cursor returns null without being passed on. Otherwise, null included, the
        // indexer switches first, so section lookups match the new rows.
        if (cursor == null || !cursor.isClosed()) {
            indexer.setCursor(cursor);
            return super.swapCursor(cursor);
        }

        return null;
    }

    /**
     * Row holder filled once in newView and read back in bindView.
     */
    private static class ContactViewHolder {
        public MaterialThumbImageView photo;
        public TextView name;
        public TextView section;
        public View divider;
    }
}
