/*
 * Shows the details of one share action, chosen by the name passed to newInstance, and lets the
 * user set per-contact favorites for it. Once the view exists, onViewCreated resolves the action,
 * fills in its description, adds a problem row for each unmet precondition, builds the shared app
 * adapter and starts a loader. When the loader delivers contacts, onLoadFinished adds one options
 * row per contact, with spinners preselected from that contact's stored favorites. The selection
 * listeners write each change back through VeerPreference and save the configuration. The options
 * menu removes the action from the configuration and finishes the host activity.
 */
package it.syvelio.android.veer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import it.syvelio.android.veer.binding.ActionAdvancedOptionBinding;
import it.syvelio.android.veer.binding.ActionDetailsBinding;
import it.syvelio.android.veer.binding.ProblemBinding;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.dependency.ResolverDependency;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.text.TextStyler;
import it.syvelio.android.veer.util.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionDetailsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<Contact>> {
	/**
	 * Built once in onViewCreated and shared by every contact's run-with spinner; each row is a
	 * map with icon and name, and rows for real apps also carry a package.
	 */
	private SimpleAdapter appAdapter;
	/**
	 * Resolved from the a_aid argument in onViewCreated; when forName returns null, the
	 * description, problems, adapter and loader are all skipped.
	 */
	private ShareAction actionItem;
	/**
	 * Inflated in onCreateView; every later callback reads its views, so none of them may run
	 * before that.
	 */
	private ActionDetailsBinding binding;

	public ActionDetailsFragment() {
		// Required empty public constructor
	}

	/**
	 * The name is stored under a_aid in the arguments, which onViewCreated reads back; arguments
	 * are kept when the fragment is recreated, while constructor parameters would not be.
	 */
	public static ActionDetailsFragment newInstance(String actionName) {
		ActionDetailsFragment fragment = new ActionDetailsFragment();
		Bundle args = new Bundle();
		args.putString("a_aid", actionName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the remove item does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
															Bundle savedInstanceState) {
		binding = ActionDetailsBinding.inflate(inflater, container, false);
		// Lets links inside the styled description respond to taps.
		binding.description.setMovementMethod(LinkMovementMethod.getInstance());

		return binding.getRoot();
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		Context context = getContext();
		actionItem = ShareAction.forName(context, getArguments()
				.getString("a_aid"));

		if (actionItem != null) {
			binding.description.setText(TextStyler.colorDelimited(
					actionItem.getDescription(context), '\u00b0',
					TextStyler.getPrimaryTextColor(context)));

			// Set when any precondition fails; the problems section is only ever made visible
			// here, never hidden.
			boolean showProblem = false;
			// Adding preconditions
			for (ResolverDependency dependency : actionItem
					.getPreconditions()) {
				if (!dependency.isSatisfied(context,
						actionItem, null)) {
					// Each unmet dependency inflates its own row straight into problemsContainer
					// (attach set to true), so rows appear in precondition order.
					ProblemBinding problemBinding = ProblemBinding
							.inflate(LayoutInflater
											.from(context),
									binding.problemsContainer, true);
					problemBinding.description.setText(dependency
							.getMessage(context, actionItem, null));
					// The problem message may contain links, so they are made tappable too.
					problemBinding.description
							.setMovementMethod(LinkMovementMethod.getInstance());
					showProblem = true;
				}
			}

			if (showProblem) {
				binding.problemsLayout.setVisibility(View.VISIBLE);
			}

			// Must be built before the loader starts, because onLoadFinished hands appAdapter to
			// every contact's spinner.
			appAdapter = buildAppAdapter();
			// Id 297 has to match the checks in onCreateLoader and onLoadFinished; passing this
			// registers the fragment for those callbacks.
			getLoaderManager().initLoader(297, null, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actiondetails, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_remove) {
			if (actionItem != null) {
				Analytics.sendEvent(getContext(),
						"configuration_ui_action",
						"menuitem_press",
						"action_removefavorite");

				VeerPreference.removeAction(actionItem.getName());
				VeerPreference.saveConfiguration(null);
				getActivity().finish();
			}

			// The item counts as handled even when actionItem is null, in which case it does
			// nothing.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
		// Only id 297 is served; any other id gets null.
		if (id != 297) {
			return null;
		}

		// ActionLoader takes a list of action names; here the list holds only this action's name.
		ArrayList<String> actions = new ArrayList<>();
		actions.add(actionItem.getName());
		return new ActionLoader(getContext(), actions);
	}

	@Override
	public void onLoadFinished(
			Loader<List<Contact>> loader,
			List<Contact> contacts) {
		if (loader.getId() == 297) {
			binding.progressBar.setVisibility(View.GONE);

			// onLoadFinished can run again when the loader reports new data, so old rows are
			// cleared first; otherwise each contact would be listed twice.
			binding.contactOptions.removeAllViews();
			for (final Contact contact : contacts) {
				ActionAdvancedOptionBinding advancedOptionBinding =
						ActionAdvancedOptionBinding
								.inflate(LayoutInflater.from(getContext()),
										binding.contactOptions, true);
				advancedOptionBinding.setItem(contact);

				// The run-with spinner is set up only for actions without a fixed package; for the
				// others it is left untouched and no package favorite is written here.
				if (!actionItem.hasPackage()) {
					advancedOptionBinding.runWithSpinner.setVisibility(View.VISIBLE);
					advancedOptionBinding.runWithSpinner.setAdapter(appAdapter);
					// Preselects the row whose package equals the contact's stored favorite for
					// this action; with no favorite or no match the spinner keeps its first row.
					selectSpinnerPackage(advancedOptionBinding.runWithSpinner, contact
							.getFavoritePackage(actionItem.getName()));
					advancedOptionBinding.runWithSpinner
							.setOnItemSelectedListener(packageSelectionListener(contact));
				}

				// Unlike the shared app adapter, targets depend on the contact, so each row gets
				// its own adapter.
				advancedOptionBinding.runOnSpinner.setAdapter(buildTargetAdapter(contact));
				selectSpinnerValue(advancedOptionBinding.runOnSpinner,
						contact.getFavoriteTarget(actionItem.getName()));
				advancedOptionBinding.runOnSpinner
						.setOnItemSelectedListener(valueSelectionListener(contact));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Contact>> loader) {
	}

	@Override
	public String getLogTag() {
		return "TAG_200";
	}

	/**
	 * Rows are built this way: with no compatible activity, one warning row without a package;
	 * with two or more, a leading use-default row without a package, then one row per non-null
	 * ResolveInfo with its package name. For example, three matches give four rows, the first
	 * mapping to a null package, while a single match gets no default row.
	 */
	@SuppressWarnings("unchecked")
	private SimpleAdapter buildAppAdapter() {
		ArrayList infos = new ArrayList<>();
		List<ResolveInfo> compatibles = actionItem.queryActivities(getContext());

		if (compatibles.size() == 0) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("icon", R.drawable.ic_warning_24);
			map.put("name", getString(R.string.label_no_compatible_app_found));
			infos.add(map);

		} else {
			if (compatibles.size() > 1) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("icon", R.drawable.ic_help_24);
				map.put("name", getString(R.string.label_use_default_app));
				infos.add(map);
			}

			PackageManager packageManager = getContext().getPackageManager();
			for (ResolveInfo compatible : compatibles) {
				if (compatible != null) {
					HashMap<String, Object> map = new HashMap<>();
					map.put("icon", compatible.loadIcon(packageManager));
					map.put("name", getString(R.string.label_run_with) + " " + compatible
							.loadLabel(packageManager));
					map.put("package", compatible.activityInfo.packageName);
					infos.add(map);
				}
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(getContext(),
				infos, R.layout.dropdownitem_thin,
				new String[] { "icon", "name" },
				new int[] { android.R.id.icon, android.R.id.text1 });

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// SimpleAdapter binds ImageViews on its own only from resource ids or strings, so
				// Drawable app icons are set here; returning false hands every other value back to
				// the default binding.
				if (view instanceof ImageView && data instanceof Drawable) {
					((ImageView) view).setImageDrawable((Drawable) data);
					return true;
				} else
					return false;
			}
		});

		return adapter;
	}

	/**
	 * Scans for the first row whose package equals packageName; rows without a package never
	 * match, because equals against null is false. A null packageName leaves the selection
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void selectSpinnerPackage(Spinner spinner, String packageName) {
		if (packageName != null) {
			android.widget.Adapter adapter = spinner.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				HashMap<String, Object> item = (HashMap<String, Object>) spinner.getAdapter().getItem(i);
				if (packageName.equals(item.get("package"))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Selecting a row stores its package as the contact's favorite for this action; the warning
	 * and use-default rows store null. Every change updates the contact and saves the whole
	 * configuration at once.
	 */
	@SuppressWarnings({ "unchecked" })
	private AdapterView.OnItemSelectedListener packageSelectionListener(final Contact contact) {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> selectedItem = (HashMap<String, Object>)parent.getAdapter().getItem(position);

				contact.putFavoritePackage(actionItem.getName(), (String)selectedItem.get("package"));

				// Saving preferences when favorites empties or changes
				VeerPreference.updateContact(contact);
				VeerPreference.saveConfiguration(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				contact.putFavoritePackage(actionItem.getName(), null);

				// Saving preferences when favorites empties or changes
				VeerPreference.updateContact(contact);
				VeerPreference.saveConfiguration(null);
			}
		};
	}

	/**
	 * Same row scheme as the app adapter: one warning row when the action has no targets for this
	 * contact, a choose-every-time row first when there are two or more, then one row per target
	 * carrying its value. No ViewBinder is needed, because every icon here is a resource id.
	 */
	@SuppressWarnings("unchecked")
	private SimpleAdapter buildTargetAdapter(Contact contact) {
		ArrayList infos = new ArrayList<>();
		ArrayList<VeerTarget> targets = actionItem.targets(contact);

		if (targets.size() == 0) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("icon", R.drawable.ic_warning_24);
			map.put("name", getString(R.string.label_no_target));
			infos.add(map);
		} else {
			if (targets.size() > 1) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("icon", R.drawable.ic_help_24);
				map.put("name", getString(R.string.label_choose_target_every_time));
				infos.add(map);
			}

			for (VeerTarget target : targets) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("icon", R.drawable.ic_target_24);
				map.put("name", getString(R.string.label_run_on) + " " + target.getDisplayValue());
				map.put("value", target.getValue());
				infos.add(map);
			}
		}

		return new SimpleAdapter(getContext(),
				infos, R.layout.dropdownitem_thin,
				new String[]{"icon", "name"},
				new int[]{android.R.id.icon, android.R.id.text1});
	}

	/**
	 * Works like selectSpinnerPackage but compares against the value key; the warning and
	 * choose-every-time rows have no value and never match.
	 */
	@SuppressWarnings("unchecked")
	private void selectSpinnerValue(Spinner spinner, String value) {
		if (value != null) {
			android.widget.Adapter adapter = spinner.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				HashMap<String, Object> item = (HashMap<String, Object>) spinner.getAdapter().getItem(i);
				if (value.equals(item.get("value"))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Stores the selected row's value as the contact's favorite target; the header rows store
	 * null, which is the same result as losing the selection.
	 */
	@SuppressWarnings("unchecked")
	private AdapterView.OnItemSelectedListener valueSelectionListener(final Contact contact) {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> selectedItem = (HashMap<String, Object>)parent.getAdapter().getItem(position);

				contact.putFavoriteTarget(actionItem.getName(), (String)selectedItem.get("value"));

				// Saving preferences when favorites empties or changes
				VeerPreference.updateContact(contact);
				VeerPreference.saveConfiguration(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				contact.putFavoriteTarget(actionItem.getName(), null);

				// Saving preferences when favorites empties or changes
				VeerPreference.updateContact(contact);
				VeerPreference.saveConfiguration(null);
			}
		};
	}
}
