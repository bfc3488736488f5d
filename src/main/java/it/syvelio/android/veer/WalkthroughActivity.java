/*
 * Runs the first-run walkthrough: it steps through a fixed schedule of screen fragments, slides a
 * tip panel up from the bottom between them, and ends by clearing the first-run flag and, unless
 * the e_dgh extra is true, starting ConfigurationActivity. Each screen calls showStep when its
 * animation ends. showStep shows the tip through runTipTransition, then either queues the next
 * fragment after the tip's lead time or, on the last screen, finishes after a fixed wait.
 * currentPosition and pendingPosition track the shown and the waiting schedule entry, and both
 * survive recreation through the saved state. The contacts permission is requested at startup, and
 * once it is granted, favorite contacts and default actions are filled in when none exist.
 */
package it.syvelio.android.veer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.syvelio.android.veer.animation.TopMarginAnimation;
import it.syvelio.android.veer.helper.permission.PermissionGrantListener;
import it.syvelio.android.veer.helper.permission.PermissionRequester;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.text.TextStyler;
import it.syvelio.android.veer.util.ErrorReporting;

import java.util.ArrayList;
import java.util.List;

/**
 * Walkthrough screen shown to the user. It's also responsible for starting {@link VeerService}.
 */
public class WalkthroughActivity extends VeerBaseActivity implements PermissionGrantListener {
	/**
	 * Index into fragmentSchedule of the fragment last committed; showStep uses it to decide
	 * whether to advance or to finish.
	 */
	private Integer currentPosition;
	/**
	 * Schedule index waiting to be shown: set while a delayed switch is queued, when a commit
	 * throws, or by onPermissionsGranted on API 23+; onResume shows it and clears it.
	 */
	private Integer pendingPosition;
	/**
	 * Format arguments for the next tip description only; the first showTip that uses them sets
	 * the field back to null.
	 */
	private Object[] formatArgs;
	private View contentView;
	private View tipsLayout;
	private View tipsTextLayout;
	private TextView tipTitleView;
	private TextView tipDescriptionView;
	/**
	 * Height in pixels of the visible tip panel, or 0 when it is hidden; runTipTransition reads it
	 * to decide whether a showing tip must be hidden first.
	 */
	private int tipsOffset = 0;
	private PermissionRequester permissionRequester = new PermissionRequester(this,
		new String[]{ "android.permission.READ_CONTACTS"}, R.string.dialog_message_contactspermission, R.string.dialog_message_contactspermissiondenied);

	/**
	 * Each entry pairs a fragment class with a delay, which is passed to the fragment as the e_hst
	 * argument when it is above zero. On API 23+ the schedule starts with an extra
	 * Walkthrough0Fragment, so positions shift: position 1 is Walkthrough1Fragment there, but
	 * WalkthroughPanel2Fragment below API 23.
	 */
	private ArrayList<Pair<Class<? extends Fragment>, Long>> fragmentSchedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			new ArrayList<Pair<Class<? extends Fragment>, Long>>() {{
				add(new Pair<Class<? extends Fragment>, Long>(Walkthrough0Fragment.class, 0l));
				add(new Pair<Class<? extends Fragment>, Long>(Walkthrough1Fragment.class, 1000l));
				add(new Pair<Class<? extends Fragment>, Long>(WalkthroughPanel2Fragment.class, 3000l));
			}} :
			new ArrayList<Pair<Class<? extends Fragment>, Long>>() {{
				add(new Pair<Class<? extends Fragment>, Long>(Walkthrough1Fragment.class, 1000l));
				add(new Pair<Class<? extends Fragment>, Long>(WalkthroughPanel2Fragment.class, 3000l));
			}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);

		VeerPreference.initialize(getApplicationContext(), false);

		// Initializing VeerService
		VeerService.start(this);

