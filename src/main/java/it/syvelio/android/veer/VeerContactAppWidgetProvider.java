/*
 * Renders home-screen widgets that each show one contact: every update finds the widget's stored
 * configuration and contact, draws the contact's photo or an initials circle, and pushes
 * RemoteViews whose clicks open the panel activity. The static helpers broadcast
 * ACTION_APPWIDGET_UPDATE so that onUpdate runs for chosen widget IDs. Callbacks copy context,
 * resources, manager, widget ID and options into instance fields before calling updateWidget,
 * which then sets the style flags and accent colour that the paint getters and
 * updateLayoutVisibility read, so that order must hold. The widget's size decides which details,
 * backgrounds, header and action rows appear; when no configuration or contact resolves, a
 * settings icon opening the configuration activity is shown instead.
 */
package it.syvelio.android.veer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.ContactWidgetConfiguration;
import it.syvelio.android.veer.util.ColorResolver;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.util.PhotoCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Instance fields carry the state of the widget currently being drawn; onUpdate overwrites them
 * for each ID in turn, so the private helpers only read values for the widget in progress.
 */
public class VeerContactAppWidgetProvider extends AppWidgetProvider {

    /** Flat list of all action {@link android.widget.ImageView} IDs, five per row; 0 marks a slot without a view. */
    public static final int[] actionIds = new int[] {
            R.id.action0,
            R.id.action1,
            R.id.action2,
            R.id.action3,
            R.id.action4,
            R.id.action5,
            R.id.action6,
            R.id.action7,
            R.id.action8,
            R.id.action9,
            R.id.action10,
            R.id.action11,
            R.id.action12,
            R.id.action13,
            0,
            R.id.action15,
            R.id.action16,
            0,
            0,
            0,
            R.id.action20,
            R.id.action21,
            0,
            0,
            0
    };

    /**
     * Flat list of all the row layouts that hold {@link #actionIds}.
     */
    public static final int[] actionLayoutIds = new int[] {
            R.id.actionLayout0,
            R.id.actionLayout1,
            R.id.actionLayout2,
            R.id.actionLayout3,
            R.id.actionLayout4
    };

    private Context context;

    private Resources resources;

    private AppWidgetManager appWidgetManager;

    /**
     * ID of the widget being drawn; set before every call to updateWidget.
     */
    private Integer appWidgetId;

    /**
     * Size options of the widget being drawn; null means updateWidget fetches them from the
     * manager on JELLY_BEAN and later.
     */
    private Bundle options;

    private RemoteViews remoteViews;

    /**
     * Contact matched to the configuration; updateWidget only assigns it when a lookup key
     * matches, so it must be cleared beforehand to avoid reusing an earlier match.
     */
    private Contact contact;

    private ContactWidgetConfiguration widgetConfiguration;

    /**
     * Minimum width in dp, compared against 180 and converted to pixels in computeActionsPerRow.
     */
    private Integer minWidth;

    /**
     * Minimum height in dp, compared against 110 and converted to pixels in computeRowCount.
     */
    private Integer minHeight;

    /**
     * True only for widget style 2, whose layout has a header view.
     */
    private Boolean hasHeader;

    /**
     * True only for style 2; swaps the circle and text colours of the initials placeholder.
     */
    private Boolean invertColors;

    /**
     * Pixel diameter of an action circle, also used as the size of the contact placeholder bitmap
     * and for scaling its text.
     */
    private Integer diameter;

    /**
     * Colour tinting the style 2 header and the placeholder; read by both paint getters, so it
     * must be set before they are called.
     */
    private Integer accentColor;

    private Paint textPaint;

    private Paint circlePaint;

    /**
     * Created on first use by getBitmapCache; holds rasterized icons for releases below Lollipop.
     */
    private LoadingCache<Integer, Bitmap> bitmapCache;

    public static void updateAll(Context context) {
        // With no placed widgets the broadcast still goes out, carrying an empty ID array.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        sendUpdateBroadcast(context, appWidgetManager.getAppWidgetIds(new ComponentName(context, VeerContactAppWidgetProvider.class)));
    }

