/*
 * Shows the contacts in the user's stored contact list in a RecyclerView with a trailing footer
 * that counts free slots, and lets the user reorder rows by dragging a handle and delete them by
 * swiping right. The contacts come from an ActionLoader with id 0xF4, which is started only while
 * READ_CONTACTS is granted; without that permission the adapter is emptied. Edits go to
 * VeerPreference and are saved, while the adapter's list is replaced whenever the loader delivers,
 * and a change to the stored contact list preference restarts the loader. ContactSwipeCallback
 * turns drags into moves and swipes into removals, and saves once per drag that ends somewhere
 * new.
 */
package it.syvelio.android.veer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import it.syvelio.android.veer.binding.ContactBinding;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.toast.ToastPositioner;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.widget.decoration.DividerDecoration;
import it.syvelio.android.veer.widget.decoration.SwipeDeleteDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the selected contacts.
 */
public class ContactListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Contact>>,
        VeerPreference.ConfigurationListener {

    /**
     * Built in onCreate, before any loader, permission or listener callback uses it.
     */
    public ContactAdapter adapter;

    /**
     * Created in onCreateView; view holders call startDrag on it from their drag handle, the only
     * way a drag starts.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set in onCreateView; view holders invalidate its item decorations during their long-click
     * slide.
     */
    private RecyclerView recyclerView;

    /*
     * --------------------------------------------------------------------------------------------
     * Lifecycle
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static ContactListFragment newInstance() {
        ContactListFragment f = new ContactListFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_track_auto", false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the adapter of the action list, ContactAdapter reads no preferences when it is
        // built, and its rows arrive from the loader later.
        VeerPreference.initialize(VeerApplication.getAppContext(), false);
        // Registered here and removed in onDestroy, so callbacks keep arriving for the whole
        // fragment lifetime.
        VeerPreference.addConfigurationListener(this);

        adapter = new ContactAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the permission can be revoked while the fragment is
        // paused. initLoader reuses an existing loader with id 0xF4 and redelivers its last
        // result, or creates one through onCreateLoader.
        if (PermissionChecker.checkSelfPermission(getContext(), "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().initLoader(0xF4, null, this);
        } else {
            // Clear the adapter.
            adapter.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays; only the READ_CONTACTS entry is acted
        // on, starting the loader when it was granted and emptying the list otherwise. The request
        // code is not checked.
        for (int i = 0; i < permissions.length; i++) {
            if ("android.permission.READ_CONTACTS".equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    getLoaderManager().initLoader(0xF4, null, this);
                } else {
                    adapter.clear();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getContext();
        View v = inflater.inflate(R.layout.fragment_config, container, false);

        // Setup recycler view.
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(c));
        recyclerView.setAdapter(adapter);

        // Setup swipe and drag callback.
        ContactSwipeCallback callback = new ContactSwipeCallback();

        // Long-press drag is disabled in the callback, so drags start only through startDrag calls
        // from the view holders.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Install decorations.
        recyclerView.addItemDecoration(new DividerDecoration(c, R.drawable.listdivider_keyline_content, 1.0F));
        recyclerView.addItemDecoration(new SwipeDeleteDecoration(c));

        return v;
    }

    @Override
    public void onDestroy() {
        VeerPreference.removeConfigurationListener(this);
        super.onDestroy();
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Callbacks can arrive while the fragment is detached, and getString needs an attached
        // fragment.
        if (!isAdded()) {
            return;
        }
        // Only the stored contact list key triggers a reload.
        if (getString(R.string.preference_key_contactsv2list).equals(key)) {

            // Reload the contacts only if the runtime permission is granted.
            if (PermissionChecker.checkSelfPermission(getContext(), "android.permission.READ_CONTACTS")
                    == PackageManager.PERMISSION_GRANTED) {

                // restartLoader discards the current load and starts a new one, so the adapter
                // gets a fresh list through onLoadFinished; without the permission the shown list
                // stays as it is.
                getLoaderManager().restartLoader(0xF4, null, this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
        if (adapter != null) {
            // The maximum may have changed, so only the footer, always the last row, is rebound.
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    @Override
    public String getLogTag() {
        // The same tag is passed to error reporting from ContactViewHolder.onClick.
        return "TAG_203";
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // The id has to match the 0xF4 passed to initLoader and restartLoader; any other id gets
        // no loader.
        switch (id) {
            case 0xF4:
                return new ActionLoader(getContext(), null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        switch (loader.getId()) {
            case 0xF4:
                // The loader's list becomes the adapter's list; see setContacts for how the change
                // is announced.
                adapter.setContacts(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
        // Not used.
    }


    /*
     * --------------------------------------------------------------------------------------------
     * ContactAdapter
     * --------------------------------------------------------------------------------------------
     */

    public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Every row before the last is a contact; the last row is the footer.
         */
        private static final int TYPE_CONTACT = 1;
        private static final int TYPE_FOOTER = 2;

        /**
         * Replaced by setContacts with the loader's list and emptied by clear; adapter positions
         * below its size map straight to its indices.
         */
        private List<Contact> contacts = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_CONTACT:
                    ContactBinding dataBinding = ContactBinding.inflate(inflater, parent, false);
                    return new ContactViewHolder(dataBinding);
                case TYPE_FOOTER:
                    View footerView = inflater.inflate(R.layout.listitem_footer, parent, false);
                    return new FooterViewHolder(footerView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_CONTACT:
                    // Bind contact item.
                    ContactViewHolder contactHolder = (ContactViewHolder) holder;
                    Contact contact = contacts.get(position);
                    if (contact != null) {
                        // Each field of the row comes from the contact: whether to use a photo and
                        // the color from its style, the photo key, and the display name as both
                        // placeholder seed and label.
                        contactHolder.binding.icon.setUsePhoto(contact.style.getUsePhoto());
                        contactHolder.binding.icon.setPhotoKey(contact.photoKey);
                        contactHolder.binding.icon.setColor(contact.style.getColor());
                        contactHolder.binding.icon.setEmptyViewSeed(contact.displayName);
                        contactHolder.binding.text.setText(contact.displayName);
                    }
                    break;
                case TYPE_FOOTER:
                    // Bind footer item.
                    FooterViewHolder footer = (FooterViewHolder) holder;
                    // Free slots are the configured maximum minus the contact count, floored at
                    // zero: a maximum of 10 with 7 contacts gives 3, while 12 contacts gives 0
                    // rather than -2.
                    int availableSlots = Math.max(0, VeerPreference.getContactsMaxNumber() - contacts.size());
                    // Display available slots count.
                    if (availableSlots == 0) {
                        footer.label.setText(R.string.label_slots_available_zero);
                    } else {
                        Resources r = footer.label.getContext().getResources();
                        // The count both picks the plural form and fills in the format argument.
                        String s = r.getQuantityString(R.plurals.label_slots_available, availableSlots,
                                availableSlots);
                        footer.label.setText(s);
                    }
                    break;
            }
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, such as the footer's
         * or -1; ContactViewHolder.onClick catches it.
         */
        public Contact getContact(int position) {
            return contacts.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits right after the last contact; with no contacts it is row 0.
            return position == getContactCount() ? TYPE_FOOTER : TYPE_CONTACT;
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, present even with no contacts.
            return getContactCount() + 1;
        }

        /**
         * Number of contact rows, footer excluded.
         */
        private int getContactCount() {
            return contacts.size();
        }

        /**
         * Remove all items from the adapter and clear the underlying list.
         */
        private void clear() {
            // The removal is announced while the count still reflects the rows being removed, then
            // the footer, now at position 0, is rebound. Example: with 3 contacts, rows 0 to 2 are
            // removed and the footer moves from 3 to 0.
            this.notifyItemRangeRemoved(0, getContactCount());
            contacts.clear();
            this.notifyItemChanged(0);
        }

        private void setContacts(List<Contact> list) {
            final boolean firstTime = this.contacts.isEmpty();
            // Keeps the given list object as the adapter's list rather than copying it.
            this.contacts = list;
            // A delivery into an empty adapter animates inserts and rebinds the footer; later
            // deliveries refresh everything. Example: 4 contacts insert rows 0 to 3 and rebind row
            // 4.
            if (firstTime) {
                this.notifyItemRangeInserted(0, getContactCount());
                this.notifyItemChanged(getItemCount() - 1);
            } else {
                this.notifyDataSetChanged();
            }
        }

        public void addContact(String lookupKey) {
            // VeerPreference returns the new index, or a negative value when it did not add the
            // key. Only the stored configuration is updated and saved; the adapter's list is not
            // touched here.
            int index = VeerPreference.addContact(lookupKey);
            if (index >= 0) {
                // Contact was added successfully.
                VeerPreference.saveConfiguration(getActivity());
            }
        }

        /**
         * Remove a contact from the adapter.
         *
         * @param adapterPosition The contact's position in the adapter.
         */
        private void removeContact(int adapterPosition) {
            // The last remaining contact cannot be removed; the count comes from the stored list.
            if (VeerPreference.getContacts().size() > 1) {
                // removeContactAt returns the removed contact, or null when nothing was removed,
                // in which case nothing else changes. The adapter's list then drops that contact
                // by equality rather than by index.
                Contact contact = VeerPreference.removeContactAt(adapterPosition);
                if (contact != null) {
                    contacts.remove(contact);
                    this.notifyItemRemoved(adapterPosition);
                    // Rebinds the footer, which moved up one position, so its free-slot count
                    // rises by one.
                    this.notifyItemChanged(getItemCount() - 1);

                    VeerPreference.saveConfiguration(getActivity());
                }
            } else {
                // The Snackbar is anchored to the activity's view with id content.
                Snackbar.make(getActivity().findViewById(R.id.content), R.string.label_cant_delete_last_contact,
                        Snackbar.LENGTH_SHORT).show();
                // Make recycler view to go back in position.
                this.notifyItemRemoved(0);
                // Paired with the removal above: with at most one contact left, the swiped row can
                // only be position 0, and removing and reinserting it makes the RecyclerView
                // rebind that row and bring the swiped-away view back.
                this.notifyItemInserted(0);
            }
        }

        /**
         * Drag and drop to move elements in the list.
         *
         * @param from Original drag position.
         * @param to   Target drop position.
         */
        private void moveContact(int from, int to) {
            // Reorders only the stored list, one adjacent swap at a time; the adapter's contacts
            // list keeps its order. Example: from 0 to 2 swaps (0,1) then (1,2), and from 2 to 0
            // swaps (2,1) then (1,0).
            if (from < to) {
                for (int i = from; i < to; i++) {
                    VeerPreference.swapContacts(i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    VeerPreference.swapContacts(i, i - 1);
                }
            }
            // One notification for the net move. Nothing is saved here; the drag callback saves
            // when the drag ends.
            this.notifyItemMoved(from, to);
        }

        /*
         * ----------------------------------------------------------------------------------------
         * ContactViewHolder
         * ----------------------------------------------------------------------------------------
         */

        @SuppressWarnings("FieldCanBeLocal") // The gesture detector is a strong reference.
        public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

            /**
             * Data binding of the row, written by onBindViewHolder.
             */
            public ContactBinding binding;
            /**
             * Kept for the holder's lifetime; it turns raw touches on the drag handle into onDown
             * and onSingleTapUp calls.
             */
            private GestureDetectorCompat gestureDetector;

            public ContactViewHolder(final ContactBinding itemBinding) {
                super(itemBinding.getRoot());
                binding = itemBinding;
                // Attach click and long click listeners to the whole item view.
                this.itemView.setOnLongClickListener(this);
                this.itemView.setOnClickListener(this);
                // Setup single tap on drag indicator.
                this.gestureDetector = new GestureDetectorCompat(this.itemView.getContext(), this);
                this.binding.dragHandle.setOnTouchListener(this);
                // The palette icon shares onClick with the whole row, so both open the details
                // page.
                this.binding.paletteIcon.setOnClickListener(this);
            }

            /**
             * Open the details page of this contact.
             *
             * @param view The clicked view.
             */
            @Override
            public void onClick(View view) {
                try {
                    // Reads the contact from the adapter's own list. If the holder has no valid
                    // adapter position, getContact throws and the error is reported instead of
                    // opening a page.
                    String lookupKey = ContactListFragment.this.adapter.getContact(getAdapterPosition()).lookupKey;
                    ContactDetailsActivity.start(getContext(), lookupKey);
                } catch (IndexOutOfBoundsException e) {
                    // The position is no more available.
                    ErrorReporting.PendingErrors.reportAndFlush(view.getContext(), "TAG_203", e);
                }
            }

            /**
             * Play a short horizontal slide animation on the item.
             *
             * @param v The long clicked view.
             * @return Whether this long click is consumed.
             */
            @Override
            public boolean onLongClick(final View v) {
                int slideDistance = (int) getResources().getDimension(R.dimen.keyline_content_start);
                // Slides the row right by the content keyline distance and back over 500 ms, the
                // same direction as the swipe that deletes it.
                ObjectAnimator slide = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0F, slideDistance, 0F);
                slide.setDuration(500L);
                slide.setInterpolator(new AccelerateDecelerateInterpolator());
                slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Invalidating decorations on each frame keeps the divider and swipe
                        // decorations in step with the translated row.
                        recyclerView.invalidateItemDecorations();
                    }
                });
                slide.start();

                // Returning true consumes the long click, so no click follows it.
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the drag handle go to the gesture detector, and its result decides
                // whether the handle consumes the event.
                return gestureDetector.onTouchEvent(event);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // The drag begins on the first touch down, because the callback disables
                // long-press drag. Returning true lets the detector keep reporting the rest of the
                // gesture, such as a tap.
                itemTouchHelper.startDrag(this);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A touch that ends as a tap shows a toast placed near the handle and bounces the
                // row up and down by one margin unit over 300 ms.
                ToastPositioner.showNearView(this.binding.dragHandle, null);
                final int height = (int) getResources().getDimension(R.dimen.veer_layout_margin_1x);
                ObjectAnimator anim;
                anim = ObjectAnimator.ofFloat(this.itemView, View.TRANSLATION_Y, 0, -height, height, 0);
                anim.setDuration(300L);
                anim.start();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // This and the following gesture methods do nothing; the two that return false
                // leave their gestures unconsumed.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        }

        /*
         * ----------------------------------------------------------------------------------------
         * FooterViewHolder
         * ----------------------------------------------------------------------------------------
         */

        /**
         * Simple label view holder.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder {

            /**
             * The footer's text view, found by id text in the footer layout.
             */
            private TextView label;

            public FooterViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.text);
            }
        }
    }


    /*
     * --------------------------------------------------------------------------------------------
     * ContactSwipeCallback
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Drag to reorder and swipe to remove list items.
     */
    private class ContactSwipeCallback extends ItemTouchHelper.SimpleCallback {

        // Current user interaction state.
        private int previousState = ItemTouchHelper.ACTION_STATE_IDLE;
        /**
         * Adapter position of the dragged row when the drag began.
         */
        private int startPosition;
        /**
         * Target of the latest move in the current drag, or -1 while the drag has not moved any
         * row.
         */
        private int dropPosition;

        public ContactSwipeCallback() {
            // Rows can be dragged up and down and swiped only to the right.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the drag handle through startDrag, leaving the long press free
            // for the slide animation.
            return false;
        }

        /**
         * The footer gets no directions, so it can be neither swiped nor dragged; contact rows use
         * the directions given to the constructor.
         */
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No directions for the footer item.
            return viewHolder instanceof ContactAdapter.FooterViewHolder ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No directions for the footer item.
            return viewHolder instanceof ContactAdapter.FooterViewHolder ? 0 : super.getDragDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // getContactCount equals the footer's position, so this skips moves onto the footer as
            // well as onto the same row. Example with 4 contacts: a target of 4 is ignored. True
            // is returned either way.
            if (fromPosition != toPosition && toPosition < adapter.getContactCount()) {
                // Remembers the latest target so onSelectedChanged can tell whether the drag ended
                // somewhere new.
                dropPosition = toPosition;
                adapter.moveContact(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // When an item is swiped away.
            int position = viewHolder.getAdapterPosition();
            // removeContact may refuse and restore the row when it is the last contact; the
            // analytics event below is sent in either case.
            adapter.removeContact(position);

            // Track contact removal.
            Analytics.sendEvent(getContext(), "configuration_ui_action",
                    "list_swipe", "contact_removefavorite");
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Acts on state transitions; previousState holds the state seen on the last call.
            if (previousState == ItemTouchHelper.ACTION_STATE_IDLE
                    && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // User started dragging the item.
                startPosition = viewHolder.getAdapterPosition();
                // -1 marks a drag that has not moved yet.
                dropPosition = -1;
            }

            // Saves only when a drag ends with the row somewhere other than its start. Example:
            // dragging from 1 to 3 saves; dragging from 1 to 2 and back to 1 leaves dropPosition
            // at 1 and does not save.
            if (previousState == ItemTouchHelper.ACTION_STATE_DRAG
                    && actionState == ItemTouchHelper.ACTION_STATE_IDLE
                    && startPosition != dropPosition && dropPosition != -1) {
                // Drag was completed, save the configuration.
                VeerPreference.saveConfiguration(getActivity());
            }
            // Updated last, so the next call compares against this state.
            previousState = actionState;
        }
    }
}
