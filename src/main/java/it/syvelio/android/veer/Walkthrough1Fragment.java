/*
 * Runs the walkthrough page where a handle is dragged toward a rotary display panel. A loader
 * fills the panel with contacts from the configured actions, adding two demo contacts when fewer
 * than two load, and restarts when the contact or action preferences change. Selecting a contact
 * animates the panel's gradient toward it. The single step, PanelAnimationHandler, plays a hint
 * with springs driven by delayed messages. Starting a drag skips the hint, a reported position
 * reveals the panel and advances, and a release schedules the step again. Views are looked up in
 * onViewCreated, and the gesture listener is built later in bindViews from the panel's on-screen
 * bounds.
 */
package it.syvelio.android.veer;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.syvelio.android.veer.animation.SpringListener;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.util.GradientColorAnimator;
import it.syvelio.android.veer.util.ImageUtils;
import it.syvelio.android.veer.widget.HandleDragListener;
import it.syvelio.android.veer.widget.RotaryView;
import it.syvelio.android.veer.widget.adapter.ThumbAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimerTask;

/**
 * Registers as a configuration listener from onCreate until onDestroy, so preference changes can
 * reach it before any view exists.
 */
public class Walkthrough1Fragment extends WalkthroughFragment implements HandleDragListener.HandleListener, LoaderManager.LoaderCallbacks<List<Contact>>, AdapterView.OnItemSelectedListener, VeerPreference.ConfigurationListener {
    private RotaryView displayPanel;
    private View walkthroughHandle;
    private View handleTouchArea;

    private ThumbAdapter panelAdapter;

    private View touchIndicator;
    private View touchDirection;

    private ArgbEvaluator argbEvaluator;
    private GradientColorAnimator gradientHelper;

    private HandleDragListener gestureListener;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the loader starts, so onLoadFinished always has an adapter to fill, even
        // before the view is created.
        panelAdapter = new ThumbAdapter();

        // The same id is passed to restartLoader in onPreferenceChanged, so that a restart
        // replaces this loader.
        getLoaderManager().initLoader(22244, null, this);

