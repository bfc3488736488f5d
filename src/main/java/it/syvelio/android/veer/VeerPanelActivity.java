package it.syvelio.android.veer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.dependency.PermissionDependency;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.GradientColorAnimator;
import it.syvelio.android.veer.widget.RotaryView;
import it.syvelio.android.veer.widget.adapter.TargetAdapter;
import it.syvelio.android.veer.widget.adapter.ThumbAdapter;
import it.syvelio.android.veer.widget.decoration.BottomSpacingDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity that presents the rotary panel to the user.
 * <br>
 * It keeps the last contact/action pair in the saved state and warns the
 * user when the chosen action can't be performed.
 * <br>
 * It also manages the {@link LoaderManager.LoaderCallbacks} callbacks,
 * and reloads its data when the preferences change.
 */
public class VeerPanelActivity extends VeerBaseActivity
        implements LoaderManager.LoaderCallbacks<List<Contact>>, View.OnClickListener,
                AdapterView.OnItemSelectedListener,
                VeerPreference.ConfigurationListener, RotaryView.OnActionListener,
                TargetAdapter.OnItemClickListener {

    /**
     * Action loader callback key
     */
    private static final int KEY_WIDGET_ACTION_LOADER = 55532;

    /**
     * The key to use to save/restore the last contact in the instance
     * state bundle
     */
    private static final String SAVEDSTATE_LAST_CONTACT = "s_lascon";

    /**
     * The key to use to save/restore the last action in the instance
     * state bundle
     */
    private static final String SAVEDSTATE_LAST_ACTION = "s_lasact";

    /**
     * The key to use to save/restore the last index in the instance
     * state bundle
     */
    private static final String SAVEDSTATE_LAST_INDEX = "s_lastin";

    /**
     * The key to use to save/restore the last flag for the internal
     * target "layer" to be shown in the instance state bundle.
     */
    private static final String SAVEDSTATE_TARGETS_VISIBLE = "s_tarvis";

    /**
     * The key to use to get the circle reveal start x-coordinate from the
     * intent extras.
     */
    private static final String KEY_ENTRY_X = "e_sx";

    /**
     * The key to use to get the circle reveal start y-coordinate from the
     * intent extras.
     */
    private static final String KEY_ENTRY_Y = "e_sy";

    /**
     * The key to use to get the circle reveal end x-coordinate from the
     * intent extras.
     */
    private static final String KEY_EXIT_X = "e_ex";

    /**
     * The key to use to get the circle reveal end y-coordinate from the
     * intent extras.
     */
    private static final String KEY_EXIT_Y = "e_ey";

    /**
     * The tinting animator to be used to modify the gradient in background
     */
    private GradientColorAnimator gradientTinter;

    /**
     * The color evaluator used during the gradient tinting animation.
     */
    private ArgbEvaluator argbEvaluator;

    /**
     * The main rotary view that allow the user to choose the contact to use
     * and to launch the actions onto.
     */
    private RotaryView rotaryView;

    /**
     * The contact pictures adapter container reference.
     */
    private ThumbAdapter rotaryAdapter;

    /**
     * The adapter used to create contact actions items for the "target
     * choosing" layer of the panel.
     *
     * @see ShareAction
     */
    private TargetAdapter targetAdapter;

    /**
     * The main label of the current selected contact name
     */
    private TextView titleView;

    /**
     * The main panel frame view.
     */
    private View panelView;

    /**
     * The view used as a container for the targets (used also to apply
     * animations)
     */
    private RecyclerView targetsView;

    /**
     * The secondary label of the current selected contact name
     */
    private TextView subtitleView;

    /**
     * The flag telling the activity that the circle reveal of the panel
     * (eventually from the start coordinates in the start intent extras)
     * still has to be started.
     */
    private boolean pendingReveal = false;

    /**
     * The flag indicating that the targets "layer" of the panel is shown
     * instead of the rotary view.
     */
    private boolean targetsVisible = false;

    /**
     * The last targeted contact in the instance state bundle
     */
    private Contact lastContact;

    /**
     * The last targeted target index in the instance state bundle
     */
    private Integer lastIndex;

    /**
     * The last chosen action in the instance state bundle
     */
    private ShareAction lastAction;

    /**
     * The lookup key used to preselect a contact
     */
    private String contactLookupKey;

    /**
     * The action id used to preselect an action (for the contact above)
     */
    private String actionId;

    /**
     * Creates a new intent to launch this activity
     *
     * @param ctx the context that will launch the intent
     * @param startX the circle reveal start x-coordinate
     * @param startY the circle reveal start y-coordinate
     * @param endX the circle reveal end x-coordinate
     * @param endY the circle reveal end y-coordinate
     * @return a new intent that can be used to launch this activity
     */
    public static Intent createIntent(Context ctx,
            Integer startX, Integer startY, Integer endX, Integer endY) {
        // Each extra is added only when it is given, so a missing coordinate makes startReveal()
        // use its fallback origin. NEW_TASK allows launching from a non-activity context, and
        // CLEAR_TASK replaces any existing task.
        Intent i = new Intent(ctx, VeerPanelActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (startX != null) i.putExtra(KEY_ENTRY_X, startX);
        if (startY != null) i.putExtra(KEY_ENTRY_Y, startY);
        if (endX != null) i.putExtra(KEY_EXIT_X, endX);
        if (endY != null) i.putExtra(KEY_EXIT_Y, endY);
        return i;
    }

    /**
     * Creates a new intent to launch this activity
     *
     * @param ctx the context that will launch the intent
     * @param lookupKey the lookup key of the contact to preselect
     * @return a new intent that can be used to launch this activity
     */
    public static Intent createIntentForContact(Context ctx, String lookupKey) {
        Intent i = new Intent(ctx, VeerPanelActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The lookup key is encoded so reserved characters stay within one path segment;
        // onCreate() reads it back with getLastPathSegment().
        i.setData(Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(lookupKey)));

        return i;
    }

    /**
     * Creates a new intent to launch this activity
     *
     * @param ctx the context that will launch the intent
     * @param lookupKey the lookup key of the contact to preselect
     * @param actionId the id of the action to preselect
     * @return a new intent that can be used to launch this activity
     */
    public static Intent createIntentForAction(Context ctx, String lookupKey, String actionId) {
        Intent i = new Intent(ctx, VeerPanelActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        Uri.encode(lookupKey)).buildUpon()
                .appendQueryParameter("actionid", actionId).build());

        return i;
    }

    /**
     * Launches this activity, configuring the circle reveal animation
     * coordinates
     *
     * @param ctx the context doing the launch
     * @param startX the circle reveal start x-coordinate
     * @param startY the circle reveal start y-coordinate
     * @param endX the circle reveal end x-coordinate
     * @param endY the circle reveal end y-coordinate
     */
    public static void start(Context ctx, int startX, int startY, int endX, int endY) {
        ctx.startActivity(createIntent(ctx,
                Integer.valueOf(startX), Integer.valueOf(startY),
                Integer.valueOf(endX), Integer.valueOf(endY)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off the window transition, so the reveal is the only entry animation.
        overridePendingTransition(0, 0);

        // configure preferences
        VeerPreference.initialize(getApplicationContext(), false);
        // This registration is paired with the removal in onDestroy(). Without that removal the
        // static preference listeners would keep this activity alive.
        VeerPreference.addConfigurationListener(this);

        // The layout is chosen only at creation. A change to the handedness preference makes
        // onPreferenceChanged() call recreate(), which picks the layout again.
        if (VeerPreference.isLeftHandedEnabled()) {
            this.setContentView(R.layout.activity_veerpanel_lefthanded);
        } else {
            this.setContentView(R.layout.activity_veerpanel);
        }

        rotaryAdapter = new ThumbAdapter();

        titleView = (TextView) findViewById(R.id.veerTitle);
        subtitleView = (TextView) findViewById(R.id.veerSubtitle);

        findViewById(R.id.closeView).setOnClickListener(this);
        findViewById(R.id.configurationView).setOnClickListener(this);

        // Setup rotary view
        rotaryView = (RotaryView) findViewById(R.id.veerRotary);
        rotaryView.setLeftHanded(VeerPreference.isLeftHandedEnabled());
        rotaryView.setCustomOnItemSelectedListener(this);
        rotaryView.setOnActionListener(this);
        rotaryView.setAdapter(rotaryAdapter);

        // Setup target view
        targetAdapter = new TargetAdapter(this);

        targetsView = (RecyclerView) findViewById(R.id.veerTargets);
        targetsView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setStackFromEnd(true);
        targetsView.setLayoutManager(llm);
        targetsView.setAdapter(targetAdapter);
        targetsView.addItemDecoration(new BottomSpacingDecoration(
                (int) getResources().getDimension(R.dimen.veer_layout_margin_2x)));

        panelView = findViewById(R.id.veerPanel);

        // The preselection and the reveal only happen on a fresh start. After recreation the panel
        // stays visible with no reveal, and contactLookupKey stays null, so restoreSelection()
        // falls back to the stored last position.
        if (savedInstanceState == null) {
            // Get the preselection, if any
            Intent i = getIntent();
            Uri data = i.getData();
            // Only lookup URIs built by createIntentForContact() or createIntentForAction() are
            // taken. getLastPathSegment() returns the lookup key decoded again. The "actionid"
            // parameter is null unless createIntentForAction() built the URI.
            if (data != null && data.toString().startsWith(
                    ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString())) {
                contactLookupKey = data.getLastPathSegment();
                actionId = data.getQueryParameter("actionid");
            }

            // Hide the panel until it is revealed
            panelView.setVisibility(View.INVISIBLE);

            // Flag the panel view to be revealed with a circle reveal
            // animation beginning from the start point
            panelView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the reveal starts only once, on the
                            // first frame after layout, when the panel's width and height are
                            // known. Returning true lets that frame draw.
                            panelView.getViewTreeObserver().removeOnPreDrawListener(this);

                            pendingReveal = true;
                            startReveal();

                            return true;
                        }
            });
        }

        // The tinter exists only when the panel background is a GradientDrawable; otherwise it
        // stays null.
        Drawable d = panelView.getBackground();
        if (d instanceof GradientDrawable) {
            gradientTinter = new GradientColorAnimator((GradientDrawable) d);
        }

        loadActions();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is paired with the false notice in onStop(), so the service sees the panel as
        // visible only between start and stop.
        VeerService.sendVeerPanelVisibility(this.getApplicationContext(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getSupportLoaderManager().initLoader(KEY_WIDGET_ACTION_LOADER, /* empty */ null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        VeerService.sendVeerPanelVisibility(this.getApplicationContext(), false);

        int pos = rotaryView.getSelectedItemPosition();
        // The position is saved only when it changed, which avoids writing the configuration again
        // on every stop.
        if (VeerPreference.getLastPosition() != pos) {
            VeerPreference.setLastPosition(pos);
            VeerPreference.saveConfiguration(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // remove ourselves from the configuration listeners
        VeerPreference.removeConfigurationListener(this);
    }

    @Override
    public void onBackPressed() {
        if (targetsVisible) {
            // The flag is cleared first so the animated call fades the targets out and the rotary
            // view back in. The argument selects animation, not visibility.
            targetsVisible = false;
            setTargetsShown(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(SAVEDSTATE_LAST_CONTACT, lastContact);
        outState.putSerializable(SAVEDSTATE_LAST_ACTION, lastAction);

        // The index is written only when it is set. The restore side checks containsKey(), so a
        // null index comes back as null and not as 0.
        if (lastIndex != null)
            outState.putInt(SAVEDSTATE_LAST_INDEX, lastIndex.intValue());

        outState.putBoolean(SAVEDSTATE_TARGETS_VISIBLE, targetsVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        lastContact = (Contact) savedInstanceState.getSerializable(SAVEDSTATE_LAST_CONTACT);
        lastAction = (ShareAction) savedInstanceState.getSerializable(SAVEDSTATE_LAST_ACTION);

        if (savedInstanceState.containsKey(SAVEDSTATE_LAST_INDEX)) {
            lastIndex = Integer.valueOf(savedInstanceState.getInt(SAVEDSTATE_LAST_INDEX));
        }

        targetsVisible = savedInstanceState.getBoolean(SAVEDSTATE_TARGETS_VISIBLE, false);
        if (targetsVisible) {
            // The target list is not kept in the bundle, so it is rebuilt from the restored action
            // and contact whenever the targets layer was showing.
            targetAdapter.setItems(lastAction.targets(lastContact));
        }

        // The restored layer is applied at once, with no fade. onRestoreInstanceState() runs after
        // onCreate(), so the views already exist.
        setTargetsShown(false);
    }

    /**
     * Starts the circle reveal animation from the explicit start position
     * (coming as extra data from the intent) .
     */
    private void startReveal() {
        // The flag is cleared before animating, so any later call finds nothing pending and the
        // reveal never plays twice.
        if (pendingReveal) {
            pendingReveal = false;
            int x, y;

            Intent i = getIntent();
            if (Intent.ACTION_ASSIST.equals(i.getAction())) {
                // If we've been launched from the ASSIST action, reveal
                // from the bottom of the screen
                View contentView = findViewById(android.R.id.content);

                int[] parentLocation = new int[2];
                contentView.getLocationOnScreen(parentLocation);

                x = (contentView.getWidth() / 2) + parentLocation[0];
                y = contentView.getHeight() + parentLocation[1];
            } else if (i.hasExtra(KEY_ENTRY_X) && i.hasExtra(KEY_ENTRY_Y)) {
                // If we're passed specific co-ordinates, use those
                int[] parentLocation = new int[2];
                panelView.getLocationOnScreen(parentLocation);

                // The entry extras are taken as screen coordinates and made relative to the panel
                // by subtracting its on-screen position. For example, an entry at (500, 1200) with
                // the panel at (0, 200) gives (500, 1000).
                x = i.getIntExtra(KEY_ENTRY_X, 0) - parentLocation[0];
                y = i.getIntExtra(KEY_ENTRY_Y, 0) - parentLocation[1];
            } else {
                // Otherwise default to the bottom corner of the
                // content view
                View contentView = findViewById(android.R.id.content);

                int[] parentLocation = new int[2];
                contentView.getLocationOnScreen(parentLocation);

                // For left-handed use the fallback starts from the bottom-left corner, otherwise
                // from the bottom-right one, offset by where the content view sits on screen.
                x = ((VeerPreference.isLeftHandedEnabled()) ?
                        0 : contentView.getWidth()) + parentLocation[0];
                y = contentView.getHeight() + parentLocation[1];
            }

            // The end radius is half the panel's diagonal, using integer halves. For an 800x600
            // panel that is sqrt(400² + 300²) = 500.
            revealView(panelView, Integer.valueOf(x), Integer.valueOf(y),
                    Integer.valueOf(0), Integer.valueOf((int) Math.sqrt(
                            Math.pow(panelView.getWidth() / 2, 2)
                                    + Math.pow(panelView.getHeight() / 2, 2))));
        }
    }

    /**
     * Creates a reveal animation using Activity animations API level 21+ or
     * fallbacking onto simple ALPHA fade.
     *
     * @param view the view to reveal
     * @param x the reveal center x-coordinate
     * @param y the reveal center y-coordinate
     * @param start the starting radius
     * @param end the ending radius
     */
    public static void revealView(final View view,
            Integer x, Integer y, Integer start, Integer end) {
        // A null coordinate or radius forces the alpha fade even on Lollipop and later. Both paths
        // take 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && x != null && y != null && start != null && end != null) {

            // new API present, use it.
            final Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                    view, x.intValue(), y.intValue(), start.intValue(), end.intValue());

            revealAnimator.setDuration(200L);
            revealAnimator.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made visible only as the animation starts, because the caller
                    // keeps it INVISIBLE until then.
                    view.setVisibility(View.VISIBLE);
                }
            });

            revealAnimator.start();
        } else {
            // Fallback to normal alpha animator
            ObjectAnimator alphaAnimator =
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f);
            alphaAnimator.setDuration(200L);
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });

            alphaAnimator.start();
        }
    }

    /**
     * Applies the targets layer visibility to the panel views, either
     * animating the transition or at once.
     *
     * @param animate true to animate the transition, false to apply it
     *        immediately
     */
    private void setTargetsShown(boolean animate) {
        // Here the argument means "animate"; the wanted visibility always comes from
        // targetsVisible. Returning early when targetsView already has that visibility keeps a
        // repeated call from replaying the fade.
        if (animate) {
            int targetVisibility = (targetsVisible) ? View.VISIBLE : View.GONE;

            if (targetsView.getVisibility() == targetVisibility)
                return;

            if (targetVisibility == View.VISIBLE) {
                Animator rotaryOut = ObjectAnimator.ofFloat(
                        rotaryView, View.ALPHA, 1.0f, 0.0f);
                rotaryOut.setDuration(150L);
                rotaryOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rotaryView.setVisibility(View.GONE);
                    }
                });

                Animator targetsIn = ObjectAnimator.ofFloat(
                        targetsView, View.ALPHA, 0.0f, 1.0f);
                targetsIn.setDuration(150L);
                targetsIn.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        targetsView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing to do now.
                    }
                });

                AnimatorSet set = new AnimatorSet();
                // The two fades run one after the other, so the switch takes 300 ms in total. The
                // rotary view becomes GONE only when its fade ends, and the targets become VISIBLE
                // only when theirs starts, so both never take space at the same time.
                set.playSequentially(rotaryOut, targetsIn);
                set.start();
            } else {
                Animator targetsOut = ObjectAnimator.ofFloat(
                        targetsView, View.ALPHA, 1.0f, 0.0f);
                targetsOut.setDuration(150L);
                targetsOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        targetsView.setVisibility(View.GONE);
                    }
                });

                Animator rotaryIn = ObjectAnimator.ofFloat(
                        rotaryView, View.ALPHA, 0.0f, 1.0f);
                rotaryIn.setDuration(150L);
                rotaryIn.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        rotaryView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Nothing to do now.
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing to do now.
                    }
                });

                AnimatorSet set = new AnimatorSet();
                // This is the mirror of the sequence above: targets fade out and become GONE, then
                // the rotary view becomes VISIBLE and fades in.
                set.playSequentially(targetsOut, rotaryIn);
                set.start();
            }
        } else {
            // Without animation the two views are always set opposite to each other.
            targetsView.setVisibility((targetsVisible) ? View.VISIBLE : View.GONE);
            rotaryView.setVisibility((!targetsVisible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restart the loader, reloading contact data
     */
    private void reloadContacts() {
        getSupportLoaderManager().restartLoader(KEY_WIDGET_ACTION_LOADER, /* empty */ null, this);
    }

    /**
     * Loads the preferred actions, setting them in the rotary view
     */
    private void loadActions() {
        // The actions array keeps the order of the preference list, one ShareAction per stored
        // name.
        List<String> actionNames = VeerPreference.getActions();

        // Store the widget actions
        ShareAction[] actions = new ShareAction[actionNames.size()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = ShareAction.forName(
                    this, actionNames.get(i));
        }

        rotaryView.setActions(actions);

        // Request a contact refresh too
        getSupportLoaderManager().restartLoader(KEY_WIDGET_ACTION_LOADER, /* empty */ null, this);
    }

    /**
     * Save the last context contact, the action and the index inside this
     * class fields.
     *
     * @param action the last chosen action
     * @param contact the last targeted contact
     * @param index the last targeted index
     */
    public void setLastSelection(ShareAction action, Contact contact, Integer index) {
        lastAction = action;
        lastContact = contact;
        lastIndex = index;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 48 is the one passed to action.launch() in launchAction(), so only the
        // result of a permission request made there is handled here; any other code goes to the
        // base class. The two values must stay equal.
        if (requestCode != 48) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if ("PhoneCall".equals(lastAction.getName())) {
                PermissionDependency dependency = lastAction.getInterceptor();
                if (dependency != null) {
                    boolean hasPermissions = dependency.hasPermissions(this);
                    Analytics.sendEvent(this,
                            "authorization",
                            "call_phone",
                            hasPermissions ? "callphone_authorized" :
                                    "callphone_not_authorized");
                }
            }

            // Retries the same launch with the fields saved before the request. They are set by
            // setLastSelection() or by the IllegalStateException branch of launchAction(), and
            // survive recreation through onSaveInstanceState(). The null vector is accepted by
            // launchAction().
            launchAction(lastContact, lastAction, lastIndex, null);
        }
    }

    /**
     * Shows a warning dialog, reminding the user why the action can't be
     * performed at the moment.
     *
     * @param contact the contact used in the unsupported action
     * @param action the chosen action
     */
    private void showActionProblems(Contact contact, ShareAction action) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(VeerPanelActivity.this);

        // We'll use the dialog context during the dependencies message
        // creation, to allow them to use styling themes.
        Context ctx = builder.getContext();

        List<Map<String, CharSequence>> data =
                new ArrayList<Map<String, CharSequence>>();
        // Each rule the contact fails adds one row. If every rule passes and no target is invalid,
        // the dialog shows only the header.
        for (TargetDependency dep : action.getRules()) {
            if (!dep.isSatisfied(this, action, contact)) {
                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("description", dep.getMessage(ctx, action, contact));
                data.add(hm);
            }
        }

        List<TargetValidityDependency> callbacks = action.getCallbacks();
        if (callbacks != null) {
            for (TargetValidityDependency cb : callbacks) {
                // Every validity callback checks every target, so one callback can add several
                // rows, one for each invalid target.
                for (VeerTarget target : action.targets(contact)) {
                    if (!cb.isValidTarget(this, action, contact, target)) {
                        HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                        hm.put("description", cb.getInvalidMessage(ctx, action, contact, target));
                        data.add(hm);
                    }
                }
            }
        }

        // The header is inflated without a parent, and the cast below requires the layout's root
        // to be a TextView.
        View header =
                LayoutInflater.from(ctx).inflate(R.layout.listheader_dialog, null, false);
        ((TextView) header).setText(String.format(
                getString(R.string.label_cant_execute_contact),
                getString(action.getActionLabel()), contact.displayName));

        ListView list = new ListView(ctx);
        list.addHeaderView(header);
        list.setAdapter(new ActionProblemAdapter(
                ctx,
                data,
                R.layout.listitem_dialog_actionproblem,
                new String[] { "description" },
                new int[] { R.id.description }, R.id.description));

        builder.setTitle(getString(android.R.string.dialog_alert_title))
                .setView(list).setNegativeButton(R.string.btn_back,
                        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Shows a warning dialog, reminding the user why the action can't be
     * performed at the moment.
     *
     * @param action the chosen action
     */
    private void showUnsupportedDialog(ShareAction action) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(VeerPanelActivity.this);

        // We'll use the dialog context during the dependencies message
        // creation, to allow them to use styling themes.
        Context ctx = builder.getContext();

        List<Map<String, CharSequence>> data =
                new ArrayList<Map<String, CharSequence>>();
        for (ResolverDependency dep : action.getPreconditions()) {
            // Preconditions concern the action alone, so they are checked and described with a
            // null contact.
            if (!dep.isSatisfied(this, action, null)) {
                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("description", dep.getMessage(ctx, action, null));
                data.add(hm);
            }
        }

        View header =
                LayoutInflater.from(ctx).inflate(R.layout.listheader_dialog, null, false);
        ((TextView) header).setText(String.format(
                getString(R.string.label_unsupported_action),
                getString(action.getActionLabel())));

        ListView list = new ListView(ctx);
        list.addHeaderView(header);
        list.setAdapter(new ActionProblemAdapter(
                ctx,
                data,
                R.layout.listitem_dialog_actionproblem,
                new String[] { "description" },
                new int[] { R.id.description }, R.id.description));

        builder.setTitle(getString(android.R.string.dialog_alert_title))
                .setView(list).setNegativeButton(R.string.btn_back,
                        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    // ConfigurationListener Callbacks

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to the contact list only reloads contacts. A change to the action list reloads
        // both actions and contacts, through loadActions(). A change to handedness rebuilds the
        // activity.
        if (getString(R.string.preference_key_contactsv2list).equals(key)) {
            reloadContacts();
        } else if (getString(R.string.preference_key_actionamelist).equals(key)) {
            loadActions();
        } else if (getString(R.string.preference_key_lefthandedness).equals(key)) {
            recreate();
        }
    }

    @Override
    public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
        // Every configuration change reloads contacts and actions, whatever the limits or the
        // unlocked flag.
        reloadContacts();
        loadActions();
    }

    // View.OnClickListener Callback

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.closeView:
                Analytics.sendEvent(this,
                        "widget_ui_action",
                        "widget_button_press",
                        (targetsVisible) ? "back" : "finish");
                // Closing goes through onBackPressed(), so an open targets layer is dismissed
                // first. The analytics label reflects which of the two happens.
                onBackPressed();
                break;
            case R.id.configurationView:
                Analytics.sendEvent(this,
                        "widget_ui_action",
                        "widget_button_press",
                        "configuration");
                // The configuration screen replaces any existing task, and the panel finishes
                // instead of staying under it.
                Intent intent = new Intent(this, ConfigurationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                finish();
                break;
        }
    }

    // TargetAdapter.OnItemClickListener Callback

    @Override
    public void onItemClick(View v, int position) {
        // The position in the target list becomes the launch index. lastContact and lastAction
        // were set when the targets layer was opened.
        launchAction(lastContact, lastAction, Integer.valueOf(position), null);
    }

    // AdapterView.OnItemSelectedListener Callbacks

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Contact) {
            final Contact contact = (Contact) item;
            titleView.setText(contact.displayName);
            subtitleView.setText(contact.getSummary());

            // The evaluator is created once and shared by every later tint animation.
            if (argbEvaluator == null) {
                argbEvaluator = new ArgbEvaluator();
            }

            gradientTinter.animateColor(getResources(), contact, argbEvaluator);
        } else {
            // Items that are not contacts show their toString() as the title, and the subtitle is
            // cleared.
            titleView.setText(item.toString());
            subtitleView.setText(null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        titleView.setText(null);
    }

    /**
     * Tries to preselect, if present, the desired contact (and launch the
     * desired action) as passed in the start intent data, otherwise the
     * last selected position.
     */
    private void restoreSelection() {
        int position;

        // A lookup key from the start intent takes priority over the stored last position, on the
        // first load only: the key and action are cleared, so later reloads keep to the last
        // position and launch nothing. indexOfKey() returns -1 for an unknown key, which leaves
        // the selection and any action untouched. The action is launched before the position is
        // selected.
        if (contactLookupKey != null) {
            position = rotaryAdapter.indexOfKey(contactLookupKey);
            if (position != -1 && actionId != null) {
                launchAction((Contact) rotaryAdapter.getItem(position),
                        ShareAction.forName(this, actionId), null, null);
            }
            contactLookupKey = null;
            actionId = null;
        } else {
            position = VeerPreference.getLastPosition();
        }

        if (position != -1) {
            rotaryView.selectPosition(position, false);
        }
    }

    // RotaryView.OnActionListener Callback

    @Override
    public void onItemAction(Contact contact, ShareAction action, PointF vector) {
        // Reset the permission request count before launching
        PermissionDependency dependency = action.getInterceptor();
        if (dependency != null) {
            dependency.resetRequestCount();
        }

        launchAction(contact, action, null, vector);
    }

    public void launchAction(Contact contact, ShareAction action, Integer index, PointF vector) {
        try {
            // The launch reports through its result and its exceptions. True closes the panel and
            // false leaves it open. UnsupportedOperationException shows the unmet preconditions,
            // IllegalArgumentException shows the rules this contact breaks, and
            // IllegalStateException asks the user to pick one of the action's targets.
            if (action.launch(this, contact, index, 48)) {
                finish();
            }
        } catch (UnsupportedOperationException ex) {
            showUnsupportedDialog(action);
        } catch (IllegalArgumentException ex) {
            showActionProblems(contact, action);
        } catch (IllegalStateException ex) {
            // Set last contact and action
            lastContact = contact;
            lastAction = action;

            // Show the alternative layer
            targetAdapter.setItems(action.targets(contact));

            // The flag must be set before setTargetsShown(), because that method reads it to
            // decide which way to animate.
            targetsVisible = true;
            setTargetsShown(true);
        }
    }

    // LoaderManager.LoaderCallbacks Callbacks

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // Only the action loader id is handled here; any other id gets no loader.
        if (id == KEY_WIDGET_ACTION_LOADER) {
            return new ActionLoader(
                    VeerPanelActivity.this, VeerPreference.getActions());
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        // The order matters: the items must be in the adapter before restoreSelection() can look
        // up the key or position, and the reveal is attempted last.
        if (loader.getId() == KEY_WIDGET_ACTION_LOADER) {
            // Update the adapter list
            rotaryAdapter.setItems(data);

            // Try to preselect, if present, the desired contact
            restoreSelection();

            // Start the reveal, if still pending
            startReveal();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
        loader.getId();
    }

    /**
     * SimpleAdapter that use a specific TextView, inside the view it
     * creates, with a MovementMethod, so that links into the messages
     * can be clicked.
     */
    private class ActionProblemAdapter extends SimpleAdapter {

        /**
         * The id/resource of the main View, in each list item, that
         * will be clickeable.
         */
        private int descriptionId;

        /**
         * Creates a new SimpleAdapter for {@link ActionProblemAdapter}
         *
         * @param context The context where the View associated with this SimpleAdapter is running
         * @param data A List of Maps. Each entry in the List corresponds to one row in the list. The
         *        Maps contain the data for each row, and should include all the entries specified in
         *        "from"
         * @param resource Resource identifier of a view layout that defines the views for this list
         *        item. The layout file should include at least those named views defined in "to"
         * @param from A list of column names that will be added to the Map associated with each
         *        item.
         * @param to The views that should display column in the "from" parameter. These should all be
         *        TextViews. The first N views in this list are given the values of the first N columns
         *        in the from parameter.
         * @param descriptionId Resource identifier of the view that should use a {@link LinkMovementMethod}
         */
        public ActionProblemAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to, int descriptionId) {

            super(context, data, resource, from, to);
            this.descriptionId = descriptionId;

            // The binder sets CharSequence values directly so their spans, such as links, are
            // kept. Returning false hands any other value to SimpleAdapter's default binding.
            setViewBinder(new ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String text) {
                    if (view instanceof TextView && data instanceof CharSequence) {
                        ((TextView) view).setText((CharSequence) data);
                        return true;
                    }

                    return false;
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // We just create the view as the common class does
            View v = super.getView(position, convertView, parent);

            // The movement method is applied on every call, recycled rows included, so links in
            // the description can be clicked.
            View desc = v.findViewById(descriptionId);
            if (desc instanceof TextView) {
                ((TextView) desc).setMovementMethod(LinkMovementMethod.getInstance());
            }

            return v;
        }
    }
}