    /** Trigger an update for all widget configurations matching the provided lookup key */
    public static void updateForLookupKey(Context context, String lookupKey) {
        // Preferences must be initialized before the stored widget configurations can be read.
        VeerPreference.initialize(context, false);
        List<Integer> appWidgetIds = new ArrayList<Integer>();
        for (ContactWidgetConfiguration configuration : VeerPreference.getWidgetConfigurations()) {
            if (configuration.getContactLookupKey().equals(lookupKey)) {
                appWidgetIds.add(configuration.getAppWidgetId());
            }
        }
        // Unboxed into an int array because sendUpdateBroadcast takes int varargs.
        int[] ids = new int[appWidgetIds.size()];
        for (int i = 0; i < appWidgetIds.size(); i++) {
            ids[i] = appWidgetIds.get(i);
        }
        sendUpdateBroadcast(context, ids);
    }

    /** Trigger an update for all specified IDs. */
    public static void sendUpdateBroadcast(Context context, int... appWidgetIds) {
        // The explicit component means only this provider receives the broadcast;
        // AppWidgetProvider hands it to onUpdate with the IDs from the extra.
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context,
                VeerContactAppWidgetProvider.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VeerPreference.initialize(context, false);
        this.context = context;
        this.resources = context.getResources();
        this.appWidgetManager = appWidgetManager;
        // Read once before the loop because every widget uses the same dimension.
        this.diameter = resources.getDimensionPixelSize(R.dimen.veer_action_diameter);
        for (int appWidgetId : appWidgetIds) {
            this.appWidgetId = appWidgetId;
            // Clearing options and contact per widget stops one widget's size or contact from
            // carrying into the next; null options makes updateWidget fetch this widget's own
            // options.
            this.options = null;
            this.contact = null;
            updateWidget();
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        VeerPreference.initialize(context, false);
        this.context = context;
        this.resources = context.getResources();
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        // The new bounds are kept so updateWidget uses them directly instead of asking the
        // manager.
        this.options = newOptions;
        this.diameter = resources.getDimensionPixelSize(R.dimen.veer_action_diameter);
        updateWidget();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        VeerPreference.initialize(context, false);
        for (int appWidgetId : appWidgetIds) {
            VeerPreference.removeWidgetConfiguration(appWidgetId);
        }
        // Saved once after all removals instead of once per deleted widget.
        VeerPreference.saveConfiguration(null);
    }

    private void updateWidget() {
        // Counts the three ways an update can fail: no configuration, no matching contact, or no
        // contact bitmap; any of them leads to the empty layout below.
        int errors = 0;
        Bitmap contactBitmap = null;
        this.widgetConfiguration = VeerPreference.findWidgetConfiguration(appWidgetId);
        if (widgetConfiguration != null) {
            List<Contact> contacts = VeerPreference.getAllContacts();
            // Linear scan over all stored contacts; the first one whose lookup key matches the
            // configuration wins.
            for (Contact existingContact : contacts) {
                if (widgetConfiguration.getContactLookupKey().equals(existingContact.lookupKey)) {
                    this.contact = existingContact;
                    break;
                }
            }
            if (this.contact != null) {
                // Style 2 is the only style with a header and inverted placeholder colours.
                if (widgetConfiguration.getAppWidgetStyle() != 2) {
                    this.hasHeader = false;
                    this.invertColors = false;
                } else {
                    this.hasHeader = true;
                    this.invertColors = true;
                }
                // The display name is not stored with the contact, so it is loaded before the colour
                // is derived from it.
                new ActionLoader(context, Collections.singletonList(contact.lookupKey), null).getContacts();
                // Must run before the paint getters on the next line, which colour the circle and
                // text from accentColor.
                this.accentColor = resolveAccentColor(this.resources, contact);
                contactBitmap = createContactBitmap(context, contact.lookupKey, this.diameter, getTextPaint(), getCirclePaint());
                if (contactBitmap == null) {
                    errors++;
                }
            } else {
                errors++;
            }
        } else {
            errors++;
        }

        if (errors == 0) {
            // Build Intent and RemoteViews handling both regular and Material style widgets
            final PendingIntent baseIntent = PendingIntent.getActivity(context, 0,
                    VeerPanelActivity.createIntentForContact(context, contact.lookupKey),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Style 2 uses the material layout, whose header is tinted with the accent colour
            // through setColorFilter.
            if (widgetConfiguration.getAppWidgetStyle() != 2) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_contact);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_contact_material);
                remoteViews.setInt(R.id.header, "setColorFilter", accentColor);
            }

            // Bind contact details

            remoteViews.setImageViewBitmap(R.id.contactThumb, contactBitmap);
            // The photo, name and description all share one PendingIntent, so each opens the panel
            // for this contact.
            remoteViews.setOnClickPendingIntent(R.id.contactThumb, baseIntent);
            remoteViews.setTextViewText(R.id.contactName, contact.displayName);
            remoteViews.setOnClickPendingIntent(R.id.contactName, baseIntent);
            final String description = contact.getSummary();
            // With a null summary the description view keeps whatever visibility the layout gives
            // it.
            if (description != null) {
                remoteViews.setViewVisibility(R.id.contactDescription, View.VISIBLE);
                remoteViews.setTextViewText(R.id.contactDescription, description);
                remoteViews.setOnClickPendingIntent(R.id.contactDescription, baseIntent);
            }

            // Handle how contact details (including icons) are displayed based on the widget dimensions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Null when called from onUpdate; set when called from onAppWidgetOptionsChanged.
                if (options == null) {
                    options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                }
                minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                updateLayoutVisibility();
            } else {
                // Without size options, fixed dimension values are used; complexToFloat returns
                // the stored number without converting units, so the values stay in dp like the
                // option values.
                TypedValue outValue = new TypedValue();
                resources.getValue(R.dimen.veer_appwidget_contact_minwidth_ics, outValue, true);
                minWidth = (int) TypedValue.complexToFloat(outValue.data);
                resources.getValue(R.dimen.veer_appwidget_contact_minheight_ics, outValue, true);
                minHeight = (int) TypedValue.complexToFloat(outValue.data);
                updateLayoutVisibility();
            }

