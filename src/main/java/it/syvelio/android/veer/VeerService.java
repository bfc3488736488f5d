/*
 * Runs a floating overlay handle for opening VeerPanelActivity, along with an optional
 * low-importance foreground notification. Static helpers start or stop the service and send
 * package-restricted broadcasts, which preferenceReceiver turns into state changes. setUpOverlays
 * builds everything once, but only if both permissions are granted; until then, start commands and
 * permission broadcasts retry it. Two zero-size edge windows mark the usable screen area, and
 * HandleDragListener is kept bounded to that area. Drag callbacks move the handle window and open
 * the panel, and updateHandleVisibility fades the handle in or out from the launch mode, the drag
 * state, system UI flags and the panel and walkthrough flags.
 */
package it.syvelio.android.veer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.widget.HandleDragListener;

/**
 * Overlay service that controls the handle.
 */
public class VeerService extends Service
        implements View.OnSystemUiVisibilityChangeListener, ViewTreeObserver.OnGlobalLayoutListener,
                   HandleDragListener.HandleListener {
    /**
     * Android O and later need TYPE_APPLICATION_OVERLAY for app overlay windows, so the older
     * TYPE_SYSTEM_ALERT is used only below O.
     */
    private static final int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                           ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                           : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    /**
     * Set only once setUpOverlays passes its permission checks; the receiver, configuration and
     * layout callbacks do nothing until then.
     */
    private boolean initialized = false;
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first configuration change
     * with a real orientation recomputes the bounds.
     */
    private int orientation = 0;
    /**
     * Last flags seen by onSystemUiVisibilityChange; any non-zero value hides the handle in the
     * default launch mode.
     */
    private int systemUiVisibility = 0;
    private WindowManager windowManager;
    
    public static void start(Context context) {
        // Does not start the service when the stored launch mode equals STATE_HANDLE_HIDDEN;
        // setUpOverlays repeats this check and stops itself.
        if (!STATE_HANDLE_HIDDEN.equals(VeerPreference.getLaunchModeHandleVisibility())) {
            context.startService(new Intent(context, VeerService.class));
        }
    }
    
    public static void stop(Context context) {
        context.stopService(new Intent(context, VeerService.class));
    }
    
    /**
     * Every send helper sets the package on its intent, so only receivers in this app get the
     * broadcast.
     */
    public static void sendLaunchModeVisibility(Context context, String visibility) {
        Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
        intent.putExtra(EXTRA_PREFERENCE_KEY, context.getString(R.string.preference_key_launchmodehandlevisibility));
        intent.putExtra(EXTRA_VISIBILITY, visibility);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    public static void sendNotificationPreference(Context context, boolean enabled) {
        Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
        intent.putExtra(EXTRA_PREFERENCE_KEY, context.getString(R.string.preference_key_handlenotification));
        intent.putExtra(EXTRA_ENABLED, enabled);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    public static void sendWalkthroughVisibility(Context context, boolean visible) {
        Intent intent = new Intent(ACTION_WALKTHROUGH_VISIBILITY);
        intent.putExtra(EXTRA_VISIBILITY, visible);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    public static void sendVeerPanelVisibility(Context context, boolean visible) {
        Intent intent = new Intent(ACTION_VEERPANEL_VISIBILITY);
        intent.putExtra(EXTRA_VISIBILITY, visible);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    public static void sendPermissionChanged(Context context) {
        Intent intent = new Intent(ACTION_PERMISSION_CHANGED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    //region External Visibility
    
    private boolean veerPanelVisible = false;
    /**
     * Like veerPanelVisible, this is written only by broadcasts and read only in
     * updateHandleVisibility's default branch.
     */
    private boolean walkthroughVisible = false;
    /**
     * Action names matched by the filter in onCreate and the switch in preferenceReceiver; the
     * extras below carry each action's payload.
     */
    private static final String ACTION_PREFERENCE_CHANGED = "it.syvelio.android.veer.ACTION_PREFERENCE_CHANGED";
    private static final String ACTION_PERMISSION_CHANGED = "it.syvelio.android.veer.ACTION_PERMISSION_CHANGED";
    private static final String ACTION_VEERPANEL_VISIBILITY = "it.syvelio.android.veer.ACTION_VEERPANEL_VISIBILITY";
    private static final String ACTION_WALKTHROUGH_VISIBILITY
            = "it.syvelio.android.veer.ACTION_WALKTHROUGH_VISIBILITY";
    private static final String EXTRA_PREFERENCE_KEY = "e_pk";
    private static final String EXTRA_VISIBILITY = "e_visibility";
    private static final String EXTRA_ENABLED = "e_enabled";
    
    private BroadcastReceiver preferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent or action that is null is ignored.
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_PREFERENCE_CHANGED:
                    String preferenceKey = intent.getStringExtra(EXTRA_PREFERENCE_KEY);
                    // Preference broadcasts that arrive before setup completes are dropped,
                    // because the overlays and VeerPreference values they would update are not
                    // ready yet.
                    if (initialized) {
                        if (getString(R.string.preference_key_launchmodehandlevisibility).equals(preferenceKey)) {
                            VeerPreference.setLaunchModeHandleVisibility(intent.getStringExtra(EXTRA_VISIBILITY));
                            updateHandleVisibility();
                        } else if (getString(R.string.preference_key_handlenotification).equals(preferenceKey)) {
                            VeerPreference.setHandleNotification(intent.getBooleanExtra(EXTRA_ENABLED, false));
                            // Stopping and then starting runs onDestroy and then onCreate, so
                            // setUpOverlays re-reads the new notification setting and starts or
                            // skips the foreground notification.
                            stop(context);
                            start(context);
                        }
                    }
                    break;
                case ACTION_PERMISSION_CHANGED:
                    // Lets a newly granted permission finish setup; setUpOverlays returns at once
                    // if it is already initialized.
                    setUpOverlays();
                    break;
                case ACTION_VEERPANEL_VISIBILITY:
                    veerPanelVisible = intent.getBooleanExtra(EXTRA_VISIBILITY, false);
                    // Visibility flags are stored even before initialization;
                    // updateHandleVisibility returns early while there is no handle view.
                    updateHandleVisibility();
                    break;
                case ACTION_WALKTHROUGH_VISIBILITY:
                    walkthroughVisible = intent.getBooleanExtra(EXTRA_VISIBILITY, false);
                    updateHandleVisibility();
                    break;
            }
        }
    };
    
    //endregion
    
    //region Service Lifecycle
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFERENCE_CHANGED);
        filter.addAction(ACTION_PERMISSION_CHANGED);
        filter.addAction(ACTION_VEERPANEL_VISIBILITY);
        filter.addAction(ACTION_WALKTHROUGH_VISIBILITY);
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED matches the in-package broadcasts it listens for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context, so onDestroy must unregister from that same
            // context.
            getApplicationContext().registerReceiver(preferenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(preferenceReceiver, filter);
        }
        
        setUpOverlays();
    }
    
    @SuppressLint("RtlHardcoded")
    private void setUpOverlays() {
        if (initialized) {
            return;
        }
        // Preferences are loaded before the launch mode is read; a launch mode of
        // STATE_HANDLE_HIDDEN stops the service outright.
        VeerPreference.initialize(getApplicationContext(), true);
        if (STATE_HANDLE_HIDDEN.equals(VeerPreference.getLaunchModeHandleVisibility())) {
            stopSelf();
            return;
        }
        final boolean readContactsGranted
                = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        final boolean overlayGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        // A missing permission leaves initialized false, so a later ACTION_PERMISSION_CHANGED
        // broadcast or onStartCommand can try again.
        if (!readContactsGranted || !overlayGranted) {
            return;
        }
        initialized = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        handleSize = (int) getResources().getDimension(R.dimen.veer_handle_side);
        
        // start foreground notification if enabled
        if (VeerPreference.isHandleNotificationEnabled()) {
            final NotificationManager notificationManager
                    = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only on O and later and only if it does not exist yet, so
            // repeated setup does not recreate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel("451") == null) {
                NotificationChannel channel = new NotificationChannel("451",
                                                                      getString(R.string.notification_channel_status),
                                                                      NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
            }
            final Point deviceSize = new Point();
            windowManager.getDefaultDisplay().getSize(deviceSize);
            // The content intent opens the panel with the screen centre as both point pairs; for
            // example, a 1080x1920 screen gives (540, 960, 540, 960).
            Intent activityIntent
                    = VeerPanelActivity.createIntent(this, deviceSize.x / 2, deviceSize.y / 2, deviceSize.x / 2,
                                                     deviceSize.y / 2);
            final NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(this, "451").setOngoing(true).setSmallIcon(R.drawable.ic_launcher_notification)
                                          .setContentTitle(getString(R.string.notification_handle_title))
                                          .setContentText(getString(R.string.notification_handle_text))
                                          .setColor(ContextCompat.getColor(this, R.color.veer_brand_primary))
                                          .setContentIntent(PendingIntent.getActivity(this, 0, activityIntent,
                                                  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                                          .setVisibility(NotificationCompat.VISIBILITY_SECRET);
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_MIN);
                notification = builder.build();
            } else {
                notification = builder.build();
                // Below Jelly Bean, where setPriority is not used, the notification time is set to
                // this fixed value instead.
                notification.when = -9223372036854775807L;
            }
            // The same id is used for the channel and the foreground notification.
            startForeground(451, notification);
        }
        
        // The starting value is chosen to differ from what updateHandleVisibility will compute, so
        // its first call makes a change. In the always mode with no flags set, true becomes false
        // and the logo fades in from alpha 0; in the unlock mode, false becomes true and alpha is
        // set straight to 0.
        switch (VeerPreference.getLaunchModeHandleVisibility()) {
            case STATE_HANDLE_ALWAYS:
                handleHidden = true;
                break;
            case STATE_HANDLE_UNLOCK:
                handleHidden = false;
                break;
            default:
                handleHidden = true;
                break;
        }
        
        // A zero-size window pinned top-left; its screen position gives the top-left corner of the
        // handle bounds, and it also reports system UI visibility changes.
        leftEdgeView = new View(this);
        final WindowManager.LayoutParams lParams
                = new WindowManager.LayoutParams(0, 0, overlayType,
                                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                 | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                 PixelFormat.OPAQUE);
        lParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(leftEdgeView, lParams);
        leftEdgeView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        leftEdgeView.setOnSystemUiVisibilityChangeListener(this);
        
        // A zero-size window pinned bottom-right; its screen position gives the bottom-right
        // corner of the bounds, and its layout changes refresh them.
        rightEdgeView = new View(this);
        final WindowManager.LayoutParams rParams
                = new WindowManager.LayoutParams(0, 0, overlayType,
                                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                 | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                 PixelFormat.TRANSPARENT);
        rParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        windowManager.addView(rightEdgeView, rParams);
        rightEdgeView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        
        final Rect bounds = new Rect();
        getHandleBounds(bounds);
        // The edge views must already be added before this, since getHandleBounds reads their
        // screen positions.
        touchController = new HandleDragListener(this, this, false, false, bounds);
        gestureDetector = new GestureDetector(this, touchController);
        // Long press is disabled, so the detector reports only the other gestures to
        // touchController.
        gestureDetector.setIsLongpressEnabled(false);
        
        createHandleView();
        updateHandleVisibility();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!initialized) {
            return;
        }
        // Bounds are recomputed only when the orientation value actually changes, not on other
        // configuration changes.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            final Rect bounds = new Rect();
            getHandleBounds(bounds);
            touchController.setBounds(bounds);
        }
    }
    
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Repeated reports of the same flags are ignored; a change re-evaluates visibility and the
        // handle bounds.
        if (systemUiVisibility != visibility) {
            systemUiVisibility = visibility;
            updateHandleVisibility();
            
            final Rect bounds = new Rect();
            getHandleBounds(bounds);
            touchController.setBounds(bounds);
        }
    }
    
    @Override
    public void onGlobalLayout() {
        if (!initialized) {
            return;
        }
        // Called on every layout pass of either edge view, which keeps the drag bounds in line
        // with where the edge windows now sit.
        final Rect bounds = new Rect();
        getHandleBounds(bounds);
        touchController.setBounds(bounds);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handle is removed first, and its rotation is cancelled inside removeHandleView.
        removeHandleView();
        // The edge views are non-null only after windowManager was assigned in setUpOverlays, so
        // this removal never runs without a window manager.
        if (leftEdgeView != null) {
            windowManager.removeViewImmediate(leftEdgeView);
            leftEdgeView = null;
        }
        if (rightEdgeView != null) {
            windowManager.removeViewImmediate(rightEdgeView);
            rightEdgeView = null;
        }
        try {
            getApplicationContext().unregisterReceiver(preferenceReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("TAG_301", e.getMessage());
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!initialized) {
            setUpOverlays();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then runs setup again.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    //endregion
    
    private void getHandleBounds(Rect outRect) {
        // The bounds run from the left view's screen location to the right view's screen location;
        // for example, (0, 0) and (1080, 1920) give Rect(0, 0, 1080, 1920).
        final int[] leftPos = new int[2];
        leftEdgeView.getLocationOnScreen(leftPos);
        final int[] rightPos = new int[2];
        rightEdgeView.getLocationOnScreen(rightPos);
        outRect.set(leftPos[0], leftPos[1], rightPos[0], rightPos[1]);
    }
    
    //region Handle View
    
    private View                      handleContainer;
    private View                      handleLogo;
    private ObjectAnimator            showAnimator, rotateAnimator, hideAnimator;
    /**
     * handleHidden holds the last visibility state computed by updateHandleVisibility, not the
     * logo's current alpha; dragging is true from onDragStarted until onPositionChanged or
     * onReleased.
     */
    private boolean                   handleHidden, dragging;
    private View                      leftEdgeView, rightEdgeView;
    private it.syvelio.android.veer.widget.HandleDragListener touchController;
    private int                       handleSize;
    private GestureDetector           gestureDetector;
    
    /**
     * These are compared with the stored launch mode; a value that matches none of them is handled
     * by the default branches in setUpOverlays and updateHandleVisibility.
     */
    private static final String       STATE_HANDLE_ALWAYS = "0";
    private static final String       STATE_HANDLE_HIDDEN = "8";
    private static final String       STATE_HANDLE_UNLOCK = "4";
    
    @SuppressLint({"RtlHardcoded", "InflateParams"})
    private void createHandleView() {
        // The guard makes a second call a no-op while a handle exists; removeHandleView clears the
        // field, which allows the view to be created again.
        if (handleContainer == null) {
            handleContainer = LayoutInflater.from(this).inflate(R.layout.veer_handle, null, false);
            
            handleContainer.setOnTouchListener(touchController);
            // The window is handleSize square. FLAG_NOT_TOUCH_MODAL passes touches outside it to
            // the windows behind, and FLAG_LAYOUT_NO_LIMITS lets it be placed partly off screen.
            final WindowManager.LayoutParams lp
                    = new WindowManager.LayoutParams(handleSize, handleSize, overlayType,
                                                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                     | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                     | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSPARENT);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(handleContainer, lp);
            handleLogo = handleContainer.findViewById(R.id.handleLogo);
            
            // The logo starts fully transparent, so the first updateHandleVisibility either fades
            // it in or leaves it hidden.
            handleLogo.setAlpha(0F);
            showAnimator = ObjectAnimator.ofFloat(handleLogo, View.ALPHA, 1F);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // At the start of each fade-in, the window flags are re-applied, the rotation
                    // is reset and the drag springs are retargeted before the logo becomes
                    // visible.
                    final WindowManager.LayoutParams lParams
                            = (WindowManager.LayoutParams) handleContainer.getLayoutParams();
                    lParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    windowManager.updateViewLayout(handleContainer, lParams);
                    handleLogo.setRotation(0F);
                    touchController.updateSpringTargets();
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // updateHandleVisibility recomputes the visibility state once the fade ends,
                    // and changes nothing unless the result differs from handleHidden.
                    updateHandleVisibility();
                }
            });
            showAnimator.setDuration(500);
            
            // Spins the logo by full turns, repeating without end until cancelled by
            // hideAnimator's end, removeHandleView, or a hide that finds the alpha already at 0.
            rotateAnimator = ObjectAnimator.ofFloat(handleLogo, View.ROTATION, 0F, 360F);
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimator.setDuration(500);
            rotateAnimator.addListener(new AnimatorListenerAdapter() {
                int repeatCount = 0;
                
                @Override
                public void onAnimationStart(Animator animation) {
                    repeatCount = 0;
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                    repeatCount++;
                    // Each cycle lasts 500 ms, so the sixth repeat fires about 3000 ms after
                    // start; the count keeps rising past 6, so the toast shows once per start.
                    if (repeatCount == 6) {
                        Toast.makeText(VeerService.this, R.string.label_dont_press_home, Toast.LENGTH_SHORT)
                             .show();
                    }
                }
            });
            
            hideAnimator = ObjectAnimator.ofFloat(handleLogo, View.ALPHA, 0F);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the fade-out, the spin stops and the handle snaps to a screen side.
                    rotateAnimator.cancel();
                    touchController.snapToSide(false);
                }
            });
            hideAnimator.setDuration(300);
        }
    }
    
    private void removeHandleView() {
        if (handleContainer != null) {
            rotateAnimator.cancel();
            // rotateAnimator and the other animators are kept, but a later createHandleView
            // rebuilds them all together with the view.
            windowManager.removeViewImmediate(handleContainer);
            handleContainer = null;
            handleLogo = null;
        }
    }
    
    private void updateHandleVisibility() {
        // With no handle window yet, nothing changes; setUpOverlays calls this again once the
        // handle view exists.
        if (handleContainer == null) {
            return;
        }
        boolean newHandleHidden;
        switch (VeerPreference.getLaunchModeHandleVisibility()) {
            // default sits on the same branch as STATE_HANDLE_ALWAYS, so an unknown launch mode
            // hides the handle only when system UI flags are set or the panel or walkthrough is
            // showing.
            default:
            case STATE_HANDLE_ALWAYS:
                newHandleHidden = systemUiVisibility != 0 || veerPanelVisible || walkthroughVisible;
                break;
            case STATE_HANDLE_HIDDEN:
                newHandleHidden = true;
                break;
            case STATE_HANDLE_UNLOCK:
                // In the unlock mode the handle is visible only while a drag is in progress.
                newHandleHidden = !dragging;
                break;
        }
        if (handleHidden != newHandleHidden) {
            handleHidden = newHandleHidden;
            // Both fades are cancelled before either starts, so only one runs at a time, and a
            // fade cut short starts again from the logo's current alpha.
            showAnimator.cancel();
            hideAnimator.cancel();
            if (handleHidden) {
                if (handleLogo.getAlpha() != 0F) {
                    hideAnimator.start();
                } else {
                    // When the logo is already transparent, hideAnimator is not started and its
                    // end listener does not run, so the rotation is cancelled here directly.
                    rotateAnimator.cancel();
                    handleLogo.setAlpha(0F);
                }
            } else {
                if (handleLogo.getAlpha() != 1F) {
                    showAnimator.start();
                } else {
                    handleLogo.setAlpha(1F);
                }
            }
        }
    }
    
    @Override
    public void onLeftChanged(float left) {
        if (handleContainer == null) {
            return;
        }
        final WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) handleContainer.getLayoutParams();
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner; the spring's
        // float positions are rounded to the nearest pixel.
        lParams.x = Math.round(left);
        windowManager.updateViewLayout(handleContainer, lParams);
    }
    
    @Override
    public void onTopChanged(float top) {
        if (handleContainer == null) {
            return;
        }
        final WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) handleContainer.getLayoutParams();
        lParams.y = Math.round(top);
        windowManager.updateViewLayout(handleContainer, lParams);
    }
    
    @Override
    public GestureDetector getGestureDetector() {
        // touchController uses this detector; it is built in setUpOverlays with long press
        // disabled.
        return gestureDetector;
    }
    
    @Override
    public void onDragStarted() {
        // In the unlock mode this reveals the handle for the length of the drag.
        dragging = true;
        updateHandleVisibility();
    }
    
    @Override
    public void onPositionChanged(float targetX, float targetY) {
        // A snap side of -1 passes 0 as the panel's third argument; any other side passes the
        // display width, with targetY as the fourth argument in both cases.
        if (VeerPreference.getHandleSnapSide(getResources().getDisplayMetrics()) == -1) {
            VeerPanelActivity.start(this, (int) targetX, (int) targetY, 0, (int) targetY);
        } else {
            final Point deviceSize = new Point();
            windowManager.getDefaultDisplay().getSize(deviceSize);
            VeerPanelActivity.start(this, (int) targetX, (int) targetY, deviceSize.x, (int) targetY);
        }
        // The logo spins until a fade-out ends or the handle is removed; in the unlock mode,
        // clearing dragging below starts that fade-out at once.
        rotateAnimator.start();
        dragging = false;
        updateHandleVisibility();
    }
    
    @Override
    public void onReleased() {
        // Ends the drag without opening the panel; in the unlock mode this hides the handle again.
        dragging = false;
        updateHandleVisibility();
    }
    
    //endregion
}
