/*
 * Arranges adapter items on a circular arc around a bottom corner of the view, with one item every
 * 15 degrees, and lets the user turn the arc by dragging. The corner is bottom-right, or
 * bottom-left when left-handed. Touch goes through GestureHandler into setWheelRotation, which
 * stores the rotation and requests layout; when a 15-degree mark is crossed it also fires a haptic
 * pulse and a highlight flash. onLayout then attaches only the items near the highlight and pools
 * the rest in ViewRecycler. On release the wheel snaps to a whole index through selectPosition,
 * which animates the rotation and re-dims the item and action overlays. The rotation bounds and
 * centre index are computed only in AdapterDataObserver.onChanged, so they stay zero until the
 * adapter reports a change or setLeftHanded runs.
 */
package it.syvelio.android.veer.widget;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.support.v4.util.Pools;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.EmailAction;
import it.syvelio.android.veer.model.action.NavigateAction;
import it.syvelio.android.veer.model.action.PhoneCallAction;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.action.SmsAction;
import it.syvelio.android.veer.model.action.WhatsappAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.widget.adapter.ThumbAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Angles are in radians, measured counter-clockwise from the positive x axis at the wheel's
 * corner, with y taken upward from the bottom edge. Every screen y offset is scaled by 1.075, so
 * the arc is slightly taller than it is wide.
 */
public class RotaryView extends AdapterView<Adapter> {

    /**
     * onChanged uses rightAngle (45°) as the base for a left-handed wheel, pointing up and right
     * from the bottom-left corner. It uses leftAngle (135°) for a right-handed one, pointing up
     * and left from the bottom-right corner. The highlight sits at that base.
     */
    private static final double leftAngle = Math.toRadians(135.);
    private static final double rightAngle = Math.toRadians(45.);