            // Push update for this widget to the home screen
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // No usable configuration or contact, show an icon to trigger the configuration activity
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_contact_empty);
            // Below Lollipop the icon is sent as a bitmap rasterized through getBitmapCache
            // instead of as a resource ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                remoteViews.setImageViewResource(R.id.emptyView, R.drawable.ic_menu_settings);
            } else {
                try {
                    remoteViews.setImageViewBitmap(R.id.emptyView, getBitmapCache().get(R.drawable.ic_menu_settings));
                } catch (ExecutionException e) {
                    // If rasterizing fails, the view has no image but still gets its click intent
                    // below.
                    ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_406", e);
                }
            }
            // Tapping the empty widget opens configuration for this widget ID.
            Intent clickIntent = AppWidgetContactConfigurationActivity.createIntent(context, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            remoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Requires remoteViews, widgetConfiguration, minWidth, minHeight and hasHeader to be set by
     * updateWidget. For example at 250 x 100 dp on a style other than 2: details are shown, the
     * background is shown because the width reaches 180, and the header and all action rows are
     * hidden because the height is below 110.
     */
    private void updateLayoutVisibility() {
        // Show or hide contact details based on configured size
        if (minWidth >= 180) {
            remoteViews.setViewVisibility(R.id.contactDetails, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.contactDetails, View.GONE);
        }

        // Hide background view if the widget is small in both dimensions
        if (widgetConfiguration.getAppWidgetStyle() != 2) {
            if (minWidth < 180 && minHeight < 110) {
                remoteViews.setViewVisibility(R.id.containerBackgound, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.containerBackgound, View.VISIBLE);
            }
        } else {
            // The material style ignores width here: only the height decides between a transparent
            // and a drawn background.
            if (minHeight < 110) {
                remoteViews.setInt(R.id.container, "setBackgroundResource", android.R.color.transparent);
            } else {
                remoteViews.setInt(R.id.container, "setBackgroundResource", R.drawable.appwidget_contact_background_material);
            }
        }

        // If the widget is too short, don't display icons
        if (minHeight >= 110) {
            // Header visibility is only changed for style 2, the only style with a header.
            if (hasHeader) {
                remoteViews.setViewVisibility(R.id.header, View.VISIBLE);
            }
            final List<String> actions = VeerPreference.getActions();
            // Columns follow the width and rows follow the height and the number of configured
            // actions.
            final int actionsPerRow = computeActionsPerRow(context, minWidth);
            final int rowCount = computeRowCount(context, minHeight, actionsPerRow, actions.size());
            bindActionIcons(actions, rowCount, actionsPerRow);
        } else {
            if (hasHeader) {
                remoteViews.setViewVisibility(R.id.header, View.GONE);
            }
            // Hiding the row layouts also hides every action view inside them.
            for (int id : actionLayoutIds) {
                remoteViews.setViewVisibility(id, View.GONE);
            }
        }
    }

    /**
     * Bind the icons and intents for the given actions, hiding unused rows
     * and {@link android.widget.ImageView} buttons.
     */
    private void bindActionIcons(List<String> actions, int rows, int columns) {
        // Show only the rows in use
        for (int row = 0; row < actionLayoutIds.length; row++) {
            // Rows beyond the needed count are hidden so they take no space.
            if (row < rows) {
                remoteViews.setViewVisibility(actionLayoutIds[row], View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(actionLayoutIds[row], View.GONE);
            }
        }

        // Every slot is hidden first so that actions removed since the last update do not linger;
        // 0 entries have no view and are skipped.
        for (int id : actionIds) {
            if (id != 0) {
                remoteViews.setViewVisibility(id, View.GONE);
            }
        }

        // Actions beyond the grid capacity are dropped; when rows or columns is 0 this is 0, so
        // the loop below, which divides by columns, never runs.
        int boundActionCount = Math.min(actions.size(), columns * rows);
        // Columns shrink to spread actions evenly across rows: with 7 actions, 2 rows and 5
        // columns, ceil(3.5) = 4 gives rows of 4 and 3 instead of 5 and 2.
        columns = Math.min((int) Math.ceil((float) actions.size() / (float) rows), columns);

        for (int i = 0; i < boundActionCount; i++) {
            // Maps position i into the flat actionIds list, which has a stride of five per row:
            // with 4 columns, i = 5 is row 1, column 1, index 6.
            int index = ((i / columns) * 5) + (i % columns);
            remoteViews.setViewVisibility(actionIds[index], View.VISIBLE);
            // When forName returns null the slot stays visible with no icon and no click intent.
            final ShareAction action = ShareAction.forName(context, actions.get(i));
            if (action != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    remoteViews.setImageViewResource(actionIds[index], action.getIconRes());
                } else {
                    try {
                        remoteViews.setImageViewBitmap(actionIds[index], getBitmapCache().get(action.getIconRes()));
                    } catch (ExecutionException e) {
                        ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_406", e);
                    }
                }
                final Intent clickIntent = VeerPanelActivity.createIntentForAction(context, contact.lookupKey, action.getName());
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                remoteViews.setOnClickPendingIntent(actionIds[index], pendingIntent);
            }
        }
    }

    /** Compute the maximum number of actions than can fit in the given width, at most five. */
    private static int computeActionsPerRow(Context context, int minWidth) {
        // Counts how many circles, with margins between them, fit in the width minus padding on
        // both sides. Example with 300 px width, 48 px diameter, 8 px margin, 16 px padding: 268
        // px remain; five circles need 272 px, so four fit. Returns 0 if not even one fits.
        final Resources res = context.getResources();

        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth,
                res.getDisplayMetrics());
        final int diameter = (int) res.getDimension(R.dimen.veer_action_diameter);
        final int margin = (int) res.getDimension(R.dimen.veer_layout_margin_0_5x);
        final int padding = (int) res.getDimension(R.dimen.veer_layout_margin_1x);

        int actionCount = 0;
        for (int i = 0; i < 5; i++) {
            if ((diameter * (i + 1)) + (margin * i) > width - (padding * 2)) {
                break;
            }
            actionCount = i + 1;
        }
        return actionCount;
    }

    /** Compute the maximum number of rows that should be shown in given vertical space. */
    private static int computeRowCount(Context context, int minHeight, int columns, int actionCount) {
        // Reserves padding on both sides plus one extra diameter and margin, then stacks rows of
        // one diameter each, up to the number of row layouts. Example with 330 px height, 48 px
        // diameter, 8 px margin, 16 px padding: 242 px remain, so five rows of 48 fit.
        Resources res = context.getResources();

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minHeight,
                res.getDisplayMetrics());
        int diameter = (int) res.getDimension(R.dimen.veer_action_diameter);
        int margin = (int) res.getDimension(R.dimen.veer_layout_margin_0_5x);
        final int padding = (int) res.getDimension(R.dimen.veer_layout_margin_1x);

        int rowCount = 0;
        for (int i = 0; i < actionLayoutIds.length; i++) {
            if ((diameter * (i + 1)) > (height - (padding * 2) - diameter - margin)) {
                break;
            }
            rowCount = i + 1;
        }

        // Caps rows at what the actions need: 7 actions in 4 columns need ceil(1.75) = 2 rows.
        // With 0 columns the division yields Infinity and the height-based count stays; with 0
        // actions as well it yields NaN, which casts to 0.
        rowCount = (int) Math.min(Math.ceil((float) actionCount / (float) columns), rowCount);
        return rowCount;
    }

    private static int resolveAccentColor(Resources resources, Contact contact) {
        // A colour of 0 means the contact has none set, so one is derived from the display name;
        // nullToEmpty keeps a null name from reaching the resolver.
        final int colorFromContact = contact.style.getColor();
        if (colorFromContact == 0) {
            return ColorResolver.getColorForName(resources, Strings.nullToEmpty(contact.displayName));
        }
        return colorFromContact;
    }

    /**
     * Return the contact's photo, or draw a placeholder with the contact's
     * initials on a circle of the given diameter.
     */
    private static Bitmap createContactBitmap(Context context, String lookupKey, int diameter, Paint textPaint, Paint circlePaint) {
        // A null result is counted as an error by updateWidget and leads to the empty layout.
        if (lookupKey == null) {
            return null;
        }
        final ActionLoader actionLoader = new ActionLoader(context, Collections.singletonList(lookupKey), null);
        Contact contact;
        try {
            // An empty result list means the contact could not be loaded, which is reported as
            // null.
            contact = actionLoader.getContacts().get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }

        Bitmap output;
        // The stored photo is used only when the contact's style asks for it and a photo key
        // exists; otherwise an initials circle is drawn.
        if (contact.style.getUsePhoto() && contact.photoKey != null) {
            output = PhotoCache.ACTION_ITEM.getPhoto(contact.photoKey).getBitmap();
        } else {
            output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Draw the background circle
            canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, circlePaint);

            StringTokenizer tokenizer = new StringTokenizer(contact.displayName);
            StringBuilder initialsBuilder = new StringBuilder();
            // Takes the upper-cased first character of at most two whitespace-separated words, so
            // a name of three words such as "anna maria rossi" gives "AM".
            while (initialsBuilder.length() < 2 && tokenizer.hasMoreElements()) {
                try {
                    initialsBuilder.append(tokenizer.nextElement().toString().substring(0, 1).toUpperCase());
                } catch (Exception ex) {
                    Log.d("TAG_406", ex.getMessage());
                }
            }

            String initials = initialsBuilder.toString();
            // Falls back to "#" when no word yields a character or the first one is not a letter,
            // e.g. "3rd Floor" gives "3F", which becomes "#".
            if (initials.length() == 0 || !Character.isLetter(initials.charAt(0))) {
                initials = "#";
            }
            // Subtracting half of descent plus ascent, where ascent is negative, moves the
            // baseline down so the glyphs sit centred vertically in the circle.
            canvas.drawText(initials, diameter / 2, (int) (diameter / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);
        }
        return output;
    }

    private Paint getTextPaint() {
        if (textPaint == null) {
            // Created once per instance and reads diameter, so diameter must be set first.
            final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources().getDisplayMetrics());
            final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, context.getResources().getDisplayMetrics());
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(TypefaceUtils.load(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf"));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize);
            float width = textPaint.measureText("MM", 0, 2);
            // Scales the text so "MM" spans the diameter minus 4 dp on each side: if "MM" measures
            // 20 px at 10 sp and 40 px are free, the size doubles.
            textPaint.setTextSize(textSize * ((diameter - 2 * padding) / width));
        }

        // The colour is set on every call because invertColors and accentColor can differ between
        // widgets drawn by the same instance.
        if (invertColors) {
            textPaint.setColor(accentColor);
        } else {
            textPaint.setColor(Color.WHITE);
        }
        return textPaint;
    }

    private Paint getCirclePaint() {
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
        }

        // Colours are the inverse of the text paint, so text stays readable on the circle in both
        // styles.
        if (invertColors) {
            circlePaint.setColor(Color.WHITE);
        } else {
            circlePaint.setColor(accentColor);
        }
        return circlePaint;
    }

    /**
     * Lazily builds a cache from drawable resource ID to bitmap that holds at most 100 entries and
     * drops any entry unused for one minute.
     */
    private LoadingCache<Integer, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            final CacheLoader<Integer, Bitmap> cacheLoader = new CacheLoader<Integer, Bitmap>() {
                @Override
                public Bitmap load(Integer drawableId) {
                    Drawable drawable = android.support.v7.widget.AppCompatDrawableManager.get().getDrawable(context, drawableId);
                    // Bitmap drawables are returned directly; any other drawable is drawn onto a
                    // new ARGB bitmap at its intrinsic size.
                    if (drawable instanceof BitmapDrawable) {
                        return ((BitmapDrawable) drawable).getBitmap();
                    } else {
                        Bitmap outBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(outBitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        return outBitmap;
                    }
                }
            };
            bitmapCache = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(1, TimeUnit.MINUTES).build(cacheLoader);
        }
        return bitmapCache;
    }
}