		// Align the tip layout at the bottom of the displayed content
		contentView = findViewById(android.R.id.content);
		// Runs after the first layout pass and sets the panel's top margin to the content height,
		// so the panel starts just below the visible area, then removes itself so later layouts
		// keep animated margins. tipsLayout is assigned below, which is fine because the listener
		// runs only after layout. Below API 16 the older removal method is used.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tipsLayout.getLayoutParams();
				layoutParams.topMargin = contentView.getMeasuredHeight();
				tipsLayout.setLayoutParams(layoutParams);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else {
					contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		tipsLayout = findViewById(R.id.tipsLayout);
		tipTitleView = (TextView)findViewById(R.id.tipTitleView);
		tipsTextLayout = findViewById(R.id.tipsTextLayout);
		tipDescriptionView = (TextView)findViewById(R.id.tipDescriptionView);

		// Show the first walkthrough screen, or pick the one to be shown after the activity has been recreated
		if(savedInstanceState == null) {
			currentPosition = 0;
			showFragment(currentPosition);
		}
		else {
			// getInt returns 0 when the key is absent.
			currentPosition = savedInstanceState.getInt("s_cp");
			if(savedInstanceState.containsKey("s_pp")) {
				pendingPosition = savedInstanceState.getInt("s_pp");
			}
			formatArgs = (Object[])savedInstanceState.getSerializable("s_fa");
		}

		// Request code 64 must match the filter in onActivityResult, which forwards only that code
		// to the requester.
		permissionRequester.request(this, 64);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows a step deferred earlier, such as after a commit that threw or the step set by
		// onPermissionsGranted, now that fragment transactions can be committed again.
		if(pendingPosition != null) {
			showFragment(pendingPosition);
			pendingPosition = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		VeerService.sendWalkthroughVisibility(getApplicationContext(), true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VeerService.sendWalkthroughVisibility(getApplicationContext(), false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

		// Propagating the event to the shown fragments
		List<Fragment> children = getSupportFragmentManager().getFragments();
		// Loops over an array copy of the fragment list and skips null entries.
		Fragment[] childrenArray = children.toArray(new Fragment[children.size()]);
		for(Fragment currentFragment : childrenArray) {
			if (currentFragment != null) {
				currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 64) {
			permissionRequester.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onPermissionsGranted() {
		// On API 23+ move on to the second walkthrough screen when resumed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Position 1 is Walkthrough1Fragment in the API 23+ schedule; it is only queued here
			// and shown by onResume.
			pendingPosition = 1;
		}

		// Picking top 4 favorite contacts
		if(VeerPreference.getContacts().size() == 0) {
			WorkerService.startFavoritePick(this);
		}

		// Restoring the default actions when none is configured
		if(VeerPreference.getActions().size() == 0) {
			VeerPreference.resetActions();
			VeerPreference.saveConfiguration(null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null fields are left out, which is why onCreate checks for s_pp before reading it.
		if(currentPosition != null) {
			outState.putInt("s_cp", currentPosition);
		}
		if(pendingPosition != null) {
			outState.putInt("s_pp", pendingPosition);
		}
		if(formatArgs != null) {
			outState.putSerializable("s_fa", formatArgs);
		}
	}

	/**
	 * Called when a walkthrough screen has completed its animation.
	 * @param title Tip title resource
	 * @param description Tip description resource
	 * @param minDelay Delay before the tip is shown
		 */
	public void showStep(
			final int title, final int description, final int minDelay) {
		// Calls are ignored while currentPosition is outside the schedule. On the last screen
		// there is no next fragment. The activity waits for minDelay and the tip (500 or 1000 ms)
		// plus 5500 ms, then clears the first-run flag and finishes.
		if(currentPosition >= 0 && currentPosition < fragmentSchedule.size()) {
			if(currentPosition == fragmentSchedule.size() - 1) {

				// Hide delay 0 keeps the tip up until the activity finishes. Example: with
				// minDelay 1000 and no tip showing, runTipTransition returns 500, displayDuration
				// becomes 1500 and finish runs 7000 ms after this call.
				long displayDuration = minDelay + runTipTransition(title, description, ViewGroup.LayoutParams.MATCH_PARENT, minDelay, 0);

				// No horizontal scrolling animation will happen, instead wait until the tip has finished
				tipsLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						VeerPreference.setFirstRun(getApplicationContext(), false);

						// Launch Configuration activity unless asked not to
						if(!getIntent().getBooleanExtra("e_dgh", false)) {
							Intent intent = new Intent(WalkthroughActivity.this, ConfigurationActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
						finish();
					}
				}, displayDuration + 5500);
			}
			else {
				// currentPosition itself changes only when showFragment actually commits the next
				// entry.
				scheduleStep(currentPosition + 1, title, description, minDelay);
			}
		}
	}

	/**
	 * The next fragment appears after minDelay plus the tip's lead time, and the tip hides 2500 ms
	 * after it finishes sliding in. Example: minDelay 2000 with a tip already showing:
	 * runTipTransition returns 1000, the tip shows at 2500 ms, hides at 2500 + 500 + 2500 = 5500
	 * ms, and the fragment switch is queued at 3000 ms.
	 */
	private void scheduleStep(int schedulePosition, int title, int description, int minDelay) {
		// Schedule the next transition
		long displayDuration = minDelay;
		displayDuration += runTipTransition(title, description, ViewGroup.LayoutParams.MATCH_PARENT, minDelay, 2500);

		// Then start displaying the next fragment
		showFragmentDelayed(schedulePosition, displayDuration);
	}

	/**
	 * Turns the requested offset into a panel height in pixels: MATCH_PARENT takes the full
	 * content height, WRAP_CONTENT measures the panel with at-most specs bounded by the content
	 * size, any other non-negative value is used as is, and other negative values give 0. Both
	 * special constants are negative, so they have to be checked before the offset >= 0 branch.
	 */
	private void updateTipsOffset(int offset) {
		int parentHeight = contentView.getHeight();
		if(ViewGroup.LayoutParams.MATCH_PARENT == offset) {
			tipsOffset = parentHeight;
		}
		else if(ViewGroup.LayoutParams.WRAP_CONTENT == offset) {
			int tipsWidthSpec =  View.MeasureSpec.
					makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.AT_MOST);
			int tipsHeightSpec =  View.MeasureSpec.
					makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
			tipsLayout.measure(tipsWidthSpec, tipsHeightSpec);
			tipsOffset = tipsLayout.getMeasuredHeight();
		}
		else if(offset >= 0) {
			tipsOffset = offset;
		}
		else {
			tipsOffset = 0;
		}
	}

	/**
	 * tipsOffset is read when this is called, not when the posted runnables run: if a tip is
	 * showing, it starts hiding at delay and the new tip is pushed back 500 ms. Returns the time
	 * from delay until the new tip has finished its 500 ms slide, so 500 or 1000. A positive
	 * hideDelay also queues a hide hideDelay ms after the slide ends; 0 leaves the tip showing.
	 */
	public long runTipTransition(
			final int title, final int description, final int offset, long delay, long hideDelay) {
		long startupDelay = 0;
		if(tipsOffset != 0) {
			hideTips(delay);
			startupDelay = 500;
		}

		long showDelay = startupDelay + delay;
		tipsLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				showTip(title, description, offset);
			}
		}, showDelay);
		if(hideDelay > 0) {
			tipsLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideTips(0);
				}
			}, showDelay + 500 + hideDelay);
		}
		return startupDelay + 500;
	}

	/**
	 * Slides the panel from its current top margin to the content height minus tipsOffset over 500
	 * ms, while the text fades in during the last 200 ms of that slide (offset 300 plus duration
	 * 200).
	 */
	private void showTip(int title, int description, int offset) {

		tipTitleView.setText(title);
		String text;
		if (formatArgs != null) {
			text = getString(description, formatArgs);
			formatArgs = null;
		} else {
			text = getString(description);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			text = TextStyler.replaceWinkEmoticon(text);
		}

		tipDescriptionView.setText(
				TextStyler.colorDelimited(
						text, '°', ContextCompat.getColor(this, R.color.veer_sphere_1)));

		updateTipsOffset(offset);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tipsLayout.getLayoutParams();
		int fromYDelta = layoutParams.topMargin;
		// Example: content height 1800 with MATCH_PARENT gives tipsOffset 1800 and a target margin
		// of 0, so the panel covers the whole content.
		int toYDelta = contentView.getHeight() - tipsOffset;

		Animation layoutAnim = new TopMarginAnimation(tipsLayout, fromYDelta, toYDelta);
		layoutAnim.setDuration(500);
		tipsLayout.startAnimation(layoutAnim);

		Animation textAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		textAnim.setDuration(200);
		textAnim.setStartOffset(300);
		tipsTextLayout.startAnimation(textAnim);
	}

	/**
	 * tipsOffset is reset at once, although the slide back to the content height starts only after
	 * delay; the text fades out during the last 200 ms of the 500 ms slide.
	 */
	private void hideTips(long delay) {
		tipsOffset = 0;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tipsLayout.getLayoutParams();
		int fromYDelta = layoutParams.topMargin;
		int toYDelta = contentView.getHeight() - tipsOffset;

		Animation layoutAnim = new TopMarginAnimation(tipsLayout, fromYDelta, toYDelta);
		layoutAnim.setDuration(500);
		layoutAnim.setStartOffset(delay);
		tipsLayout.startAnimation(layoutAnim);

		Animation textAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		textAnim.setDuration(200);
		textAnim.setStartOffset(300 + delay);
		tipsTextLayout.startAnimation(textAnim);
	}

	/**
	 * No transaction is made when R.id.content already holds the scheduled class, which happens
	 * after recreation or when a queued switch was already shown by onResume. currentPosition
	 * advances only after a commit succeeds. If commit throws IllegalStateException, the position
	 * stays pending for onResume; other failures, such as an error creating the fragment, are
	 * reported under TAG_101.
	 */
	private void showFragment(final int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment contentFragment = fragmentManager
				.findFragmentById(R.id.content);

		Pair<Class<? extends Fragment>, Long> scheduleItem = fragmentSchedule.get(position);
		Class<? extends Fragment> scheduleFragment = scheduleItem.first;

		if(contentFragment == null || !contentFragment.getClass().equals(scheduleFragment))
		{
			Long firstRunDelay = scheduleItem.second;

			Fragment newFragment;
			try {
				newFragment = scheduleFragment.newInstance();

				// Entries with delay 0 get no arguments at all, not an e_hst of 0.
				if(firstRunDelay > 0) {
					Bundle fragmentArgs = new Bundle();
					fragmentArgs.putLong("e_hst", firstRunDelay);
					newFragment.setArguments(fragmentArgs);
				}

				try {
					fragmentManager
							.beginTransaction().replace(R.id.content, newFragment, "content")
							.commit();
					currentPosition = position;
				}
				catch(IllegalStateException illegalStateException) {
					pendingPosition = position;
				}
			}
			catch (Exception e) {
				ErrorReporting.PendingErrors.reportAndFlush(WalkthroughActivity.this, "TAG_101", e);
			}
		}
	}

	/**
	 * The position is marked pending at once, so it is saved if the activity stops before the
	 * delay ends; the runnable clears it and shows the fragment. If onResume shows it first, the
	 * runnable's call finds the class already in place and does nothing.
	 */
	private void showFragmentDelayed(final int position, long delay) {
		pendingPosition = position;
		tipsLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				pendingPosition = null;
				showFragment(position);
			}
		}, delay);

	}

	/**
	 * The arguments apply only to the next tip shown and are kept across recreation through the
	 * saved state.
	 */
	public void setFormatArgs(Object... args) {
		formatArgs = args;
	}
}
