/*
 * Second walkthrough panel, which teaches the rotary contact wheel in two steps: first a touch
 * indicator orbits along the wheel to show the rotate gesture, then a tap pulse shows the share
 * action. A loader with id 8883 fills the wheel's ThumbAdapter with contacts, and preference
 * changes to the contact or action lists restart it. Wheel callbacks drive progress. Selecting the
 * item at position 0 during step 0 advances to step 1, and an "Sms" action during step 1 finishes
 * the panel. Touching the wheel in step 0 only skips the running demo loop.
 */
package it.syvelio.android.veer;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import it.syvelio.android.veer.animation.SpringListener;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.util.GradientColorAnimator;
import it.syvelio.android.veer.util.ImageUtils;
import it.syvelio.android.veer.widget.RotaryView;
import it.syvelio.android.veer.widget.adapter.ThumbAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimerTask;

public class WalkthroughPanel2Fragment extends WalkthroughFragment implements LoaderManager.LoaderCallbacks<List<Contact>>, AdapterView.OnItemSelectedListener, VeerPreference.ConfigurationListener, RotaryView.OnActionListener {
    private View touchIndicator;
    private View touchDirection;
    private View touchIndicator2;
    private RotaryView rotaryView;
    private ImageView contentImageView;
    private ThumbAdapter adapter;
    private GradientColorAnimator gradientHelper;
    private ArgbEvaluator colorEvaluator;

    /**
     * Index 0 gives the orbit demo and index 1 the tap pulse. Any other index returns null, and
     * scheduleStep then does nothing. The views passed in are already set, because onViewCreated
     * runs before the layout callback that calls this.
     */
    @Override protected WalkthroughStep createStep(int step) {
        switch (step) {
            case 0:
                return new Step1Animation(touchIndicator, touchDirection, rotaryView);
            case 1:
                return new Step2Animation(touchIndicator2);
            default:
                return null;
        }
    }

    @Override protected int stepCount() {
        // With 2 steps, advanceStep moving from index 1 to 2 hands over to the activity's end tip.
        return 2;
    }

    @Override
    public String getLogTag() {
        return "TAG_208";
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists before onViewCreated attaches it to the wheel, and before the loader
        // first delivers.
        adapter = new ThumbAdapter();
        getLoaderManager().initLoader(8883, null, this);
        // Registration is undone in onDestroy, so the listener stays registered for the fragment's
        // whole lifetime.
        VeerPreference.addConfigurationListener(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        VeerPreference.removeConfigurationListener(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkthrough_2, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rotaryView = (RotaryView) view.findViewById(R.id.displayPanelImageView);
        rotaryView.setAdapter(adapter);
        // Builds one ShareAction for each name, kept in the order getNames() returns them.
        String[] actionNames = ShareAction.getNames();
        ShareAction[] actions = new ShareAction[actionNames.length];
        for (int index = 0; index < actions.length; index++) {
            actions[index] = ShareAction.forName(getContext(), actionNames[index]);
        }
        rotaryView.setActions(actions);
        rotaryView.setCustomOnItemSelectedListener(this);
        rotaryView.setOnActionListener(this);
        // gradientHelper is only set when the wheel background is a GradientDrawable.
        Drawable backgroundDrawable = rotaryView.getBackground();
        if (backgroundDrawable instanceof GradientDrawable) {
            gradientHelper = new GradientColorAnimator((GradientDrawable) backgroundDrawable);
        }

        // A finger going down during step 0 cancels the looping demo and fades the indicators out.
        // Returning false leaves the event to the wheel, so dragging still works.
        rotaryView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (stepIndex == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    skipCurrentStep();
                }

                return false;
            }
        });

        touchIndicator = view.findViewById(R.id.touchIndicator);
        // Indicators start invisible, and the alpha springs fade them in when each step runs.
        touchIndicator.setAlpha(0f);

        touchDirection = view.findViewById(R.id.touchDirection);
        touchDirection.setAlpha(0f);