        VeerPreference.addConfigurationListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        VeerPreference.removeConfigurationListener(this);
    }

    @Override
    protected WalkthroughStep createStep(int id) {
        // Only id 0 gives a step, matching stepCount of 1; the handler reads touchIndicator and
        // touchDirection, so this must run after onViewCreated has set them.
        switch (id) {
            case 0:
                return new PanelAnimationHandler(touchIndicator, touchDirection);
        }

        return null;
    }

    @Override
    protected int stepCount() {
        return 1;
    }

    @Override
    public String getLogTag() {
        return "TAG_207";
    }

    @Override
    protected int titleRes() {
        return R.string.label_walkthrough_panel1_end_title;
    }

    @Override
    protected int descriptionRes() {
        return R.string.label_walkthrough_panel1_end_description;
    }

    @Override
    protected int endDelayMs() {
        return 1000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkthrough_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        walkthroughHandle = view.findViewById(R.id.veerHandle);
        handleTouchArea = view.findViewById(R.id.veerHandleTouchArea);

        displayPanel = (RotaryView) view.findViewById(R.id.displayPanelImageView);

        displayPanel.setAdapter(panelAdapter);

        // set the actions on the panel
        String[] actionNames = ShareAction.getNames();
        // Builds one ShareAction per name, in the order getNames returns them.
        ShareAction[] actions = new ShareAction[actionNames.length];

        for (int i = 0; i < actions.length; ++i) {
            actions[i] = ShareAction.forName(getContext(), actionNames[i]);
        }

        displayPanel.setActions(actions);

        // set a custom listener on the panel
        displayPanel.setCustomOnItemSelectedListener(this);

        // change the display color based on the selected item
        Drawable background = displayPanel.getBackground();

        // gradientHelper is only created when the panel background is a GradientDrawable.
        if (background instanceof GradientDrawable) {
            gradientHelper = new GradientColorAnimator((GradientDrawable) background);
        }

        touchIndicator = view.findViewById(R.id.touchIndicator);

        // Both hint views start invisible; the step's alpha springs fade them in and out.
        touchIndicator.setAlpha(0f);

        touchDirection = view.findViewById(R.id.touchDirection);

        touchDirection.setAlpha(0f);
    }

    @Override
    protected void bindViews(View view) {
        ImageView displayFrameImage = (ImageView) view.findViewById(R.id.displayFrameImageView);

        ImageUtils.setSampledResource(getResources(), displayFrameImage, R.drawable.display_frame);

        ImageView displayContentImage = (ImageView) view.findViewById(R.id.displayContentImageView);

        ImageUtils.setSampledResource(getResources(), displayContentImage, R.drawable.display_content);

        int[] loc = new int[2];

        // Screen coordinates plus the current size; e.g. a panel at (40, 300) sized 400×200 gives
        // Rect(40, 300, 440, 500), so the panel has to be laid out by now.
        displayPanel.getLocationOnScreen(loc);

        Rect panelRect = new Rect(loc[0], loc[1], loc[0] + displayPanel.getWidth(),
                loc[1] + displayPanel.getHeight());

        gestureListener = new HandleDragListener(getContext(), this, true, true, panelRect);

        gestureDetector = new GestureDetector(getContext(), gestureListener);

        gestureDetector.setIsLongpressEnabled(false);

        // Touches on the handle area reach gestureListener, which received the panel bounds, and
        // getGestureDetector hands out a detector built on the same listener.
        handleTouchArea.setOnTouchListener(gestureListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Object item = adapterView.getItemAtPosition(position);

        // Items that are not Contacts leave the color as it is.
        if (item instanceof Contact) {
            // The evaluator is created once and reused for every color animation.
            if (argbEvaluator == null) {
                argbEvaluator = new ArgbEvaluator();
            }

            gradientHelper.animateColor(getResources(), (Contact) item, argbEvaluator);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // do nothing
    }

    @Override
    public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
        // ignored
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // isAdded is checked first because getString and getLoaderManager need an attached
        // fragment, and only the two list keys trigger a restart.
        if (isAdded() && (getString(R.string.preference_key_contactsv2list).
                equals(key) || getString(R.string.preference_key_actionamelist).equals(key))) {
            getLoaderManager().restartLoader(22244, null, this);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // The actions are read when the loader is created, so a restart picks up the current
        // preference.
        return new ActionLoader(getContext(), VeerPreference.getActions());
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        // add demo contacts if there are less than 2 items
        if (data.size() < 2) {
            // The demo contacts are appended to the loaded list itself, which must therefore be
            // mutable; e.g. one loaded contact becomes three items.
            final Contact orb1 = new Contact("fake1", "First Demo Contact", null, new SphereStyle());
            final Contact orb2 = new Contact("fake2", "Second Demo Contact", null, new SphereStyle());

            data.add(orb1);
            data.add(orb2);

            panelAdapter.setItems(data);
        }

        // update the panel
        panelAdapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
        // do nothing
    }

    @Override
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public void onTopChanged(float y) {
        // do nothing
    }

    @Override
    public void onLeftChanged(float x) {
        // clamp the margin at zero
        setHandleLeftMargin((int) Math.max(x, 0));
    }

    @Override
    public void onDragStarted() {
        // Starting a drag skips the hint step that is playing.
        skipCurrentStep();
    }

    @Override
    public void onPositionChanged(float x, float y) {
        // hide the walkthrough handle
        ObjectAnimator animator = ObjectAnimator.ofFloat(walkthroughHandle, "alpha", 0f);

        // The real handle fades out over 300 ms.
        animator.setDuration(300);

        animator.start();

        int[] loc = new int[2];

        displayPanel.getLocationOnScreen(loc);

        // The touch point is made local to the panel, and the reveal grows from radius 0 to half
        // the diagonal; e.g. a 400×200 panel gives sqrt(200² + 100²) ≈ 223 px.
        VeerPanelActivity.revealView(displayPanel,
                (int) x - loc[0],
                (int) y - loc[1],
                0,
                (int) Math.sqrt(Math.pow(displayPanel.getWidth() / 2, 2) +
                        Math.pow(displayPanel.getHeight() / 2, 2)));

        // skip to the next step
        advanceStep();
    }

    @Override
    public void onReleased() {
        // A release schedules a step again with no delay.
        scheduleStep(0L, false);
    }

    private void setHandleLeftMargin(int x) {
        // Assumes the handle sits in a FrameLayout; only the left margin changes and the top,
        // right and bottom margins are kept.
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) walkthroughHandle.getLayoutParams();

        layoutParams.setMargins(x, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

        walkthroughHandle.setLayoutParams(layoutParams);
    }

    /**
     * Plays a hint in which the direction view fades in, then the indicator fades in, shrinks,
     * moves left, grows back and fades out. In this class the handle view is the touch indicator,
     * not the walkthrough handle.
     */
    private static class PanelAnimationHandler extends WalkthroughStep {
        /**
         * Weak references keep the handler from holding the views; each spring update does nothing
         * once its view is gone.
         */
        private final WeakReference<View> handleView;
        private final WeakReference<View> touchView;

        /**
         * One spring system per handler, with each spring driving a single view property.
         */
        private final com.facebook.rebound.SpringSystem springSystem = com.facebook.rebound.SpringSystem.create();
        private final com.facebook.rebound.Spring alphaSpring = springSystem.createSpring();
        private final com.facebook.rebound.Spring scaleSpring = springSystem.createSpring();
        private final com.facebook.rebound.Spring orbitSpring = springSystem.createSpring();
        private final com.facebook.rebound.Spring contentAlphaSpring = springSystem.createSpring();

        public PanelAnimationHandler(View handleView, View touchView) {
            this.handleView = new WeakReference<>(handleView);
            this.touchView = new WeakReference<>(touchView);

            setupAnimations(handleView.getContext());
        }

        private void setupAnimations(final Context context) {
            // Tension 60 and friction 15, the same settings as the direction view's fade.
            alphaSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(60.0, 15.0));
            alphaSpring.addListener(new SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View handle = handleView.get();

                    if (handle != null) {
                        handle.setAlpha((float) spring.getCurrentValue());
                    }
                }

                @Override
                public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                    final View handle = handleView.get();

                    // When the fade-out settles at 0, the orbit's translation is cleared, so the
                    // indicator returns to its start position while invisible.
                    if (spring.currentValueIsApproximately(0.0) & handle != null) {
                        handle.setTranslationX(0f);
                    }
                }
            });

            // Starts at rest at full size, so the first press animates from 1 down to 0.8.
            scaleSpring.setCurrentValue(1.0, true);
            scaleSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(100.0, 15.0));
            scaleSpring.addListener(new SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View handle = handleView.get();

                    if (handle != null) {
                        handle.setScaleX((float) spring.getCurrentValue());
                        handle.setScaleY((float) spring.getCurrentValue());
                    }
                }
            });

            orbitSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(80.0, 20.0));
            orbitSpring.addListener(new SpringListener() {
                // The offset is -85dp in pixels, e.g. -170 px at density 2.0. If spring.getCurrentValue() is
                // 0.5, the translation is -85 px.
                private float offsetX = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        85f, context.getResources().getDisplayMetrics());

                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View handle = handleView.get();

                    if (handle != null) {
                        // A spring value of 0 means no shift, and 1 means the full 85dp to the
                        // left.
                        handle.setTranslationX((float) (spring.getCurrentValue() * offsetX));
                    }
                }
            });

            contentAlphaSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(60.0, 15.0));
            contentAlphaSpring.addListener(new SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View direction = touchView.get();

                    if (direction != null) {
                        direction.setAlpha((float) spring.getCurrentValue());
                    }
                }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Each code sets one spring target: 10 and 11 show and hide the indicator, 20 and
                // 21 shrink it to 0.8 and restore it, 30 runs the orbit, 40 and 41 show and hide
                // the direction view, and 99 destroys all four springs.
                switch (msg.what) {
                    case 10:
                        alphaSpring.setEndValue(1.0);

                        break;
                    case 20:
                        scaleSpring.setEndValue(0.8);

                        break;
                    case 21:
                        scaleSpring.setEndValue(1.0);

                        break;
                    case 30:
                        // The jump to 0 without animation makes each run start from no
                        // translation, even when a previous run ended at 1.
                        orbitSpring.setCurrentValue(0.0, true);
                        orbitSpring.setEndValue(1.0);

                        break;
                    case 40:
                        contentAlphaSpring.setEndValue(1.0);

                        break;
                    case 41:
                        contentAlphaSpring.setEndValue(0.0);

                        break;
                    case 11:
                        alphaSpring.setEndValue(0.0);

                        break;
                    case 99:
                        alphaSpring.destroy();
                        scaleSpring.destroy();
                        orbitSpring.destroy();
                        contentAlphaSpring.destroy();
                        break;
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from a spring is logged instead of escaping the
                // message handler.
                Log.e("TAG_207", e.getMessage());
            }
        }

        @Override
        public TimerTask createTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // Timeline after the task runs: direction view in at 0 ms, indicator in at
                    // 800, direction out at 1700, shrink at 1800, orbit at 1900, grow back at
                    // 2600, and indicator out at 3100.
                    sendEmptyMessage(40);
                    sendEmptyMessageDelayed(10, 800L);
                    sendEmptyMessageDelayed(20, 1800L);
                    sendEmptyMessageDelayed(30, 1900L);
                    sendEmptyMessageDelayed(41, 1700L);
                    sendEmptyMessageDelayed(21, 2600L);
                    sendEmptyMessageDelayed(11, 3100L);
                }
            };
        }

        @Override
        public int[] skipMessages() {
            // 11 and 41 are the two fade-outs, hiding the indicator and the direction view.
            return new int[]{11, 41};
        }

        @Override
        public Integer stopMessage() {
            // 99 calls destroy() on all four springs.
            return 99;
        }

        @Override
        public long durationMs() {
            // The last message fires at 3100 ms, inside this 5000 ms duration.
            return 5000L;
        }

        @Override
        public int titleRes() {
            return R.string.label_walkthrough_panel1_step1_title;
        }

        @Override
        public int descriptionRes() {
            return R.string.label_walkthrough_panel1_step1_description;
        }

        @Override
        public int endDelayMs() {
            return 0;
        }
    }
}
