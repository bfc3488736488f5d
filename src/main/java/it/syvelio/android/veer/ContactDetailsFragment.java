/*
 * Shows one saved contact's settings: a loader fetches the contact by the key passed in the
 * arguments, then the fragment binds it, fills the color swatch grid, and lists each configured
 * share action with its targets and problems. Pressing a swatch opens a popup of up to four
 * palette colors; sliding across picks one, and lifting saves it to the contact's style and the
 * stored configuration. Radio buttons switch the style between photo and color, and menu items
 * edit or remove the contact. The contact field stays null until the load finishes, so the
 * handlers that save or edit check it first.
 */
package it.syvelio.android.veer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import it.syvelio.android.veer.binding.ContactDetailsBinding;
import it.syvelio.android.veer.binding.ContactDetailsItemBinding;
import it.syvelio.android.veer.binding.ProblemBinding;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.intents.ContactIntents;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.dependency.TargetDependency;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.model.ui.StyleOption;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.widget.adapter.SwatchAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Contact>>, CompoundButton.OnCheckedChangeListener {

  private ContactDetailsBinding binding;
  /**
   * Lookup key read from the arguments in onViewCreated and handed to the loader as its only key.
   */
  private String contactKey;
  /**
   * First contact the loader returns; null until onLoadFinished sets it.
   */
  private Contact contact;
  /**
   * Grid adapter of palettes; the touch listener reads the pressed palette from it and passes the
   * contact's style back to it after a save.
   */
  private SwatchAdapter swatchAdapter;

  /**
   * Stores the key under the "a_clk" argument, which onViewCreated reads back; keeping it in the
   * arguments lets the framework recreate the fragment with the same key.
   */
  public static ContactDetailsFragment newInstance(final String contactKey) {
    final ContactDetailsFragment detailsFragment = new ContactDetailsFragment();
    final Bundle arguments = new Bundle();

    arguments.putString("a_clk", contactKey);
    detailsFragment.setArguments(arguments);

    return detailsFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this, onCreateOptionsMenu is not called and the edit and remove items never appear.
    setHasOptionsMenu(true);
    VeerPreference.initialize(getContext(), false);
  }

  @Override
  public String getLogTag() {
    // The same tag is passed to error reporting when the contact editor cannot be opened.
    return "TAG_202";
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    this.binding = ContactDetailsBinding.inflate(inflater, container, false);
    this.swatchAdapter = new SwatchAdapter(getContext());

    // Six swatch cells per row.
    this.binding.list.setLayoutManager(new GridLayoutManager(getContext(), 6));
    this.binding.list.setHasFixedSize(true);
    this.binding.list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    this.binding.list.setAdapter(this.swatchAdapter);
    // Returning true from a press keeps the rest of the gesture in this listener, so a slide picks
    // a color instead of scrolling the list.
    this.binding.list.setOnTouchListener(new View.OnTouchListener() {
      // Inset in pixels, used both to keep the popup inside its container and as the offset of the
      // first swatch inside the popup.
      final int marginPx = (int) getResources().getDimension(R.dimen.veer_layout_margin_0_5x);

      // Window position of the popup container, refreshed on each press; it turns raw touch X and
      // child positions into container coordinates.
      final int[] windowLocation = new int[2];
      // Reused buffer for the pressed cell's window position, so no array is allocated per press.
      final int[] scratchLocation = new int[2];

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            final View v = binding.list.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (null != v) {
              // Pressing a swatch implies color mode, so the color radio is checked first; once
              // the listener is attached, that also saves usePhoto as false.
              if (!binding.useColorRadio.isChecked()) {
                binding.useColorRadio.setChecked(true);
              }

              // The container's position must be current before positionBubble and updateSelection
              // use it.
              binding.popupContainer.getLocationInWindow(windowLocation);

              final int position = binding.list.getChildAdapterPosition(v);
              final StyleOption swatch = swatchAdapter.getSwatch(position);
              binding.setPalette(swatch);

              // A color2 of 0 marks a one-color palette: the other three swatches are hidden and
              // the popup is measured again at its narrower width, so positionBubble centers it on
              // that width.
              if (0 == swatch.getColor2()) {
                binding.swatchTwo.setVisibility(View.GONE);
                binding.swatchThree.setVisibility(View.GONE);
                binding.swatchFour.setVisibility(View.GONE);

                binding.colorPopup.measure(0, 0);
              }

              revealBubble();
              positionBubble(v);

              // Activating the swatch under the press lets a tap without moving still choose a
              // color.
              updateSelection(motionEvent.getRawX());
            } else {
              // No swatch under the finger: the gesture is declined and later events of it are not
              // delivered here.
              return false;
            }
            break;
          case MotionEvent.ACTION_MOVE:
            updateSelection(motionEvent.getRawX());
            break;
          // A cancelled gesture hides the popup without saving a color, and shows again the extra
          // swatches a one-color palette hid on the press.
          case MotionEvent.ACTION_CANCEL:
            hideBubble();
            showExtraSwatches();
            break;
          case MotionEvent.ACTION_UP:
            // One last update at the release point, so the color read next matches where the
            // finger lifted.
            updateSelection(motionEvent.getRawX());

            final Integer selectedColor = currentSwatchColor();

            hideBubble();

            // Null means no palette is bound or no swatch is activated, for instance when the
            // finger lifts exactly on a boundary between two swatches, and nothing is saved.
            if (null != selectedColor) {
              if (0 == selectedColor) {
                showExtraSwatches();
              }

              if (null != contact) {
                // The color goes on the contact's style, the grid adapter gets the new style, then
                // the contact and the whole configuration are persisted.
                contact.style.setColor(selectedColor);

                swatchAdapter.applyStyle(contact.style);

                VeerPreference.updateContact(contact);
                VeerPreference.saveConfiguration(null);

                // The chosen color is sent as the event's numeric value.
                Analytics.sendEvent(getContext(), "configuration_ui_action", "button_press", "swatch_color", (long) selectedColor);
              }
            }
            break;
        } // end switch

        return true;
      } // end onTouch(View, MotionEvent)

      // With one swatch visible only the first is activated. Otherwise startOfSwatches is the
      // first swatch's left edge on screen: container X plus popup left plus marginPx, to which
      // each swatch's own edges are added. Example: container at 0, popup at 40 and margin 8 give
      // 48; with swatch two spanning 48 to 96 inside, a touch at 120 lies between 96 and 144 and
      // activates it. The first swatch takes anything left of its right edge and the fourth
      // anything right of its left edge, so touches past the popup's ends still pick the end
      // colors.
      private void updateSelection(final float rawX) {
        if (View.GONE == binding.swatchTwo.getVisibility()) {
          binding.swatchOne.setActivated(true);
        } else {
          final int startOfSwatches = marginPx + binding.colorPopup.getLeft() + windowLocation[0];

          binding.swatchOne.setActivated(rawX < startOfSwatches + binding.swatchOne.getRight());
          binding.swatchTwo.setActivated(rawX > startOfSwatches + binding.swatchTwo.getLeft() && rawX < startOfSwatches + binding.swatchTwo.getRight());
          binding.swatchThree.setActivated(rawX > startOfSwatches + binding.swatchThree.getLeft() && rawX < startOfSwatches + binding.swatchThree.getRight());
          binding.swatchFour.setActivated(rawX > startOfSwatches + binding.swatchFour.getLeft());
        }
      } // end updateSelection(float)

      // Checks swatches in order one to four and returns the palette color of the first activated
      // one, or null when no palette is bound or none is activated.
      private Integer currentSwatchColor() {
        final StyleOption palette = binding.getPalette();

        if (null != palette) {
          if (binding.swatchOne.isActivated()) {
            return palette.getColor1();
          } else if (binding.swatchTwo.isActivated()) {
            return palette.getColor2();
          } else if (binding.swatchThree.isActivated()) {
            return palette.getColor3();
          } else if (binding.swatchFour.isActivated()) {
            return palette.getColor4();
          }
        }

        return null;
      } // end currentSwatchColor()

      // centers the popup above the touched swatch, clamped to the frame's margins
      private void positionBubble(final View v) {
        v.getLocationInWindow(scratchLocation);

        // Both positions come from getLocationInWindow, so subtracting gives the swatch's offset
        // inside the popup container.
        final int leftSideOffset = (scratchLocation[0] - windowLocation[0]);
        final int leftCandidate = leftSideOffset + (v.getWidth() / 2) - (binding.colorPopup.getMeasuredWidth() / 2);
        // Clamps between marginPx and the container width minus popup width minus marginPx.
        // Example: container 400, popup 200, margin 8 give a range of 8 to 192, so a candidate of
        // 250 becomes 192.
        final int leftDesired = Math.min(Math.max(leftCandidate, marginPx), binding.popupContainer.getWidth() - binding.colorPopup.getMeasuredWidth() - marginPx);
        // Places the popup's bottom at the swatch's top, but never above the container's top edge.
        final int topDesired = Math.max(0, (scratchLocation[1] - windowLocation[1]) - binding.colorPopup.getHeight());

        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.colorPopup.getLayoutParams();

        // The extra max with marginPx wins when the popup is too wide for the container, where the
        // clamp above yields less than the margin.
        layoutParams.setMargins(Math.max(leftDesired, marginPx), topDesired, layoutParams.rightMargin, layoutParams.bottomMargin);
        binding.colorPopup.setLayoutParams(layoutParams);
      } // end positionBubble(View)
    });

    return this.binding.getRoot();
  }

  @SuppressWarnings("deprecation")
  private void revealBubble() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Radius from the half-width and half-height combined by Pythagoras. Example: a 200 by 60
      // popup gives sqrt(100² + 30²), about 104.
      final int radius = (int) Math.sqrt(Math.pow(binding.colorPopup.getWidth() / 2, 2) + Math.pow(binding.colorPopup.getHeight() / 2, 2));

      // The circle grows from the popup's bottom center, the edge nearest the pressed swatch.
      final Animator reveal =
          ViewAnimationUtils.createCircularReveal(binding.colorPopup, binding.colorPopup.getWidth() / 2, binding.colorPopup.getHeight(), 0, radius);

      reveal.setDuration(100);
      reveal.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
      reveal.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationStart(final Animator animation) {
          // The popup is made visible only when the animation starts, so it never shows at full
          // size before the clip applies.
          binding.colorPopup.setVisibility(View.VISIBLE);
        } // end onAnimationStart(Animator)
      });

      reveal.start();
    } else {
      // Before Lollipop there is no circular reveal, so a 100 ms alpha fade is used instead.
      final Animator fadeIn = ObjectAnimator.ofFloat(binding.colorPopup, View.ALPHA, 0f, 1f);

      fadeIn.setDuration(100);
      fadeIn.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationStart(final Animator animation) {
          binding.colorPopup.setVisibility(View.VISIBLE);
        } // end onAnimationStart(Animator)
      });

      fadeIn.start();
    }
  } // end revealBubble()

  /**
   * Shows again the swatches that a one-color palette hides on the press.
   */
  private void showExtraSwatches() {
    binding.swatchTwo.setVisibility(View.VISIBLE);
    binding.swatchThree.setVisibility(View.VISIBLE);
    binding.swatchFour.setVisibility(View.VISIBLE);
  }

  @SuppressWarnings("deprecation")
  private void hideBubble() {
    // Mirrors revealBubble: the circle shrinks from the same radius to 0 toward the bottom center.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final int radius = (int) Math.sqrt(Math.pow(binding.colorPopup.getWidth() / 2, 2) + Math.pow(binding.colorPopup.getHeight() / 2, 2));

      final Animator reveal =
          ViewAnimationUtils.createCircularReveal(binding.colorPopup, binding.colorPopup.getWidth() / 2, binding.colorPopup.getHeight(), radius, 0);

      reveal.setDuration(100);
      reveal.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
      reveal.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(final Animator animation) {
          // Hidden only after the animation ends, so the shrinking clip stays on screen; INVISIBLE
          // keeps the popup's layout size for the next press.
          binding.colorPopup.setVisibility(View.INVISIBLE);
        } // end onAnimationEnd(Animator)
      });

      reveal.start();
    } else {
      final Animator fadeOut = ObjectAnimator.ofFloat(binding.colorPopup, View.ALPHA, 1f, 0f);

      fadeOut.setDuration(100);
      fadeOut.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(final Animator animation) {
          binding.colorPopup.setVisibility(View.INVISIBLE);
        } // end onAnimationEnd(Animator)
      });

      fadeOut.start();
    }
  } // end hideBubble()

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    // The key must be read before the loader starts, because onCreateLoader passes contactKey to
    // it.
    this.contactKey = getArguments().getString("a_clk");

    // Id 51112 is checked again in onLoadFinished; initLoader reuses an existing loader with this
    // id when the view is created again.
    getLoaderManager().initLoader(51112, null, this);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.contactdetails, menu);
  } // end onCreateOptionsMenu(Menu, MenuInflater);

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Opens the intent built by ContactIntents.editContact; if no app handles it, the error is
      // reported instead of crashing.
      case R.id.action_contacts: {
        if (null != this.contact) {
          try {
            startActivity(ContactIntents.editContact(getContext(), contact));

            Analytics.sendEvent(getContext(), "configuration_ui_action", "menuitem_press", "contact_edit");
          } catch (ActivityNotFoundException e) {
            ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_202", e);
          }
        }

        // The item counts as handled even when the contact has not loaded yet.
        return true;
      } // end case R.id.action_contacts

      case R.id.action_remove: {
        if (null != this.contact) {
          Analytics.sendEvent(getContext(), "configuration_ui_action", "menuitem_press", "contact_removefavorite");

          // Removes the contact by lookup key, persists the configuration, and closes the host
          // activity, since the screen no longer has a contact to show.
          VeerPreference.removeContact(contact.lookupKey);
          VeerPreference.saveConfiguration(null);

          getActivity().finish();
        }

        return true;
      } // end case R.id.action_remove

      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  } // end onOptionsItemSelected(MenuItem)

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The contact may still be null here if the load has not finished; onLoadFinished passes it to
    // the host again once loaded.
    if (getActivity() instanceof ContactDetailsActivity) {
      final ContactDetailsActivity detailsActivity = (ContactDetailsActivity) getActivity();

      detailsActivity.bindContact(contact);
    }
  } // end onActivityCreated(Bundle)

  @Override public void onDestroy() {
    super.onDestroy();

    if (null != contact) {
      // Asks the widget provider to refresh for this contact so style changes made here appear
      // there.
      VeerContactAppWidgetProvider.updateForLookupKey(getContext(), contact.lookupKey);
    }
  }

  /**
   * Switching radios fires this twice, once unchecking and once checking; only the checked call
   * writes the style, so one switch saves once, while the analytics event is sent for both calls.
   */
  @Override public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {

    switch (compoundButton.getId()) {
      case R.id.useColorRadio: {

        Analytics.sendEvent(getContext(), "configuration_ui_action", "radiobutton_press", "use_color");

        if (isChecked && null != contact) {
          contact.style.setUsePhoto(false);

          VeerPreference.updateContact(contact);
          VeerPreference.saveConfiguration(null);
        }
        break;
      }

      case R.id.usePhotoRadio: {

        Analytics.sendEvent(getContext(), "configuration_ui_action", "radiobutton_press", "use_photo");

        if (isChecked && null != contact) {
          contact.style.setUsePhoto(true);

          VeerPreference.updateContact(contact);
          VeerPreference.saveConfiguration(null);
        }
        break;
      }
    }
  } // end onCheckedChanged(CompoundButton, boolean)

  /**
   * Builds one row per configured action name that ShareAction.forName resolves, skipping names it
   * returns null for.
   */
  private void populateRows() {
    final Context context = getContext();
    final LayoutInflater inflater = LayoutInflater.from(context);

    // Clearing first keeps rows from doubling when the loader delivers again.
    binding.detailsContainer.removeAllViews();

    for (final String actionName : VeerPreference.getActions()) {
      final ShareAction shareAction = ShareAction.forName(context, actionName);
      final int accentColor = android.support.v4.content.ContextCompat.getColor(context, R.color.veer_brand_accent);

      if (null != shareAction) {
        // Attaching at inflation adds the row to the container right away.
        final ContactDetailsItemBinding actionRow = ContactDetailsItemBinding.inflate(inflater, binding.detailsContainer, true);

        actionRow.setItem(shareAction);
        actionRow.statusIcon.setColorFilter(accentColor);

        addDetailRows(actionRow, shareAction);
      }
    }
  } // end populateRows()

  @SuppressWarnings("ConstantConditions")
  private void addDetailRows(final ContactDetailsItemBinding actionRow, final ShareAction shareAction) {
    final Context context = getContext();
    final LayoutInflater inflater = LayoutInflater.from(context);

    final List<TargetValidityDependency> callbacks = shareAction.getCallbacks();
    final List<android.support.v4.util.Pair<TargetValidityDependency, VeerTarget>> invalidTargets = new ArrayList<>();
    final List<VeerTarget> targets = shareAction.targets(this.contact);

    // An explicit iterator lets invalid targets be removed from the list while walking it.
    final Iterator<VeerTarget> targetIterator = targets.iterator();

    // first evaluate whether all default targets are valid
    if (null != callbacks) {
      while (targetIterator.hasNext()) {
        final VeerTarget target = targetIterator.next();
        boolean validTarget = true;

        // All callbacks run even after one rejects the target, so each rejection message is
        // collected.
        for (final TargetValidityDependency callback : callbacks) {
          if (!callback.isValidTarget(context, shareAction, this.contact, target)) {
            invalidTargets.add(new android.support.v4.util.Pair<>(callback, target));
            validTarget = false;
          }
        }

        if (!validTarget) {
          targetIterator.remove();
        }
      }
    }

    // preload any errors
    for (final TargetDependency rule : shareAction.getRules()) {
      if (!rule.isSatisfied(context, shareAction, this.contact)) {
        final ProblemBinding problemBinding = ProblemBinding.inflate(inflater, actionRow.problemsContainer, true);
        problemBinding.description.setText(rule.getMessage(context, shareAction, this.contact));
        // LinkMovementMethod makes links in the message text clickable.
        problemBinding.description.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }

    // add a row for each valid target value
    for (final VeerTarget target : targets) {
      final ProblemBinding problemBinding = ProblemBinding.inflate(inflater, actionRow.problemsContainer, true);
      problemBinding.icon.setImageResource(R.drawable.ic_target_24);
      problemBinding.description.setText(target.getDisplayValue());
      problemBinding.description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // preload any invalid target values
    for (final android.support.v4.util.Pair<TargetValidityDependency, VeerTarget> invalidTarget : invalidTargets) {
      final ProblemBinding problemBinding = ProblemBinding.inflate(inflater, actionRow.problemsContainer, true);
      problemBinding.description.setText(invalidTarget.first.getInvalidMessage(context, shareAction, this.contact, invalidTarget.second));
      problemBinding.description.setMovementMethod(LinkMovementMethod.getInstance());
    }
  } // end addDetailRows(ContactDetailsItemBinding, ShareAction)

  @Override
  public android.support.v4.content.Loader<List<Contact>> onCreateLoader(final int id, final Bundle bundle) {
    // Loads only this contact: a one-element list holding contactKey, plus the configured action
    // names.
    return new ActionLoader(getContext(),
        new ArrayList<String>() {
          {
            add(contactKey);
          }
        },
        VeerPreference.getActions());
  }

  @Override
  public void onLoadFinished(final android.support.v4.content.Loader<List<Contact>> loader, final List<Contact> contacts) {
    // An empty result leaves the fragment unbound and contact null.
    if (51112 == loader.getId() && contacts.size() > 0) {
      this.contact = contacts.get(0);
      this.binding.setItem(this.contact);

      if (getActivity() instanceof ContactDetailsActivity) {
        final ContactDetailsActivity detailsActivity = (ContactDetailsActivity) getActivity();

        detailsActivity.bindContact(this.contact);
      }

      // The grid adapter gets the loaded contact's style.
      this.swatchAdapter.applyStyle(this.contact.style);

      // Radio changes save the contact only from this point on.
      binding.usePhotoRadio.setOnCheckedChangeListener(this);
      binding.useColorRadio.setOnCheckedChangeListener(this);

      if (null != this.contact) {
        populateRows();
      }
    } // end if
  } // end onLoadFinished(Loader<List<Contact>>, List<Contact>)

  @Override
  public void onLoaderReset(final android.support.v4.content.Loader<List<Contact>> loader) {
    loader.getId();
  }

}