        touchIndicator2 = view.findViewById(R.id.touchIndicator2);
        touchIndicator2.setAlpha(0f);
    }

    /**
     * Runs in the first layout callback. contentImageView is kept because onItemAction later swaps
     * its picture.
     */
    @Override protected void bindViews(View view) {
        ImageView frameImageView = (ImageView) view.findViewById(R.id.displayFrameImageView);
        ImageUtils.setSampledResource(getResources(), frameImageView, R.drawable.display_frame);
        contentImageView = (ImageView) view.findViewById(R.id.displayContentImageView);
        ImageUtils.setSampledResource(getResources(), contentImageView, R.drawable.display_content);
    }

    /**
     * This end title, its description and the 2000 ms delay are passed to showStep once both steps
     * are done.
     */
    @Override protected int descriptionRes() {
        return R.string.label_walkthrough_panel2_end_description;
    }

    @Override protected int titleRes() {
        return R.string.label_walkthrough_panel2_end_title;
    }

    @Override protected int endDelayMs() {
        return 2000;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 completes step 0. Any other position calls scheduleStep(0, false), which
        // restarts the demo only after a touch has cancelled its timer; it gives no delay and does
        // not show the tip again. Both branches act only in step 0.
        if (stepIndex == 0) {
            if (position == 0) {
                advanceStep();
            } else {
                scheduleStep(0, false);
            }
        }
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Contact) {
            // The evaluator is created on first use and reused for every later colour animation.
            if (colorEvaluator == null) {
                colorEvaluator = new ArgbEvaluator();
            }
            gradientHelper.animateColor(getResources(), (Contact) item, colorEvaluator);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemAction(Contact contact, ShareAction shareAction, PointF point) {
        // Only the "Sms" action during step 1 counts. The demo pulse is skipped, the display shows
        // the messenger picture, the wheel fades out over 500 ms, and advanceStep moves the index
        // to 2, which shows the end tip.
        if ("Sms".equals(shareAction.getName()) && stepIndex == 1) {
            skipCurrentStep();
            ImageUtils.setSampledResource(getResources(), contentImageView, R.drawable.display_messenger);

            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(rotaryView, "alpha", 1, 0);
            fadeAnimator.setDuration(500);
            fadeAnimator.start();

            advanceStep();
        }
    }

    @Override public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {

    }

    @Override public void onPreferenceChanged(SharedPreferences preferences, String key) {
        // getString and getLoaderManager need an attached fragment, so callbacks arriving while it
        // is detached are ignored.
        if (!isAdded()) {
            return;
        }

        if (!(getString(R.string.preference_key_contactsv2list).equals(key) ||
                getString(R.string.preference_key_actionamelist).equals(key))) {
            return;
        }
        // Restarting with the same id 8883 replaces the loader, so onCreateLoader reads the
        // current VeerPreference.getActions() again.
        getLoaderManager().restartLoader(8883, null, this);
    }

    @Override public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new ActionLoader(getContext(), VeerPreference.getActions());
    }

    @Override public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> contacts) {
        // make sure we have at least two elements
        if (contacts.size() < 2) {
            // These two demo contacts are appended to the loaded list itself: an empty result
            // becomes 2 items and a single contact becomes 3.
            contacts.add(new Contact("fake1", "First Demo Contact", null, new SphereStyle()));
            contacts.add(new Contact("fake2", "Second Demo Contact", null, new SphereStyle()));
            adapter.setItems(contacts);
        }
        adapter.setItems(contacts);

        FragmentActivity activity = getActivity();
        // The first contact's display name goes to the activity as format arguments for its texts.
        if (adapter.getCount() > 0 && activity != null) {
            Contact addedContact = (Contact) adapter.getItem(0);
            ((WalkthroughActivity) activity).setFormatArgs(addedContact.displayName);
        }
    }

    @Override public void onLoaderReset(Loader<List<Contact>> loader) {

    }

    /**
     * Orbit demo for step 0, made of four Rebound springs. The springs drive the touch indicator's
     * fade, press scale and arc movement, and the direction hint's fade. The views are held
     * weakly, and every listener skips its update once a view is gone.
     */
    private static class Step1Animation extends WalkthroughStep {
        private final com.facebook.rebound.SpringSystem springSystem;
        private final com.facebook.rebound.Spring alphaSpring;
        private final com.facebook.rebound.Spring scaleSpring;
        private final com.facebook.rebound.Spring orbitSpring;
        private final com.facebook.rebound.Spring contentAlphaSpring;
        private final WeakReference<View> indicatorRef;
        private final WeakReference<View> directionRef;

        Step1Animation(View touchIndicator, View touchDirection, RotaryView rotaryView) {
            springSystem = com.facebook.rebound.SpringSystem.create();
            alphaSpring = springSystem.createSpring();
            scaleSpring = springSystem.createSpring();
            orbitSpring = springSystem.createSpring();
            contentAlphaSpring = springSystem.createSpring();
            indicatorRef = new WeakReference<>(touchIndicator);
            directionRef = new WeakReference<>(touchDirection);

            // The wheel's radius, width and height are read once here, so they are valid only
            // after layout; that is why steps are created in the layout callback.
            setupSprings(rotaryView.getWheelRadius(), rotaryView.getWidth(), rotaryView.getHeight());
        }

        private void setupSprings(final float wheelRadius, final int width, final int height) {
            // Rebound's SpringConfig takes tension and friction; the scale spring below uses
            // higher tension, so the press reacts faster than the fade.
            alphaSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(60, 15));
            alphaSpring.addListener(new SpringListener() {
                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = indicatorRef.get();
                    if (view != null) {
                        view.setAlpha((float) spring.getCurrentValue());
                    }
                }

                @Override public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                    // After a fade-out the indicator jumps back to its layout position, so the
                    // next loop's orbit starts from there.
                    if (spring.currentValueIsApproximately(0.0)) {
                        final View view = indicatorRef.get();
                        if (view != null) {
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                        }
                    }
                }
            });

            // Setting the value at rest means the scale starts at 1 without animating from 0.
            scaleSpring.setCurrentValue(1, true);
            scaleSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(100, 15));
            scaleSpring.addListener(new SpringListener() {
                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = indicatorRef.get();
                    if (view != null) {
                        view.setScaleX((float) spring.getCurrentValue());
                        view.setScaleY((float) spring.getCurrentValue());
                    }
                }
            });

            // moves the indicator along an arc of the wheel
            orbitSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(80, 20));
            orbitSpring.addListener(new SpringListener() {
                // These fields are declared before startOffset, so they are already set when its
                // initializer calls positionFor.
                private float radius = wheelRadius;
                // centerX and centerY take the width and height passed in as width and height.
                private int centerX = width;
                private int centerY = height;
                private double startAngle = Math.toRadians(160.7);
                private double endAngle = Math.toRadians(135);
                // Position at the start angle, computed once; translations are relative to it, so
                // progress 0 leaves the indicator where the layout put it.
                private int[] startOffset = positionFor(startAngle);

                // Point on the arc, with y subtracted because screen y grows downward, shifted by
                // half the view size so the view is centred on the point. Example: radius 100,
                // centre (200, 300), 20x20 view, 135° gives x = round(200 - 70.71) - 10 = 119 and
                // y = round(300 - 76.01) - 10 = 214.
                private int[] positionFor(double angle) {
                    final View view = indicatorRef.get();
                    if (view != null) {
                        return new int[]{
                                ((int) Math.round(centerX + (radius * Math.cos(angle)))) - (view.getWidth() / 2),
                                ((int) Math.round(centerY - (radius * Math.sin(angle) * 1.075f))) - (view.getHeight() / 2)
                        };
                    } else {
                        // Once the view is gone there is nothing to place, so the origin is
                        // returned.
                        return new int[]{0, 0};
                    }
                }

                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = indicatorRef.get();
                    if (view != null) {
                        double progress = spring.getCurrentValue();
                        // Linear blend of the two angles by the spring value getCurrentValue(): 0 gives 160.7°,
                        // 1 gives 135°, 0.5 gives 147.85°.
                        int[] offsets = positionFor(startAngle * (1 - progress) + endAngle * progress);
                        view.setTranslationX(offsets[0] - startOffset[0]);
                        view.setTranslationY(offsets[1] - startOffset[1]);
                    }
                }
            });

            contentAlphaSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(60, 15));
            contentAlphaSpring.addListener(new SpringListener() {
                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = directionRef.get();
                    if (view != null) {
                        view.setAlpha((float) spring.getCurrentValue());
                    }
                }
            });
        }

        @Override public void handleMessage(Message msg) {
            try {
                // Message codes pair up as on/off: 10/11 fade the indicator, 20/21 press to 0.9
                // and release, 40/41 fade the direction hint. 30 snaps the orbit back to 0 and
                // runs it to 1. 99 tears everything down, and any other code is ignored.
                switch (msg.what) {
                    case 10:
                        alphaSpring.setEndValue(1);
                        break;
                    case 11:
                        alphaSpring.setEndValue(0);
                        break;
                    case 20:
                        scaleSpring.setEndValue(0.9);
                        break;
                    case 21:
                        scaleSpring.setEndValue(1);
                        break;
                    case 30:
                        orbitSpring.setCurrentValue(0, true);
                        orbitSpring.setEndValue(1);
                        break;
                    case 40:
                        contentAlphaSpring.setEndValue(1);
                        break;
                    case 41:
                        contentAlphaSpring.setEndValue(0);
                        break;
                    case 99:
                        // After this the springs are destroyed, which is why 99 is sent only after
                        // the queue has been cleared.
                        alphaSpring.destroy();
                        scaleSpring.destroy();
                        orbitSpring.destroy();
                        contentAlphaSpring.destroy();

                        View indicatorView = indicatorRef.get();
                        if (indicatorView != null) {
                            indicatorView.setAlpha(0f);
                        }

                        View directionView = directionRef.get();
                        if (directionView != null) {
                            directionView.setAlpha(0f);
                        }
                        break;
                }
            } catch (IllegalArgumentException e) {
                // log spring errors instead of crashing
                Log.e("TAG_208", e.getMessage());
            }
        }

        @Override public TimerTask createTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // One loop on a timeline: hint appears at 0 ms, indicator at 800, hint fades
                    // at 1700, press at 1800, orbit starts at 1900, release at 2600, indicator
                    // fades at 3100. The timer repeats the loop every durationMs().
                    sendEmptyMessage(40);
                    sendEmptyMessageDelayed(10, 800);
                    sendEmptyMessageDelayed(20, 1800);
                    sendEmptyMessageDelayed(30, 1900);
                    sendEmptyMessageDelayed(41, 1700);
                    sendEmptyMessageDelayed(21, 2600);
                    sendEmptyMessageDelayed(11, 3100);
                }
            };
        }

        @Override public int[] skipMessages() {
            // Fades out the indicator and the direction hint. Springs are left alive, so the demo
            // can be rescheduled after a skip.
            return new int[]{11, 41};
        }

        @Override public Integer stopMessage() {
            return 99;
        }

        @Override public long durationMs() {
            // The 5000 ms period is longer than the 3100 ms timeline, so one loop's messages end
            // before the next loop starts.
            return 5000;
        }

        @Override public int titleRes() {
            return R.string.label_walkthrough_panel2_step1_title;
        }

        @Override public int descriptionRes() {
            return R.string.label_walkthrough_panel2_step1_description;
        }

        @Override public int endDelayMs() {
            return 0;
        }
    }

    /**
     * Tap-pulse demo for step 1: the second indicator fades in, is pressed to 0.8 and released,
     * then fades out.
     */
    private static class Step2Animation extends WalkthroughStep {
        private final com.facebook.rebound.SpringSystem springSystem;
        private final com.facebook.rebound.Spring alphaSpring;
        private final com.facebook.rebound.Spring scaleSpring;
        private final WeakReference<View> viewRef;

        private Step2Animation(View touchIndicator2) {
            springSystem = com.facebook.rebound.SpringSystem.create();
            alphaSpring = springSystem.createSpring();
            scaleSpring = springSystem.createSpring();
            // The handler holds the view weakly, so messages still queued do not keep it alive.
            viewRef = new WeakReference<>(touchIndicator2);

            setupSprings();
        }

        private void setupSprings() {
            alphaSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(60, 15));
            alphaSpring.addListener(new SpringListener() {
                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = viewRef.get();
                    if (view != null) {
                        view.setAlpha((float) spring.getCurrentValue());
                    }
                }

                // Resets the indicator's offset each time it has faded out fully.
                @Override public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                    if (spring.currentValueIsApproximately(0.0)) {
                        final View view = viewRef.get();
                        if (view != null) {
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                        }
                    }
                }
            });

            // The scale starts at rest at 1, so the first press animates from full size.
            scaleSpring.setCurrentValue(1, true);
            scaleSpring.setSpringConfig(new com.facebook.rebound.SpringConfig(100, 15));
            scaleSpring.addListener(new SpringListener() {
                @Override public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    final View view = viewRef.get();
                    if (view != null) {
                        view.setScaleX((float) spring.getCurrentValue());
                        view.setScaleY((float) spring.getCurrentValue());
                    }
                }
            });
        }

        @Override public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 10:
                        alphaSpring.setEndValue(1);
                        break;
                    case 20:
                        // This press scale is deeper than step 1's 0.9.
                        scaleSpring.setEndValue(0.8);
                        break;
                    case 21:
                        scaleSpring.setEndValue(1);
                        break;
                    case 11:
                        alphaSpring.setEndValue(0);
                        break;
                    case 99:
                        // Unlike step 1, teardown destroys the springs without resetting the
                        // indicator's alpha.
                        alphaSpring.destroy();
                        scaleSpring.destroy();
                        break;
                }
            } catch (IllegalArgumentException e) {
                // log spring errors instead of crashing
                Log.e("TAG_208", e.getMessage());
            }
        }

        @Override public TimerTask createTask() {
            return new TimerTask() {
                @Override public void run() {
                    // Timeline for one loop: appear at 0 ms, press at 500, release at 800, fade
                    // out at 1300. The loop repeats every 3000 ms.
                    sendEmptyMessage(10);
                    sendEmptyMessageDelayed(20, 500);
                    sendEmptyMessageDelayed(21, 800);
                    sendEmptyMessageDelayed(11, 1300);
                }
            };
        }

        @Override public int[] skipMessages() {
            // Skipping only needs the fade-out message, since the pulse does not move the
            // indicator.
            return new int[]{11};
        }

        @Override public Integer stopMessage() {
            return 99;
        }

        @Override public long durationMs() {
            return 3000;
        }

        @Override public int titleRes() {
            return R.string.label_walkthrough_panel2_step2_title;
        }

        @Override public int descriptionRes() {
            return R.string.label_walkthrough_panel2_step2_description;
        }

        @Override public int endDelayMs() {
            // No extra delay is added when the tip for this step ends.
            return 0;
        }
    }
}