    /**
     * Action slots for a right-handed wheel, as (radius factor, angle). Six lie on an outer ring
     * at 1.22 times the wheel radius, from 150° down to 95° in 11° steps. Four lie on an inner
     * ring at 0.75 times, from 166° to 100° in 22° steps. onSizeChanged sizes the wheel from
     * entries 0 and 5.
     */
    private static final ArrayList<Pair<Float, Double>> rightPositions = new ArrayList<Pair<Float, Double>>() {{
        add(new Pair<Float, Double>(1.22f, Math.toRadians(150.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(139.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(128.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(117.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(106.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(95.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(166.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(144.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(122.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(100.)));
    }};

    /**
     * Mirror image of rightPositions about the vertical: each angle is 180° minus its counterpart,
     * so 150° becomes 30° and 166° becomes 14°. |cos| and sin therefore match on both sides, and
     * so does the wheel radius that onSizeChanged derives from them.
     */
    private static final ArrayList<Pair<Float, Double>> leftPositions = new ArrayList<Pair<Float, Double>>() {{
        add(new Pair<Float, Double>(1.22f, Math.toRadians(30.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(41.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(52.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(63.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(74.)));
        add(new Pair<Float, Double>(1.22f, Math.toRadians(85.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(14.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(36.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(58.)));
        add(new Pair<Float, Double>(0.75f, Math.toRadians(80.)));
    }};

    /**
     * Patterns for Vibrator.vibrate(long[], -1): alternating off and on durations in milliseconds,
     * starting with a pause and played once. Both buzz for 3 ms, then 4 ms; strongPulse spaces
     * them 10 ms apart, weakPulse 5 ms.
     */
    private static final long[] strongPulse = new long[]{10, 3, 10, 4, 10};
    private static final long[] weakPulse = new long[]{5, 3, 5, 4, 5};

    /**
     * Holds detached item views, which are handed back to adapter.getView as the convertView.
     * obtainView yields null once the pool is empty, so the adapter must then create a view.
     */
    private ViewRecycler viewRecycler = new ViewRecycler();

    private GestureHandler gestureHandler;
    private GestureDetector gestureDetector;

    /**
     * Flashes at the base angle on each tick: the spring drives its alpha.
     */
    private ImageView highlightView;
    private Spring spring;

    /**
     * Maps an adapter position to the item view currently attached for it; only positions inside
     * onLayout's visible window have entries. onLayout, onChanged, getItemView and snapToNearest
     * lock on this map. The references stay live while the view is a child, since the parent holds
     * it.
     */
    private final SparseArrayCompat<WeakReference<View>> itemViews = new SparseArrayCompat<>();
    private final Interpolator pushUpInterpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    /**
     * Actions shown in the slots. actionViews maps a slot index to its inflated button; slots past
     * actions.length are kept but hidden.
     */
    private ShareAction[] actions;
    private SparseArrayCompat<WeakReference<View>> actionViews = new SparseArrayCompat<>();

    private View.OnClickListener itemClickListener;

    private Vibrator vibrator;

    private Adapter adapter;
    private AdapterDataObserver dataObserver;
    private AdapterView.OnItemSelectedListener selectionListener;
    private RotaryView.OnActionListener actionListener;

    private boolean leftHanded = false;

    /**
     * Index of the item that sits at baseAngle when wheelRotation equals baseAngle.
     */
    private int centerIndex;
    /**
     * Current rotation in radians. The selected item sits at the highlight when this equals the
     * rotation selectPosition computes for it.
     */
    private double wheelRotation;
    private double baseAngle;
    /**
     * Bounds for wheelRotation during drags; position 0 and the last position map to opposite ends
     * of this range.
     */
    private double minRotation, maxRotation;
    private int itemDiameter, actionSize;
    /**
     * wheelRadius is fitted to the view in onSizeChanged and never exceeds maxWheelRadius (280dp).
     */
    private float wheelRadius, maxWheelRadius;

    /**
     * Running selection animation, kept so onDown can cancel it when a new drag starts.
     */
    private ObjectAnimator rotationAnimator;
    private Interpolator rotationInterpolator;

    // <ScrollDirection,Location>
    private Pair<Integer, Integer> lastDirection = new Pair<>(-1, -1);

    /**
     * Adapter position of the selection, or INVALID_POSITION until selectPosition accepts one. It
     * is kept across adapter changes and reapplied when still in range.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    public RotaryView(Context context) {
        super(context);
        init(context, null);
    }

    public RotaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RotaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RotaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Shared by every constructor. Sets up gesture detection, reads leftHanded from attribute
     * index 0 of VeerRotary, adds the highlight child, and builds the flash spring and the action
     * click listener. In the layout editor it loads sample data instead of looking up the
     * vibrator.
     */
    @SuppressLint("UseSparseArrays")
    private void init(Context context, AttributeSet attrs) {

        final Resources res = context.getResources();

        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        itemDiameter = (int) res.getDimension(R.dimen.veer_item_diameter);

        maxWheelRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, metrics);
        rotationInterpolator = new DecelerateInterpolator();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VeerRotary);
        leftHanded = a.getBoolean(0, false);
        a.recycle();

        highlightView = new ImageView(context);
        highlightView.setImageResource(R.drawable.veer_target_highlight);
        LayoutParams overlayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Added first, so items and actions appended later draw over it. onLayout positions it
        // from its measured width alone, treating it as square.
        addViewInLayout(highlightView, -1, overlayParams, false);
        highlightView.measure(0, 0); // measure right away with unspecified specs

        spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(new SpringConfig(100, 8));
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                highlightView.setAlpha((float) spring.getCurrentValue());
                // Turning the end value back to 0 once the alpha reaches 1 makes each
                // setEndValue(1.0) from setWheelRotation a rise-then-fade flash, rather than
                // leaving the highlight lit.
                if (spring.getEndValue() == 1 && spring.getCurrentValue() >= 1)
                    spring.setEndValue(0);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {
            }

            @Override
            public void onSpringActivate(Spring spring) {
            }
        });

        actionSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, metrics);

        if (isInEditMode()) {
            setupSampleData();
        } else {
            // Kept null on devices without vibration hardware; setWheelRotation checks for null
            // before each pulse.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && !vibrator.hasVibrator())
                vibrator = null;
        }

        // One listener serves every action button, reading the slot index from the view's tag. It
        // needs a non-empty adapter, a valid selection and a slot within the current actions
        // array.
        itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View action) {
                if (adapter == null || adapter.getCount() <= 0)
                    return;

                if (selectedPosition == AdapterView.INVALID_POSITION)
                    return;

                Integer actionIndex = (Integer) action.getTag(R.id.tag_child_index);
                if (actionIndex == null || actionIndex < 0 || actionIndex >= actions.length)
                    return;

                Object selectedItem = adapter.getItem(selectedPosition);
                // Only Contact items produce an action; for any other item type the click is
                // dropped without sound or accessibility event.
                if (selectedItem instanceof Contact) {
                    if (actionListener != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        // The action fires only when a listener is set. The start point passed is
                        // the button's centre in this view's coordinates: a 44 px button at left
                        // 300, top 500 gives (322, 522).
                        actionListener.onItemAction((Contact) selectedItem, actions[actionIndex],
                                new PointF(action.getLeft() + action.getWidth() / 2, action.getTop() + action.getHeight() / 2));
                    }
                    // Sent for a Contact item even when no listener is set.
                    action.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
            }
        };
    }

    /**
     * Fills the wheel with five placeholder contacts and five actions; init calls it only in the
     * layout editor.
     */
    public void setupSampleData() {
        final Context context = getContext();

        ThumbAdapter adapter = new ThumbAdapter();
        setAdapter(adapter);

        setActions(new ShareAction[]{
                new PhoneCallAction(context),
                new WhatsappAction(context),
                new EmailAction(context),
                new NavigateAction(context),
                new SmsAction(context)
        });

        adapter.setItems(new ArrayList<Contact>() {{
            add(new Contact("1", "Alice Sample", null, new SphereStyle()));
            add(new Contact("2", "Adam Example", null, new SphereStyle()));
            add(new Contact("3", "Anna Demo", null, new SphereStyle()));
            add(new Contact("4", "Bella Preview", null, new SphereStyle()));
            add(new Contact("5", "Bruno Mock", null, new SphereStyle()));
        }});
    }

    /**
     * wheelRadius is left as it is, since the mirrored slot tables give onSizeChanged the same
     * result on both sides. Without an adapter only the action slots move, and the rotation bounds
     * keep the old side's values until a data change.
     */
    @SuppressLint("NewApi")
    public void setLeftHanded(boolean isLeftHanded) {
        leftHanded = isLeftHanded;

        // The wheel geometry and the action slots are rebuilt for the new side, as a data change
        // does for the items.
        if (adapter != null)
            dataObserver.onChanged();
        layoutActions();

        // isInLayout exists from API 18. A request during a layout pass is skipped there; on older
        // versions the request is always made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            if (isInLayout())
                return;

        requestLayout();
    }

    /**
     * Requires a non-null array. Each slot up to VeerPreference.getActionsMaxNumber() reuses its
     * view while still alive; otherwise a view is inflated, added as a child, measured to
     * actionSize and wired to itemClickListener. The layout must contain an ImageView with id
     * android.R.id.icon. Every shown slot fades in again on each call.
     */
    public void setActions(ShareAction[] actions) {
        this.actions = actions;

        final Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View action;

        for (int index = 0; index < VeerPreference.getActionsMaxNumber(); ++index) {
            WeakReference<View> actionRef = actionViews.get(index);

            action = (actionRef != null) ? actionRef.get() : null;

            if (index < actions.length) {
                if (action == null) {
                    action = inflater.inflate(R.layout.veer_action, this, false);
                    actionViews.put(index, new WeakReference<>(action));
                    addViewInLayout(action, -1, new LayoutParams(actionSize, actionSize), true);
                    // OR-ing EXACTLY with the size builds the same spec as
                    // MeasureSpec.makeMeasureSpec for any size that fits the size bits.
                    action.measure(MeasureSpec.EXACTLY | actionSize, MeasureSpec.EXACTLY | actionSize);
                    action.setTag(R.id.tag_child_index, index);
                    action.setOnClickListener(itemClickListener);
                }
                // A slot hidden by an earlier, shorter array is shown again.
                action.setVisibility(VISIBLE);

                ImageView imageView = (ImageView) action.findViewById(android.R.id.icon);
                imageView.setImageResource(actions[index].getIconRes());
                imageView.setColorFilter(Color.WHITE);
                imageView.setContentDescription(context.getString(actions[index].getActionLabel()));

                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(250);
                // Staggers the fade in 100 ms steps. Slots 0 to 5 start after 100 to 600 ms, and
                // slot 6 restarts at 100 ms, matching the switch to the inner ring.
                animation.setStartOffset(100 * ((index % 6) + 1));
                action.startAnimation(animation);
            } else if (action != null)
                action.setVisibility(GONE);
        }

        layoutActions();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Moves the data observer from the old adapter to the new one. The wheel geometry is not
     * rebuilt here; that waits for the adapter's first change notification.
     */
    @Override
    public void setAdapter(final Adapter adapter) {
        if (this.adapter != null && dataObserver != null)
            this.adapter.unregisterDataSetObserver(dataObserver);

        this.adapter = adapter;
        if (adapter != null) {
            dataObserver = new AdapterDataObserver();
            this.adapter.registerDataSetObserver(dataObserver);
        }

        // A selection still in range for the new adapter is reapplied at once, using whatever
        // rotation bounds the previous adapter left.
        if (this.adapter != null && selectedPosition >= 0 && selectedPosition < this.adapter.getCount() && selectedPosition != AdapterView.INVALID_POSITION)
            selectPosition(selectedPosition, false);
    }

    @Override
    public View getSelectedView() {
        return getItemView(selectedPosition);
    }

    /**
     * Returns null for positions outside the attached window and for views already collected.
     */
    public View getItemView(int position) {
        WeakReference<View> weakRef;
        synchronized (itemViews) {
            weakRef = itemViews.get(position);
        }
        return (weakRef != null) ? weakRef.get() : null;
    }

    @Override
    @Deprecated
    public void setSelection(int position) {
        selectPosition(position, false);
    }

    /**
     * The adapter must be set, since its count is read first; positions outside 0 to count - 1 are
     * ignored and nothing changes. Right-handed, position p maps to maxRotation - p·15°. With five
     * items and base 135°, the bounds are 105° to 165°, so position 0 is at 165°, position 2 at
     * 135° and position 4 at 105°. Left-handed positions count up from minRotation instead.
     */
    public void selectPosition(int position, boolean animated) {
        int cnt = adapter.getCount();
        if (cnt == 0 || position >= cnt || position < 0)
            return;

        double rotation;
        if (leftHanded)
            rotation = minRotation + position * ((15. * Math.PI) / 180.);
        else
            rotation = maxRotation - position * ((15. * Math.PI) / 180.);

        if (animated)
            animateWheelRotation(rotation);
        else
            setWheelRotation(rotation);

        if (adapter == null || position == AdapterView.INVALID_POSITION)
            return;

        // The listener is called even when the position was already selected, and may receive a
        // null view when that item is not attached.
        selectedPosition = position;

        // Notify the selected item listener
        if (selectionListener != null) {
            View view = getItemView(position);
            selectionListener.onItemSelected(this, view, position, adapter.getItemId(position));
        }

        // Dims every attached item except the selection, and dims the actions that fail their
        // checks for the selected contact.
        updateOverlays(animated);
        updateActionOverlays(animated);
    }

    /**
     * Runs the rotation through wheelRotationProperty over 300 ms, with a decelerating curve and a
     * linear Double evaluator. Every frame therefore passes through setWheelRotation, so ticks,
     * pulses and relayouts happen as during a drag. A destination within 1e-7 of the current
     * rotation starts nothing.
     */
    private void animateWheelRotation(double destValue) {
        if (Math.abs(wheelRotation - destValue) < 1.0e-7)
            return;

        rotationAnimator = ObjectAnimator.ofObject(this, wheelRotationProperty, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return interpolate(fraction, (Double) startValue, (Double) endValue);
            }

            public Double interpolate(float fraction, Double start, Double end) {
                return (start + (end - start) * fraction);
            }
        }, (Double) wheelRotation, (Double) destValue);

        rotationAnimator.setInterpolator(rotationInterpolator);
        rotationAnimator.setDuration(300);
        rotationAnimator.start();
    }

    /**
     * selectPosition notifies this listener, not the one set through setOnItemSelectedListener.
     */
    public AdapterView.OnItemSelectedListener getCustomOnItemSelectedListener() {
        return selectionListener;
    }

    public void setCustomOnItemSelectedListener(AdapterView.OnItemSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * getSelectedItem and getSelectedItemId pass the stored position straight to the adapter. Both
     * need a set adapter and a valid selection.
     */
    @Override
    public Object getSelectedItem() {
        return adapter.getItem(selectedPosition);
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public long getSelectedItemId() {
        return adapter.getItemId(selectedPosition);
    }

    /**
     * Places the highlight at baseAngle on the wheel. It then attaches, positions or detaches
     * items so that only those near the highlight are children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout highlight in the right position

        int width = highlightView.getMeasuredWidth();

        int left, top;
        if (leftHanded) {
            // The corner is x = 0 when left-handed and x = getWidth() otherwise. Cos is negative
            // past 90°, so the right-handed arc extends leftward from the right edge.
            left = (int) Math.round(wheelRadius * Math.cos(baseAngle)) - width / 2;
        } else {
            left = (int) Math.round(getWidth() + wheelRadius * Math.cos(baseAngle)) - width / 2;
        }
        // The highlight's measured width serves for both axes, so it is laid out as a square
        // centred on the wheel point.
        top = (int) Math.round(getHeight() - wheelRadius * Math.sin(baseAngle) * 1.075f) - width / 2;

        highlightView.layout(left, top, left + width, top + width);

        // Layout icons

        if (adapter == null)
            return;

        boolean added = false;
        int min, max, cnt = adapter.getCount();

        // The visible window covers rotations within 45° plus one extra 15° step on either side of
        // wheelRotation, clamped to the bounds and turned into index offsets from centerIndex.
        // Right-handed, with 21 items and base 135°, the bounds are -15° to 285°. At wheelRotation
        // 135° the range 75° to 195° gives offsets of 4 steps, so about items 6 to 14 are
        // attached.
        if (leftHanded) {
            max = centerIndex + (int) Math.ceil((Math.min(maxRotation, wheelRotation + Math.toRadians(45.0) + (15. * Math.PI) / 180.) - baseAngle) / ((15. * Math.PI) / 180.));
            min = centerIndex + (int) Math.floor((Math.max(minRotation, wheelRotation - Math.toRadians(45.0) - (15. * Math.PI) / 180.) - baseAngle) / ((15. * Math.PI) / 180.));
        } else {
            min = centerIndex - (int) Math.ceil((Math.min(maxRotation, wheelRotation + Math.toRadians(45.0) + (15. * Math.PI) / 180.) - baseAngle) / ((15. * Math.PI) / 180.));
            max = centerIndex - (int) Math.floor((Math.max(minRotation, wheelRotation - Math.toRadians(45.0) - (15. * Math.PI) / 180.) - baseAngle) / ((15. * Math.PI) / 180.));
        }

        synchronized (itemViews) {

            WeakReference<View> itemRef;
            View item;

            // Every adapter position is checked on each layout pass, so the cost grows with the
            // item count, not with the window.
            for (int i = 0; i < cnt; i++) {
                item = null;
                itemRef = itemViews.get(i);
                if (itemRef != null)
                    item = itemRef.get();

                if (i >= min && i <= max) {
                    if (item == null) {
                        // The pooled view, or null when the pool is empty, becomes the adapter's
                        // convertView.
                        item = adapter.getView(i, viewRecycler.obtainView(), this);
                        itemViews.put(i, new WeakReference<>(item));
                        LayoutParams params = item.getLayoutParams();
                        // An adapter view without its own params gets an itemDiameter square.
                        if (params == null)
                            params = new LayoutParams(itemDiameter, itemDiameter);
                        addViewInLayout(item, -1, params, true);
                        item.measure(MeasureSpec.EXACTLY | itemDiameter, MeasureSpec.EXACTLY | itemDiameter);
                        Animation pushUpIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
                        pushUpIn.setInterpolator(pushUpInterpolator);
                        // The entrance delay grows with the adapter position, not with the slot in
                        // the window: item 12 waits 1.2 s.
                        pushUpIn.setStartOffset(i * 100);
                        item.startAnimation(pushUpIn);
                        added = true;
                    }
                    layoutItem(item, i);
                } else if (item != null) {
                    // Items leaving the window are detached, pooled for reuse and dropped from the
                    // map.
                    removeViewInLayout(item);
                    viewRecycler.recycleView(item);
                    itemViews.remove(i);
                }
            }
        }

        // Newly attached items get their dim level at once, so they match the selection without
        // animating.
        if (added)
            updateOverlays(false);
    }

    /**
     * Unconstrained, the view asks for room for the outer action ring at the largest wheel. At
     * density 1 that is 280 × 1.22 + 44 ≈ 386 px wide and 280 × 1.22 × 1.075 + 44 ≈ 411 px high.
     * EXACTLY takes the given size, AT_MOST the smaller of the two, and UNSPECIFIED keeps the
     * content size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int cWidth = Math.round(maxWheelRadius * 1.22f + actionSize);
        int cHeight = Math.round(maxWheelRadius * 1.22f * 1.075f + actionSize);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                cWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                cWidth = Math.min(cWidth, widthSize);
                break;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                cHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                cHeight = Math.min(cHeight, heightSize);
                break;
        }

        setMeasuredDimension(cWidth, cHeight);
    }

    /**
     * Fits the wheel so the outer action ring stays inside the view. Slot 0 has the widest reach
     * and bounds the radius horizontally; slot 5 is the highest and bounds it vertically.
     * Right-handed, with no padding and 44 px actions: w = 400 gives (400/1.22 - 22)/|cos 150°| ≈
     * 353, and h = 420 gives (420/1.22/1.075 - 22)/sin 95° ≈ 299. The radius is the smaller, 299,
     * then capped at maxWheelRadius.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        double angle = (leftHanded ? leftPositions.get(0).second : rightPositions.get(0).second);
        double hRadius = w / 1.22f - (actionSize / 2) - hPadding;
        double hFactor = Math.abs(Math.cos(angle));

        angle = (leftHanded ? leftPositions.get(5).second : rightPositions.get(5).second);
        double vRadius = h / 1.22f / 1.075f - (actionSize / 2) - vPadding;
        double vFactor = Math.sin(angle);

        wheelRadius = Math.min((float) (hRadius / hFactor), (float) (vRadius / vFactor));
        wheelRadius = Math.min(wheelRadius, maxWheelRadius);

        layoutActions();
    }

    /**
     * Saves the superclass state and the selected position in one Bundle. Restoring reselects
     * without animation, which needs an adapter already set, then hands the inner state on. A
     * saved INVALID_POSITION is ignored by selectPosition.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("s_sup", super.onSaveInstanceState());
        b.putInt("s_sel", getSelectedItemPosition());
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            selectPosition(b.getInt("s_sel"), false);
            state = b.getParcelable("s_sup");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Item i's rotation from selectPosition, shifted by baseAngle - wheelRotation, gives its
     * screen angle, so the selected item lands on the highlight. With bounds 105° to 165° and
     * wheelRotation 150°, item 1 sits at 150° + 135° - 150° = 135° and item 0 at 150°.
     */
    private void layoutItem(View item, int i) {
        final int left, top;
        double angle;

        if (leftHanded) {
            angle = minRotation + i * ((15. * Math.PI) / 180.);
            angle += baseAngle - wheelRotation;
            left = (int) Math.round(wheelRadius * Math.cos(angle)) - itemDiameter / 2;
        } else {
            angle = maxRotation - i * ((15. * Math.PI) / 180.);
            angle += baseAngle - wheelRotation;
            left = (int) Math.round(getWidth() + wheelRadius * Math.cos(angle)) - itemDiameter / 2;
        }

        top = (int) Math.round(getHeight() - wheelRadius * Math.sin(angle) * 1.075f) - itemDiameter / 2;

        item.layout(left, top, left + itemDiameter, top + itemDiameter);
    }

    /**
     * Places each action button at its slot: wheelRadius × factor from the corner at the slot
     * angle, with the same 1.075 vertical stretch. Right-handed, with radius 280, slot 0 (1.22,
     * 150°) gives an offset of about -295 px in x and 183 px up, before centring the 44 px button.
     * Slots whose view is missing or collected are skipped.
     */
    private void layoutActions() {
        if (actions == null)
            return;

        ArrayList<Pair<Float, Double>> positions;
        if (leftHanded)
            positions = leftPositions;
        else
            positions = rightPositions;

        View action;
        int x, y, index;
        Pair<Float, Double> pos;

        // positions holds ten entries, so getActionsMaxNumber must not exceed ten.
        for (index = 0; index < actions.length && index < VeerPreference.getActionsMaxNumber(); ++index) {
            pos = positions.get(index);

            if (leftHanded)
                x = (int) (wheelRadius * pos.first * Math.cos(pos.second)) - actionSize / 2;
            else
                x = getWidth() + (int) (wheelRadius * pos.first * Math.cos(pos.second)) - actionSize / 2;

            y = getHeight() - (int) (wheelRadius * pos.first * Math.sin(pos.second) * 1.075f) - actionSize / 2;

            WeakReference<View> actionRef = actionViews.get(index);
            if (actionRef == null)
                continue;

            action = actionRef.get();

            if (action == null)
                continue;

            action.layout(x, y, x + actionSize, y + actionSize);
        }
    }

    /**
     * The selected item gets overlay alpha 0 and every other attached item 0.6; only views whose
     * android.R.id.icon is an OverlayImageView take part. Animated changes run for 300 ms and
     * start only when the level differs; otherwise the level is set directly.
     */
    private void updateOverlays(boolean animated) {
        View icon;
        OverlayImageView overlay;
        float currentAlpha;
        float destAlpha;

        for (int index = 0; index < adapter.getCount(); ++index) {
            WeakReference<View> iconRef = itemViews.get(index);
            icon = null;

            if (iconRef != null) icon = iconRef.get();
            if (icon != null) icon = icon.findViewById(android.R.id.icon);

            if (!(icon instanceof OverlayImageView))
                continue;

            overlay = (OverlayImageView) icon;
            currentAlpha = overlay.getOverlayAlpha();
            destAlpha = (index == selectedPosition) ? 0 : 0.6f;

            if (animated) {
                if (currentAlpha != destAlpha) {
                    ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, OverlayImageView.OVERLAY_ALPHA, currentAlpha, destAlpha);
                    overlayAnimator.setDuration(300);
                    overlayAnimator.start();
                }
            } else
                overlay.setOverlayAlpha(destAlpha);
        }
    }

    /**
     * An action is undimmed only when a contact is selected and both checkConditions and
     * checkRules pass for it. The selected item is cast to Contact, so the adapter must hold
     * Contacts here. The loop also stops at ten, the size of the slot tables, and levels already
     * at the target are left untouched.
     */
    private void updateActionOverlays(boolean animated) {
        if (actions == null || selectedPosition == AdapterView.INVALID_POSITION)
            return;

        Contact contact = (adapter.getCount() > 0) ? (Contact) adapter.getItem(selectedPosition) : null;

        View container;
        View icon;
        OverlayImageView overlay;
        float currentAlpha, destAlpha;

        for (int index = 0; index < actions.length && index < rightPositions.size(); ++index) {
            WeakReference<View> actionRef = actionViews.get(index);
            container = null;

            if (actionRef != null) container = actionRef.get();
            if (container == null) continue;

            icon = container.findViewById(android.R.id.icon);
            if (!(icon instanceof OverlayImageView))
                continue;

            overlay = (OverlayImageView) icon;
            currentAlpha = overlay.getOverlayAlpha();
            destAlpha = (contact != null && actions[index].checkConditions(getContext()) && actions[index].checkRules(getContext(), contact)) ?
                    0 : 0.6f;

            if (currentAlpha == destAlpha)
                continue;

            if (animated) {
                ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, OverlayImageView.OVERLAY_ALPHA, currentAlpha, destAlpha);
                overlayAnimator.setDuration(300);
                overlayAnimator.start();
            } else
                overlay.setOverlayAlpha(destAlpha);
        }
    }

    /**
     * Drops the pooled views on detach; attached items stay in itemViews.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        viewRecycler.clear();
    }

    /**
     * On ACTION_UP the wheel snaps before the detector sees the event. The detector's result is
     * returned, and onDown returning true keeps the gesture's later events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                gestureHandler.snapToNearest(event);
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    public double getWheelRotation() {
        return wheelRotation;
    }

    /**
     * Stores a new rotation and detects ticks, the multiples of 15°. A tick is crossed when the
     * move reaches the next mark in its direction. Crossing a mark other than the last one pulsed
     * gives a strong pulse; crossing the same mark in the other direction gives a weak pulse;
     * passing it again the same way gives nothing. Any pulse also flashes the highlight, and a
     * change under 1e-7 is ignored.
     */
    @SuppressLint("NewApi")
    public void setWheelRotation(double value) {
        if (Math.abs(wheelRotation - value) < 1.0e-7)
            return;

        Pair<Integer, Integer> direction = null;
        boolean vibrate = false;
        boolean strongVibrate = false;
        int location = (int) (wheelRotation / ((15. * Math.PI) / 180.));

        // Rising: location is the first mark at or above the current rotation. Moving from 130° to
        // 136° gives mark 9 (135°), which 136° passes; if the last pulse was not at mark 9, the
        // pulse is strong and lastDirection becomes (2, 9).
        if (wheelRotation <= value) {
            // next multiple of 15 degrees at or above the current rotation
            if ((wheelRotation / ((15. * Math.PI) / 180.)) - Math.floor(wheelRotation / ((15. * Math.PI) / 180.)) < 1.0e-7)
                location = (int) (wheelRotation / ((15. * Math.PI) / 180.));
            else
                location = ((int) (wheelRotation / ((15. * Math.PI) / 180.))) + 1;
            if (value - (location * ((15. * Math.PI) / 180.)) >= -1.0e-7) {
                if (!lastDirection.second.equals(location)) {
                    Log.d("TAG_405", "Direction CCW on location " + location);
                    direction = new Pair<>(Integer.valueOf(2), location);
                    vibrate = true;
                    strongVibrate = true;
                } else if (!lastDirection.first.equals(2)) {
                    Log.d("TAG_405", "Direction change (now CCW) on location " + location);
                    direction = new Pair<>(Integer.valueOf(2), location);
                    vibrate = true;
                } else
                    direction = new Pair<>(Integer.valueOf(2), location);
            } else
                direction = new Pair<>(Integer.valueOf(2), location);
        } else {
            // Falling: location is the current rotation divided by 15°, truncated toward zero.
            // Moving from 136° to 134° gives mark 9, which 134° reaches. After a rising pulse at
            // mark 9 this is the same mark in a new direction, so a weak pulse fires.
            location = (int) (wheelRotation / ((15. * Math.PI) / 180.));
            if (value - (location * ((15. * Math.PI) / 180.)) <= 1.0e-7) {
                if (!lastDirection.second.equals(location)) {
                    Log.d("TAG_405", "Direction CW  On location " + location);
                    direction = new Pair<>(Integer.valueOf(1), location);
                    vibrate = true;
                    strongVibrate = true;
                } else if (!lastDirection.first.equals(1)) {
                    Log.d("TAG_405", "Direction change (now CW) on location " + location);
                    direction = new Pair<>(Integer.valueOf(1), location);
                    vibrate = true;
                } else
                    direction = new Pair<>(Integer.valueOf(1), location);
            } else
                direction = new Pair<>(Integer.valueOf(1), location);
        }

        if (vibrate || strongVibrate) {
            // lastDirection changes only when a pulse fires. It starts at (-1, -1), so the first
            // tick is strong; direction 2 marks a rising rotation and 1 a falling one.
            lastDirection = direction;

            // Pulses also need the vibration preference; the highlight flash does not.
            if (vibrator != null && VeerPreference.isVibrateEnabled()) {
                if (strongVibrate)
                    vibrator.vibrate(strongPulse, -1);
                else if (vibrate)
                    vibrator.vibrate(weakPulse, -1);
            }

            spring.setEndValue(1.0);
        }

        // Stored after the tick check, which compares against the previous value.
        wheelRotation = value;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            if (isInLayout())
                return;

        requestLayout();
    }

    public float getWheelRadius() {
        return wheelRadius;
    }

    public OnActionListener getOnActionListener() {
        return actionListener;
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Boxes the rotation as a Double for ObjectAnimator; animateWheelRotation drives it with
     * Double start and end values.
     */
    public final static Property<RotaryView, Double> wheelRotationProperty = new Property<RotaryView, Double>(Double.class, "wheelRotation") {

        @Override
        public Double get(RotaryView object) {
            return object.getWheelRotation();
        }

        @Override
        public void set(RotaryView object, Double value) {
            object.setWheelRotation(value);
        }
    };

    /**
     * Turns touch into wheel rotation. Angles are taken around the wheel's corner, a drag adds the
     * change in finger angle, and release either selects a tapped item or snaps to a whole
     * position.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private double startAngle;
        private double lastAngle;
        private float flingVelocityY;
        private float flingVelocityX;
        private Rect hitRect = new Rect();
        private boolean scrolled;

        /**
         * Gives the finger angle in the layout's convention: y measured up from the bottom, x from
         * the corner, negative to the left for the right-handed corner. A touch inside the view
         * thus gives 0° to 90° left-handed and 90° to 180° right-handed.
         */
        private double angleOf(MotionEvent e) {
            double angle = 0;

            if (leftHanded)
                angle = Math.atan2(getHeight() - e.getY(), e.getX());
            else
                angle = Math.atan2(getHeight() - e.getY(), -(getWidth() - e.getX()));

            return angle;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture counts as a tap until onScroll runs. Cancelling a running snap
            // animation hands the wheel back to the finger.
            scrolled = false;

            startAngle = angleOf(e);
            lastAngle = startAngle;

            if (rotationAnimator != null && rotationAnimator.isRunning())
                rotationAnimator.cancel();

            return true;
        }

        @SuppressWarnings("SuspiciousMethodCalls")
        public void snapToNearest(MotionEvent e) {
            if (!scrolled) {
                synchronized (itemViews) {
                    View targetView;
                    WeakReference<View> itemRef;
                    for (int i = 0; i < itemViews.size(); ++i) {
                        int targetIndex = itemViews.keyAt(i);
                        itemRef = itemViews.get(targetIndex);
                        targetView = null;
                        if (itemRef != null) targetView = itemRef.get();
                        if (targetView == null) continue;
                        targetView.getHitRect(hitRect);
                        if (hitRect.contains((int) e.getX(), (int) e.getY())) {
                            selectPosition(targetIndex, true);
                            performItemClick(targetView, targetIndex, targetIndex);
                            break;
                        }
                    }
                }
                return;
            }

            // Without an adapter there is nothing to snap to.
            if (adapter == null)
                return;

            double endAngle = angleOf(e);

            double angle = lastAngle - endAngle;

            double target;

            // Fractional position at the current rotation. Right-handed, with maxRotation 165° and
            // wheelRotation 146°, it is (165 - 146)/15 ≈ 1.27.
            if (leftHanded)
                target = (wheelRotation - minRotation) / ((15. * Math.PI) / 180.);
            else
                target = (maxRotation - wheelRotation) / ((15. * Math.PI) / 180.);

            int index;

            // The movement between the final scroll and the release picks the rounding. With none,
            // the value rounds to nearest (1). Otherwise the snap continues in the direction of
            // motion: right-handed, 1 if the rotation was rising and 2 if falling.
            if (angle == 0)
                index = (int) Math.round(target);
            else if (leftHanded)
                index = (int) ((angle >= 0) ? Math.ceil(target) : Math.floor(target));
            else
                index = (int) ((angle >= 0) ? Math.floor(target) : Math.ceil(target));

            // Clamped to the adapter's range, so an overshoot lands on the first or last item.
            if (index < 0)
                index = 0;
            else if (index >= adapter.getCount())
                index = adapter.getCount() - 1;

            selectPosition(index, true);

            // Reports the total angle swept from touch-down to release, in whole degrees.
            Analytics.sendEvent(getContext(), "widget_stats", "rotation_distance", null, Math.round(Math.toDegrees(Math.abs(endAngle - startAngle))));
        }

        /**
         * Moves the wheel by the opposite of the finger's angular change, clamped to the rotation
         * bounds, so items follow the finger.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrolled = true;

            double currentAngle = angleOf(e2);
            double angle = lastAngle - currentAngle;
            lastAngle = currentAngle;

            if (angle >= 0)
                setWheelRotation(Math.min(maxRotation, wheelRotation + angle));
            else
                setWheelRotation(Math.max(minRotation, wheelRotation + angle));
            return true;
        }

        /**
         * Returning true consumes the fling; the wheel settles through snapToNearest on ACTION_UP
         * instead.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flingVelocityX = velocityX;
            flingVelocityY = velocityY;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }

    /**
     * On any data change, and when the side changes, every attached item is pooled and the wheel
     * geometry is rebuilt from the count. baseAngle, centerIndex, minRotation and maxRotation are
     * assigned only here.
     */
    private class AdapterDataObserver extends DataSetObserver {
        /**
         * Even counts put centerIndex at cnt/2, with one more step on one side. Right-handed, four
         * items with base 135° give centerIndex 2 and bounds 120° to 165°, placing positions 0 to
         * 3 at 165°, 150°, 135° and 120°. Odd counts are symmetric. An empty adapter gives
         * centerIndex 0 with the bounds one step apart in reverse order, and the selection step
         * then does nothing.
         */
        @Override
        public void onChanged() {
            synchronized (itemViews) {
                for (int i = 0; i < itemViews.size(); ++i) {
                    int targetIndex = itemViews.keyAt(i);
                    View child = itemViews.get(targetIndex).get();
                    removeViewInLayout(child);
                    viewRecycler.recycleView(child);
                }
                itemViews.clear();
            }

            int cnt = adapter.getCount();

            baseAngle = leftHanded ? rightAngle : leftAngle;
            // Set directly rather than through setWheelRotation, so no tick fires. The animated
            // selectPosition below turns the wheel from the base to the kept or central position.
            wheelRotation = baseAngle;

            if ((cnt & 1) == 0) {
                centerIndex = cnt / 2;

                if (leftHanded) {
                    maxRotation = baseAngle + ((centerIndex - 1) * ((15. * Math.PI) / 180.));
                    minRotation = baseAngle - ((centerIndex) * ((15. * Math.PI) / 180.));
                } else {
                    maxRotation = baseAngle + ((centerIndex) * ((15. * Math.PI) / 180.));
                    minRotation = baseAngle - ((centerIndex - 1) * ((15. * Math.PI) / 180.));
                }
            } else {
                centerIndex = (cnt - 1) / 2;
                maxRotation = baseAngle + (centerIndex * ((15. * Math.PI) / 180.));
                minRotation = baseAngle - (centerIndex * ((15. * Math.PI) / 180.));
            }

            if (selectedPosition >= 0 && selectedPosition < cnt)
                selectPosition(selectedPosition, true);
            else
                selectPosition(centerIndex, true);

            requestLayout();
        }
    }

    /**
     * LIFO pool with no size limit. It can also serve as a Pools.Pool, where acquire and release
     * map to obtainView and recycleView.
     */
    private static class ViewRecycler implements Pools.Pool {
        final Stack<View> views = new Stack<>();

        @Override
        public Object acquire() {
            return obtainView();
        }

        @Override
        public boolean release(Object o) {
            return recycleView((View) o);
        }

        public View obtainView() {
            if (!views.isEmpty())
                return views.pop();

            return null;
        }

        public boolean recycleView(View v) {
            views.push(v);
            return true;
        }

        public void clear() {
            views.clear();
        }
    }

    /**
     * Receives the selected contact, the tapped action and the button's centre in RotaryView
     * coordinates.
     */
    public interface OnActionListener {
        void onItemAction(Contact contact, ShareAction action, PointF start);
    }
}
