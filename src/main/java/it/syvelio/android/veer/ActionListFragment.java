/*
 * Shows the user's chosen action names in a RecyclerView with a trailing footer row that counts
 * free slots, and lets the user reorder rows by dragging a handle and delete them by swiping left.
 * ActionAdapter keeps its own copy of the names read from VeerPreference and applies each add,
 * remove and move to both that copy and VeerPreference, so the two stay index-aligned.
 * VeerPreference must be initialized before the adapter is built, because the adapter's
 * constructor reads the stored list. A change to the action list preference reloads the adapter,
 * and a configuration change rebinds only the footer. ActionSwipeCallback turns drags into moves
 * and swipes into removals, and saves the configuration once per drag that ends somewhere new.
 */
package it.syvelio.android.veer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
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

import it.syvelio.android.veer.binding.VeerConfigActionItemBinding;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.toast.ToastPositioner;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.widget.decoration.DividerDecoration;
import it.syvelio.android.veer.widget.decoration.SwipeDeleteDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of the selected actions.
 */
public class ActionListFragment extends BaseFragment implements VeerPreference.ConfigurationListener {

    /**
     * Created in onCreateView; view holders call startDrag on it when their drag handle is
     * touched, which is the only way a drag starts.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set in onCreateView; view holders invalidate its item decorations on every frame of their
     * long-click slide.
     */
    private RecyclerView recyclerView;
    /**
     * Built in onCreate, before any view exists; the listener callbacks below still check it for
     * null.
     */
    public ActionAdapter adapter;

    /*
     * --------------------------------------------------------------------------------------------
     * Lifecycle
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static ActionListFragment newInstance() {
        ActionListFragment f = new ActionListFragment();
        Bundle args = new Bundle();
        // The arguments bundle holds false under arg_track_auto.
        args.putBoolean("arg_track_auto", false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Must come before the adapter is created below: the ActionAdapter constructor calls
        // reload, which reads VeerPreference.getActions.
        VeerPreference.initialize(activity.getApplicationContext(), false);
        // Registered here and removed in onDestroy, so callbacks keep arriving for the whole
        // fragment lifetime, also while no view exists.
        VeerPreference.addConfigurationListener(this);
        adapter = new ActionAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View v = inflater.inflate(R.layout.fragment_config, container, false);

        // Setup recycler view.
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Setup swipe and drag callback.
        ActionSwipeCallback callback = new ActionSwipeCallback();

        // Long-press drag is disabled in the callback, so this helper starts drags only when a
        // view holder calls startDrag from its drag handle.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Install decorations.
        recyclerView.addItemDecoration(new DividerDecoration(activity, R.drawable.listdivider_keyline_content, 1.0F));
        recyclerView.addItemDecoration(new SwipeDeleteDecoration(activity));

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
        // fragment, so this check comes first.
        if (!isAdded()) {
            return;
        }
        // Only the action list key matters; reload compares before notifying, so a change that
        // leaves the names and their order the same redraws nothing.
        if (adapter != null && getString(R.string.preference_key_actionamelist).equals(key)) {
            adapter.reload();
        }
    }

    @Override
    public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
        if (adapter != null) {
            // The maximum may have changed, so only the footer, always the last row, is rebound to
            // recount its free slots.
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    @Override
    public String getLogTag() {
        // The same tag is passed to error reporting from ActionViewHolder.onClick.
        return "TAG_201";
    }


    /*
     * --------------------------------------------------------------------------------------------
     * ActionAdapter class
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Adapter of the selected actions list.
     */
    public class ActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Every row before the last is an action; the last row is the footer.
         */
        private final static int TYPE_ACTION = 1;
        private final static int TYPE_FOOTER = 2;

        /**
         * Resolved once in the constructor and applied as a tint to each bound action icon.
         */
        private int accentColor;

        /**
         * Local copy of the stored action names, kept in the same order as VeerPreference by
         * addAction, removeAction and moveAction; adapter positions below its size map straight to
         * its indices.
         */
        private ArrayList<String> actions = new ArrayList<>();

        public ActionAdapter(Context context) {
            accentColor = ContextCompat.getColor(context, R.color.veer_brand_accent);
            // Fills the list from VeerPreference; this runs before the adapter is attached to any
            // RecyclerView, so its notifications reach no observer.
            reload();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType comes from getItemViewType, which yields only the two types handled here.
            switch (viewType) {
                case TYPE_ACTION:
                    VeerConfigActionItemBinding dataBinding = VeerConfigActionItemBinding
                            .inflate(inflater, parent, false);
                    return new ActionViewHolder(dataBinding);
                case TYPE_FOOTER:
                    View footerView = inflater.inflate(R.layout.listitem_footer, parent, false);
                    return new FooterViewHolder(footerView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_ACTION:
                    // Bind action item.
                    ActionViewHolder actionHolder = (ActionViewHolder) holder;
                    // The ShareAction may be null if its name was not recognised.
                    ShareAction shareAction = ShareAction.forName(getContext(), actions.get(position));
                    if (shareAction != null) {
                        actionHolder.binding.setItem(shareAction);
                        actionHolder.binding.iconView.setColorFilter(accentColor);
                    } else {
                        // A recycled row must not keep showing the action it held before.
                        actionHolder.binding.titleText.setText(null);
                        actionHolder.binding.subtitleText.setText(null);
                        actionHolder.binding.iconView.setImageDrawable(null);
                    }
                    break;
                case TYPE_FOOTER:
                    // Bind footer item.
                    FooterViewHolder footer = (FooterViewHolder) holder;
                    // Free slots are the configured maximum minus the listed count, floored at
                    // zero: a maximum of 5 with 3 actions gives 2, while 6 actions with a maximum
                    // of 5 gives 0 rather than -1.
                    int availableSlots = Math.max(0, VeerPreference.getActionsMaxNumber() - actions.size());
                    // Display available slots count.
                    if (availableSlots == 0) {
                        // Zero uses its own string instead of the plural resource.
                        footer.label.setText(R.string.label_slots_available_zero);
                    } else {
                        Resources r = footer.label.getContext().getResources();
                        // The count is passed both to pick the plural form and as the format
                        // argument, so 2 selects the matching form and fills in 2.
                        String s = r.getQuantityString(R.plurals.label_slots_available, availableSlots,
                                availableSlots);
                        footer.label.setText(s);
                    }
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits at index actions.size(), right after the last action; with no
            // actions it is row 0.
            return position == actions.size() ? TYPE_FOOTER : TYPE_ACTION;
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, present even when there are no actions.
            return actions.size() + 1;
        }

        /**
         * Reload actions list and update UI. This method should be called when interesting data has
         * changed.
         */
        private void reload() {
            // An empty local list counts as a first load, so the initial data is animated as
            // inserts instead of a full refresh; this also holds whenever the local list was left
            // empty.
            final boolean firstTime = actions.isEmpty();
            final List<String> newItems = VeerPreference.getActions();
            if (firstTime) {
                actions.addAll(newItems);
                // Inserts cover positions 0 to size-1, then the footer, now at position size, is
                // rebound. Example: 3 names insert rows 0 to 2 and rebind row 3.
                this.notifyItemRangeInserted(0, actions.size());
                this.notifyItemChanged(actions.size());
            } else {
                // Check if the content has changed.
                boolean changes = actions.size() != newItems.size();
                for (int i = 0; !changes && i < actions.size(); i++) {
                    changes = !actions.get(i).equals(newItems.get(i));
                }
                // If there were any changes, flush the cache and re-load it from data source.
                if (changes) {
                    // Remove the old items and notify the changes.
                    actions.clear();
                    actions.addAll(newItems);
                    // A full refresh covers any mix of inserts, removals and reorders, footer
                    // included.
                    this.notifyDataSetChanged();
                }
            }
        }

        /**
         * Add an action in the adapter content.
         *
         * @param action The action name.
         */
        public void addAction(String action) {
            // VeerPreference decides where the name goes and returns that index, or a negative
            // value when it did not add it; on a negative result nothing here changes.
            int pos = VeerPreference.addAction(action);
            if (pos >= 0) {
                // Action was added successfully.
                actions.add(pos, action);
                this.notifyItemInserted(pos);
                // getItemCount is read after the insert, so this targets the footer at its new
                // position.
                this.notifyItemChanged(getItemCount() - 1);

                // Save new configuration.
                VeerPreference.saveConfiguration(getActivity());
            }
        }

        /**
         * Remove an action from the adapter.
         *
         * @param adapterPosition The action's position in the adapter.
         */
        private void removeAction(int adapterPosition) {
            // The last remaining action cannot be removed; the count comes from the stored list,
            // which moves in step with the local copy.
            if (VeerPreference.getActions().size() > 1) {
                // Removal goes to VeerPreference first, and the local copy changes only when it
                // reports success, so both lists stay aligned.
                if (VeerPreference.removeActionAt(adapterPosition)) {
                    actions.remove(adapterPosition);
                    this.notifyItemRemoved(adapterPosition);
                    // Rebinds the footer, which moved up one position, so its free-slot count
                    // rises by one.
                    this.notifyItemChanged(getItemCount() - 1);

                    VeerPreference.saveConfiguration(getActivity());
                }
            } else {
                // The Snackbar is anchored to the activity's view with id content.
                Snackbar.make(getActivity().findViewById(R.id.content), R.string.label_cant_delete_last_action,
                        Snackbar.LENGTH_SHORT).show();
                // Make recycler view to go back in position.
                this.notifyItemRemoved(0);
                // Paired with the removal above: with at most one action left, the swiped row can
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
        private void moveAction(int from, int to) {
            // Moves the item one step at a time with adjacent swaps on both the local copy and
            // VeerPreference, so the two keep the same order. Example: from 1 to 3 swaps (1,2)
            // then (2,3); the item ends at 3, and the two rows it passed shift up to 1 and 2.
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(actions, i, i + 1);
                    VeerPreference.swapActions(i, i + 1);
                }
            } else {
                // Upward move: from 3 to 1 swaps (3,2) then (2,1).
                for (int i = from; i > to; i--) {
                    Collections.swap(actions, i, i - 1);
                    VeerPreference.swapActions(i, i - 1);
                }
            }
            // One move notification matches the net effect of the swap chain. Nothing is saved
            // here; the drag callback saves when the drag ends.
            this.notifyItemMoved(from, to);
        }


        /*
         * ----------------------------------------------------------------------------------------
         * ActionViewHolder
         * ----------------------------------------------------------------------------------------
         */

        /**
         * A {@link android.support.v7.widget.RecyclerView.ViewHolder} designed for this {@link ActionAdapter}. It
         * handles and reports most user interactions automatically.
         */
        @SuppressWarnings("FieldCanBeLocal") // The gesture detector is a strong reference.
        public class ActionViewHolder extends RecyclerView.ViewHolder implements GestureDetector.OnGestureListener,
                View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

            /**
             * Data binding of the row; onBindViewHolder writes either the action or empty values
             * into it.
             */
            public VeerConfigActionItemBinding binding;

            /**
             * Kept for the holder's lifetime; it turns raw touches on the drag handle into onDown
             * and onSingleTapUp calls.
             */
            private GestureDetectorCompat gestureDetector;

            public ActionViewHolder(final VeerConfigActionItemBinding itemBinding) {
                super(itemBinding.getRoot());
                binding = itemBinding;
                // Attach click and long click listeners to the whole item view.
                this.itemView.setOnClickListener(this);
                this.itemView.setOnLongClickListener(this);
                // Setup single tap on drag indicator.
                this.gestureDetector = new GestureDetectorCompat(this.itemView.getContext(), this);
                this.binding.dragHandle.setOnTouchListener(this);
                // The info icon shares onClick with the whole row, so both open the details page.
                this.binding.infoIcon.setOnClickListener(this);
            }

            /**
             * Open a detail page for this action.
             *
             * @param view The clicked view.
             */
            @Override
            public void onClick(View view) {
                try {
                    // The name is read from VeerPreference's stored list, which has the same order
                    // as the local copy. If the holder has no valid adapter position, get throws
                    // and the error is reported instead of opening a page.
                    String actionName = VeerPreference.getActions().get(getAdapterPosition());
                    ActionDetailsActivity.start(getContext(), actionName);
                } catch (IndexOutOfBoundsException e) {
                    // The position is no more available.
                    ErrorReporting.PendingErrors.reportAndFlush(view.getContext(), "TAG_201", e);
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
                // Slides the row left by the content keyline distance and back over 500 ms, the
                // same direction as the swipe that deletes it.
                int slideDistance = (int) getResources().getDimension(R.dimen.keyline_content_start);
                ObjectAnimator slide = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0F, -slideDistance, 0F);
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
                // The drag begins on the first touch down, not after a long press, because the
                // callback disables long-press drag. Returning true lets the detector keep
                // reporting the rest of the gesture, such as a tap.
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
         * ------------------------------------------------------------------------------------------
         * FooterViewHolder
         * ------------------------------------------------------------------------------------------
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
     * ActionSwipeCallback
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Drag to reorder and swipe to remove list items.
     */
    private class ActionSwipeCallback extends ItemTouchHelper.SimpleCallback {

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

        public ActionSwipeCallback() {
            // Rows can be dragged up and down and swiped only to the left.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the drag handle through startDrag, leaving the long press free
            // for the slide animation.
            return false;
        }

        /**
         * The footer gets no directions, so it can be neither swiped nor dragged; action rows use
         * the directions given to the constructor.
         */
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No directions for the footer item.
            return viewHolder instanceof ActionAdapter.FooterViewHolder ? 0
                    : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No directions for the footer item.
            return viewHolder instanceof ActionAdapter.FooterViewHolder ? 0
                    : super.getDragDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Moves onto the same row or onto the footer, at getItemCount() - 1, are ignored.
            // Example with 3 actions: the footer is at 3, so a target of 3 is skipped. True is
            // returned either way.
            if (fromPosition != toPosition && toPosition < adapter.getItemCount() - 1) {
                // Remembers the latest target so onSelectedChanged can tell whether the drag ended
                // somewhere new.
                dropPosition = toPosition;
                adapter.moveAction(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // When an item is swiped away.
            int position = viewHolder.getAdapterPosition();
            // removeAction may refuse and restore the row when it is the last action; the
            // analytics event below is sent in either case.
            adapter.removeAction(position);

            // Track action removal.
            Analytics.sendEvent(getContext(), "configuration_ui_action",
                    "list_swipe", "action_removefavorite");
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

            // Saves only when a drag ends with the row somewhere other than its start. Example: a
            // row dragged from 2 to 4 saves; one dragged from 2 to 3 and back to 2 leaves
            // dropPosition at 2 and does not save, and a drag with no move leaves -1.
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
