/*
 * Runs the main screen of a VPN client that drives an OpenVPN tunnel through a bound service in
 * another app, picks a tunnel exit point, and shows account usage and remote-computer state. A
 * connect click fetches credentials, builds an ovpn config and starts it through that service.
 * Status strings come back on a binder thread, are posted to mHandler and handled in
 * handleMessage, whose CONNECTED|SUCCESS case loads the exit points and tries them in order.
 * Self-reposting Handler timers poll user, project and desktop data and repaint through
 * refreshScreen, while a fourth timer watches the chosen exit point.
 */
package io.dispel.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import io.dispel.android.R;
import io.dispel.android.adapter.ExitPointRecycleViewAdapter;
import io.dispel.android.callback.ActiveProjectCallbackIfc;
import io.dispel.android.callback.DesktopResourcesCallbackIfc;
import io.dispel.android.callback.ExitPointsCallbackIfc;
import io.dispel.android.callback.FinishedCallbackIfc;
import io.dispel.android.callback.GetVpnCallbackIfc;
import io.dispel.android.callback.LogoutCallbackIfc;
import io.dispel.android.callback.RemoveProjectCallbackIfc;
import io.dispel.android.callback.StartDisposableComputerCallbackIfc;
import io.dispel.android.callback.StopDisposableComputerCallbackIfc;
import io.dispel.android.callback.UseExitPointCallbackIfc;
import io.dispel.android.callback.UserCallbackIfc;
import io.dispel.android.hostcomm.response.ActiveProjectResponse;
import io.dispel.android.hostcomm.response.DesktopResourcesResponse;
import io.dispel.android.hostcomm.response.ExitPointsResponse;
import io.dispel.android.hostcomm.response.GetVpnResponse;
import io.dispel.android.hostcomm.response.HostData;
import io.dispel.android.hostcomm.response.LogoutResponse;
import io.dispel.android.hostcomm.response.ProjectData;
import io.dispel.android.hostcomm.response.RemoveProjectResponse;
import io.dispel.android.hostcomm.response.StartDisposableComputerResponse;
import io.dispel.android.hostcomm.response.StopDisposableComputerResponse;
import io.dispel.android.hostcomm.response.SubscriptionData;
import io.dispel.android.hostcomm.response.UseExitPointResponse;
import io.dispel.android.hostcomm.response.UserData;
import io.dispel.android.hostcomm.response.UserResponse;
import io.dispel.android.utils.AlphaOnTouchListener;
import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.DispelManager;
import io.dispel.android.utils.DoNothingOnClickListener;
import io.dispel.android.utils.IntercomManager;
import io.dispel.android.utils.NodeApiManager;
import io.dispel.android.utils.RecyclerItemClickListener;
import io.dispel.android.utils.ServiceBrokerIpv6Manager;
import io.dispel.android.utils.ServiceBrokerManager;
import io.dispel.android.utils.SettingsManager;
import io.dispel.android.utils.UtilsSingleton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends AppCompatActivity implements Handler.Callback{

    private static final String TAG = "MainActivity";
    /**
     * These are the what codes read by handleMessage. mCallback posts MSG_UPDATE_STATE carrying a
     * "state|message" string.
     */
    private static final int MSG_UPDATE_STATE = 0;
    private static final int MSG_UPDATE_MYIP = 1;
    /**
     * These are request codes that onActivityResult dispatches on. Both ICS_OPENVPN_PERMISSION and
     * START_PROFILE_EMBEDDED are also passed to it directly when no consent screen is needed.
     */
    private static final int ICS_OPENVPN_PERMISSION = 7;
    private static final int PROFILE_ADD_NEW = 8;
    private static final int START_PROFILE_EMBEDDED = 2;

    /**
     * It is null until onServiceConnected and again after onServiceDisconnected.
     * prepareStartProfile, disconnectVpn and onDestroy each check it before use.
     */
    protected IOpenVPNAPIService mService = null;

    /**
     * Set by a CONNECTED|SUCCESS status and cleared by EXITING|SIGINT. connectDefaultHostAtIndex
     * refuses to pick an exit point while it is false.
     */
    private boolean online = false;
    /**
     * True from a TCP_CONNECT status until NOPROCESS or failedConnectedVpn. While it is set,
     * checkConnection will not start the exit-point setup.
     */
    private boolean isConnecting = false;
    /**
     * True only for the span of disconnectVpn's service call. handleMessage reads it to tell a
     * user disconnect from a dropped tunnel.
     */
    private boolean isDisconnecting = false;
    /**
     * Keeps the reconnect handling in handleMessage from running again for every repeated
     * RECONNECTING status. CONNECTED|SUCCESS or EXITING|SIGINT clears it.
     */
    private boolean fetchingUser = false;
    /**
     * Mirrors the last state applied by lockScreen, so a repeated lock or unlock does nothing.
     */
    private boolean locked = false;
    private Handler mHandler;

    /**
     * Each timer is a main-thread Handler plus the Runnable it reposts. A null Handler means the
     * timer is stopped. The Runnable is created once and reused on restart.
     */
    private Handler userUpdateTimer = null;
    private Runnable userUpdateTimerRunnable = null;
    private Handler activeProjectTimer = null;
    private Runnable activeProjectTimerRunnable = null;
    private Handler desktopResourcesTimer = null;
    private Runnable desktopResourcesTimerRunnable = null;

    /**
     * This pair follows the same null-means-stopped rule, but it only runs while the connection is
     * private.
     */
    private Handler vpnExitPointWatcherTimer = null;
    private Runnable vpnExitPointWatcherRunnable = null;

    /**
     * Holds the activity itself for inner classes that need a Context. onCreate sets it, and it
     * must be set before setConnectionPrivate or any dialog uses it.
     */
    private Context activityContext = null;

    @Bind(R.id.activateConnectBtn)
    Button activateConnectionBtn;
    @Bind(R.id.silentComputerBtn)
    Button silentComputerBtn;
    @Bind(R.id.silentComputerText)
    TextView silentComputerText;
    @Bind(R.id.connectionText)
    TextView connectionTextView;
    @Bind(R.id.connectionWrapper)
    RelativeLayout connectionWrapper;
    @Bind(R.id.launchDestroyBtnWrapper)
    RelativeLayout launchWrapper;
    @Bind(R.id.launchSilentComputerBtn)
    Button launchSilentComputerBtn;
    @Bind(R.id.destroySilentComputerBtn)
    Button destroySilentComputerBtn;
    @Bind(R.id.silentlyLogo)
    ImageView silentlyLogo;
    @Bind(R.id.silentlyName)
    ImageView silentlyName;
    @Bind(R.id.invisibleInfoWrapper)
    RelativeLayout invisibleInfoWrapper;
    @Bind(R.id.exitPointWrapper)
    RelativeLayout exitPointWrapper;
    @Bind(R.id.exitPointRecyclerView)
    RecyclerView exitPointRecyclerView;
    @Bind(R.id.exitPointConnectedText)
    TextView exitPointConnectedText;

    @Bind(R.id.bandwidthProgress)
    MaterialProgressBar bandwidthProgress;
    @Bind(R.id.bandwidthUsedText)
    TextView bandwidthUsedText;
    @Bind(R.id.desktopProgress)
    MaterialProgressBar desktopProgress;
    @Bind(R.id.desktopUsedText)
    TextView desktopUsedText;
    @Bind(R.id.billingDaysLeftText)
    TextView billingDaysLeftText;
    @Bind(R.id.billingProgress)
    MaterialProgressBar billingProgress;

    /**
     * This is the non-cancelable progress dialog built by configureOverlay. Only lockScreen shows
     * or cancels it.
     */
    private Dialog overlayInfo = null;

    /**
     * Text of the last config built by createOvpnConfig. startEmbeddedProfile sends it to the
     * service once VPN consent is granted.
     */
    private String ovpnConfig;
    /**
     * Whether the UI treats the tunnel as up. Change it only through setConnectionPrivate, which
     * repaints every view that depends on it.
     */
    private boolean connectionPrivate;

    /**
     * The layout manager and adapter are created once in onCreate and kept for the activity's
     * life.
     */
    private GridLayoutManager layoutManager;
    private ExitPointRecycleViewAdapter exitPointAdapter;
    /**
     * This list is shared with exitPointAdapter. It is only cleared and refilled in place, never
     * reassigned, so the adapter keeps the same list and notifyDataSetChanged redraws it.
     */
    private List<HostData> exitPoints;

    /**
     * This runs on a binder thread, so it only joins state and message into one string and posts
     * it to mHandler for the main thread. For example, state CONNECTED with message SUCCESS
     * becomes "CONNECTED|SUCCESS", which handleMessage matches by substring.
     */
    private IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_UPDATE_STATE, state + "|" + message);
            msg.sendToTarget();
            Log.d(TAG, "Status:" + msg.toString());

        }
    };

    /**
     * This receives the binding started in bindService. On connect, it checks API access and then
     * registers mCallback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "VPN Service Connected");
            // asInterface wraps the raw binder in the typed API so the remote calls below can be
            // made on it.
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // Request permission to use the API
                Intent i = mService.prepare(getPackageName());
                // prepare returns an Intent when the user still has to grant this app access to
                // the OpenVPN API. A null return means access is already granted, and
                // onActivityResult is called directly so both cases register mCallback on the same
                // path.
                if (i != null) {
                    startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                } else {
                    onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK, null);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "VPN Service DisConnected");
            // Dropping the reference makes the later null checks skip remote calls on a service
            // that is gone.
            mService = null;
        }

    };

    /**
     * Coming back to this screen re-runs the probe that notices a tunnel already up while the UI
     * still shows public.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkConnection();
    }

    /**
     * Moving the task back instead of finishing keeps this activity, its timers and its service
     * binding alive.
     */
    @Override
    public void onBackPressed() {
        // force app to go to the background (exit)
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers, the watcher and the status callback would outlive this activity.
        stopScreenRefreshTimers();
        stopVpnExitPointWatcherTimer();
        // The callback is unregistered while mService is still usable, before unbindService
        // releases the connection.
        try {
            if (mService != null) {
                mService.unregisterStatusCallback(mCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService();
    }

    /**
     * Order matters here. Views are bound before anything paints them, activityContext is set
     * before setConnectionPrivate, mHandler exists before a status can arrive, and checkConnection
     * runs last, once the exit-point list and adapter exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DispelManager.getInstance().getServices();

        // Must be set before setConnectionPrivate and the timers, which pass it to ContextCompat
        // and to dialogs.
        activityContext = this;
        ButterKnife.bind(this);

        activateConnectionBtn.setOnTouchListener(new AlphaOnTouchListener());
        silentComputerBtn.setOnTouchListener(new AlphaOnTouchListener());
        launchSilentComputerBtn.setOnTouchListener(new AlphaOnTouchListener());
        destroySilentComputerBtn.setOnTouchListener(new AlphaOnTouchListener());

        connectionPrivate = false;
        // This paints the public state of the connection text, button and panels before any
        // network result arrives.
        setConnectionPrivate(false);

        // All three bars are in whole percent, 0 to 100, as refreshScreen computes them.
        bandwidthProgress.setMax(100);
        desktopProgress.setMax(100);
        billingProgress.setMax(100);

        // Repaints once subscriptions are loaded, because refreshScreen uses the subscription's
        // allowance when it finds one. The callback ignores success, so a failed load still
        // repaints with the fallback total.
        DispelManager.getInstance().getSubscriptions(new FinishedCallbackIfc() {
            @Override
            public void finished(boolean success) {
                refreshScreen();
            }
        });

        // Each timer's first poll only comes after its delay, so the direct refreshScreen call
        // paints whatever data is already held.
        startScreenRefreshTimers();
        refreshScreen();

        // Created on the main thread, so the statuses that mCallback posts are handled there.
        mHandler = new Handler(this);

        // bind to the OpenVPN service
        bindService();

        // define the overlay that will be used to indicate we are not ready
        configureOverlay();

        IntercomManager.getInstance().registerThisUser();

        // Setup recycle view for listing the default exit points
        exitPointRecyclerView.setHasFixedSize(true);

        // The exit points are laid out in a grid of 3 columns.
        layoutManager = new GridLayoutManager(this, 3);
        exitPointRecyclerView.setLayoutManager(layoutManager);

        exitPoints = new ArrayList<HostData>();
        exitPointAdapter = new ExitPointRecycleViewAdapter(exitPoints);
        exitPointRecyclerView.setAdapter(exitPointAdapter);

        exitPointRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Log.d(TAG, "clicked " + position);
                // Clicking the exit point already marked active does nothing. Any other one locks
                // the screen and is tried from its index, falling through to later entries if it
                // fails.
                if (!exitPoints.get(position).active) {
                    lockScreen(true);

                    connectDefaultHostAtIndex(position, new UseExitPointCallbackIfc() {
                        @Override
                        public void complete(UseExitPointResponse useExitPointResponse, Exception e) {
                            // This runs whether the switch succeeded or not, so the screen is
                            // marked private and unlocked in both cases.
                            setConnectionPrivate(true);
                            refreshScreen();
                            lockScreen(false);
                        }
                    });
                }
            }
        }));

        checkConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item falls into the first branch, does nothing and still reports the click
        // as handled. Only ids not matched here go to the superclass.
        boolean itemHandled = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

        } else if (id == R.id.action_privacy) {

            Uri webpage = Uri.parse("https://vendor.example/legal/privacy-policy");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(webIntent);

        } else if (id == R.id.action_terms) {
            Uri webpage = Uri.parse("https://vendor.example/legal/terms-of-use/");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(webIntent);

        } else if (id == R.id.action_help) {

            IntercomManager.getInstance().startSupport();
        } else if (id == R.id.action_signout) {

            // Disconnect the VPN
            disconnectVpn();

            // Logout the user
            CredentialsManager.getInstance().logout(new LogoutCallbackIfc() {
                @Override
                public void complete(LogoutResponse response, Exception e) {

                    // On failure only a log line is written, and the user stays on this screen
                    // with the timers still running.
                    if (e == null) {
                        Log.d(TAG, "Logout Successful");

                        // stop timer logic
                        stopScreenRefreshTimers();

                        IntercomManager.getInstance().resetClient();

                        // Go back to the login screen
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // REORDER_TO_FRONT brings an existing login activity forward instead of
                        // stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // Create new activity transitions
                        String logoTransitionName = getString(R.string.transition_logo);
                        String nameTransitionName = getString(R.string.transition_name);
                        ActivityOptionsCompat options;

                        options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(MainActivity.this,
                                        Pair.create(silentlyLogo, logoTransitionName),
                                        Pair.create(silentlyName, nameTransitionName));

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        // finish comes after the transition override, so the slide animation
                        // applies as this screen leaves.
                        finish();

                    } else {

                        Log.d(TAG, "Logout Failed");
                    }
                }
            });
        } else {

            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Reached both from real activity results and from direct calls with null data when no consent
     * screen was needed. A declined VPN consent ends the connect attempt; any other result
     * that is not RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK moves on. START_PROFILE_EMBEDDED starts the built config, and
        // ICS_OPENVPN_PERMISSION registers mCallback so statuses begin to reach handleMessage.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == START_PROFILE_EMBEDDED) {
                startEmbeddedProfile(false);
            }

            if (requestCode == ICS_OPENVPN_PERMISSION) {
                try {
                    mService.registerStatusCallback(mCallback);
                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == START_PROFILE_EMBEDDED) {

            // A declined or cancelled VPN consent resets the flags and UI to public and unlocks
            // the screen.
            failedConnectedVpn();
        }
    }

    // Check to see if I am already connected
    private void checkConnection() {

        // If I am already connected, but the vpn has crashed this should fix
        if (!connectionPrivate) {

            // A reachable service broker while the UI shows public is taken as a sign that a
            // tunnel is already running, so the exit-point setup is run again. isConnecting and
            // connectionPrivate are read again inside the callback because they may have changed
            // while the probe ran.
            UtilsSingleton.getInstance().isReachable(SettingsManager.getInstance().getServiceBrokerHost(), 3, new FinishedCallbackIfc() {
                @Override
                public void finished(boolean isSuccess) {

                    Log.d(TAG, "Service broker is reachable: " + isSuccess);
                    // Am I connected
                    if (isSuccess && !isConnecting && !connectionPrivate) {

                        connectedVpnSuccessfully();
                    }
                }
            });
        }
    }

    /**
     * Built once in onCreate. It is non-cancelable so the back key cannot dismiss it during an
     * operation, and it is transparent, undimmed and pinned to the top so the screen stays visible
     * underneath.
     */
    private void configureOverlay() {

        // setup the overlay used to explain what is going on
        overlayInfo = new Dialog(this);
        overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        overlayInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overlayInfo.getWindow().getAttributes().gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        overlayInfo.setCancelable(false);
        overlayInfo.setContentView(R.layout.overlay_progress);
    }

    private void startEmbeddedProfile(boolean addNew) {

        try {
            // With addNew, the config is stored as a profile named nonEditable instead of being
            // started. A failed remote call resets the UI through failedConnectedVpn.
            if (addNew) {
                mService.addNewVPNProfile("nonEditable", false, ovpnConfig);

            } else {

                mService.startVPN(ovpnConfig);
            }

        } catch (android.os.RemoteException e) {
            e.printStackTrace();
            failedConnectedVpn();
        }
    }

    private void bindService() {
        // The intent uses the API interface name as its action and is limited to the OpenVPN
        // package, so only that app's service can answer. BIND_AUTO_CREATE starts the service if
        // needed. A false return is only logged, and mService then stays null.
        Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
        icsopenvpnService.setPackage("de.blinkt.openvpn");

        boolean bounded = bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Service Bounded:" + bounded);
    }

    private void unbindService() {

        unbindService(mConnection);
    }

    private void lockScreen(boolean hasLockScreen) {

        // are we already locked?
        if (locked != hasLockScreen) {

            // Set the lock state
            locked = hasLockScreen;

            Log.d(TAG, "Setting screen state to: "+ (locked?"LOCKED":"UNLOCKED"));
            // All four action buttons follow the lock. refreshScreen can later re-enable
            // silentComputerBtn on its own when a computer is available.
            activateConnectionBtn.setEnabled(!locked);
            silentComputerBtn.setEnabled(!locked);
            launchSilentComputerBtn.setEnabled(!locked);
            destroySilentComputerBtn.setEnabled(!locked);

            if (locked) {

                overlayInfo.show();
            } else {

                overlayInfo.cancel();
            }
        }
    }

    private void refreshScreen() {

        // Repaints only from the values the singleton managers hold. The timers and handlers fetch
        // data first and call this afterwards.
        int numberOfCredits = NodeApiManager.getInstance().numberOfCredits;
        NodeApiManager.SilentComputerStatus status = NodeApiManager.getInstance().silentComputerStatus;
        ProjectData activeProjectData = NodeApiManager.getInstance().activeProjectData;

        // Update the disposable computer text state
        if (status == NodeApiManager.SilentComputerStatus.SilentComputerStatusRunning) {

            launchSilentComputerBtn.setVisibility(View.VISIBLE);
            destroySilentComputerBtn.setVisibility(View.VISIBLE);
            silentComputerBtn.setVisibility(View.INVISIBLE);
            launchWrapper.setVisibility(View.VISIBLE);
            // A resource id of 0 removes the wrapper's background.
            launchWrapper.setBackgroundResource(0);
            silentComputerText.setText(getString(R.string.computer_running, SettingsManager.getInstance().getDesktopServiceName()));
            silentComputerText.setTextColor(getResources().getColor(R.color.computers_running_text));
            silentComputerText.setBackgroundColor(getResources().getColor(R.color.computers_running));

        } else if(status == NodeApiManager.SilentComputerStatus.SilentComputerStatusAvailable){

            launchSilentComputerBtn.setVisibility(View.INVISIBLE);
            destroySilentComputerBtn.setVisibility(View.INVISIBLE);
            silentComputerBtn.setEnabled(true);
            silentComputerBtn.setVisibility(View.VISIBLE);
            silentComputerBtn.setText(getString(R.string.start_silent_computer, SettingsManager.getInstance().getDesktopServiceName().toUpperCase()));
            launchWrapper.setVisibility(View.INVISIBLE);
            silentComputerText.setText(getString(R.string.computers_available, SettingsManager.getInstance().getDesktopServiceName()));
            silentComputerText.setTextColor(getResources().getColor(R.color.computers_available_text));
            silentComputerText.setBackgroundColor(getResources().getColor(R.color.computers_available));

        } else {

            launchSilentComputerBtn.setVisibility(View.INVISIBLE);
            destroySilentComputerBtn.setVisibility(View.INVISIBLE);
            silentComputerBtn.setEnabled(false);
            silentComputerBtn.setVisibility(View.VISIBLE);
            silentComputerBtn.setText(getString(R.string.silent_computers_unavailable, SettingsManager.getInstance().getDesktopServiceName().toUpperCase()));
            launchWrapper.setVisibility(View.INVISIBLE);
            silentComputerText.setText(getString(R.string.building_more_computers, SettingsManager.getInstance().getDesktopServiceName()));
            silentComputerText.setTextColor(getResources().getColor(R.color.computers_building_text));
            silentComputerText.setBackgroundColor(getResources().getColor(R.color.computers_building));
        }

        UserData currentUser = CredentialsManager.getInstance().getCurrentUser();
        if (currentUser != null) {

            Log.d(TAG,"Used: " + currentUser.bandwidth_used + " Remaining: " + currentUser.vpn_usage_remaining);
            // The default total is used plus remaining. When the subscription is known, it is
            // replaced by allowance*1024 plus credit_reserve*10*1024. For example, allowance 50
            // and reserve "2" give 51200+20480=71680, and with 7168 used the bar shows 10 and the
            // text shows 7.0 of 70.0. credit_reserve is a string, and a non-numeric value makes
            // parseDouble throw.
            double bandwidth_remaining = currentUser.bandwidth_used + currentUser.vpn_usage_remaining;
            SubscriptionData currentSubscription = DispelManager.getInstance().getSubscription(currentUser.subscription_id);
            if (currentSubscription != null) {

                bandwidth_remaining = (currentSubscription.bandwidth_allowance * 1024) + (Double.parseDouble(currentUser.credit_reserve) * 10.0 * 1024);
            }
            // A zero used or zero total gives 0 percent instead of a division. The int cast then
            // truncates, so 9.9 shows as 9.
            double bandwidthPercentage = currentUser.bandwidth_used != 0 && bandwidth_remaining != 0 ? (currentUser.bandwidth_used/bandwidth_remaining) * 100 : 0;
            bandwidthProgress.setProgress((int)bandwidthPercentage);

            bandwidthUsedText.setText(getString(R.string.bandwidth_used, bandwidthPercentage, currentUser.bandwidth_used / 1024.0, bandwidth_remaining / 1024.0));

            double desktopTotal = currentUser.computing_minutes_used + currentUser.desktop_usage_remaining;
            // For example, with 30 used and 90 remaining the total is 120, so the bar shows 25 and
            // the text shows 0.5 of 2.0, both divided by 60.
            double desktopPercentage = currentUser.computing_minutes_used != 0 && desktopTotal != 0 ? (currentUser.computing_minutes_used/desktopTotal) * 100 : 0;
            desktopProgress.setProgress((int)desktopPercentage);

            desktopUsedText.setText(getString(R.string.desktop_used, desktopPercentage, currentUser.computing_minutes_used / 60.0, desktopTotal / 60.0));

            double daysUntilRenew = UtilsSingleton.getInstance().getBillingDaysLeftInCycle();
            billingDaysLeftText.setText(getString(R.string.billing_cycle_text, (int)daysUntilRenew));
            Log.d(TAG,"days left in cycle:" + daysUntilRenew);


            // This finds the cycle length from this month's billing day to next month's. Day 1 is
            // set before adding a month so the step lands in next month whatever billing day was
            // set above. For example, with 30 days in the cycle and 12 left, the bar shows
            // (30-12)/30*100=60.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.DAY_OF_MONTH, UtilsSingleton.getInstance().getBillingDayForUser(now.getTime(), currentUser));
            Date nowDate = now.getTime();

            now.set(Calendar.DAY_OF_MONTH, 1);
            now.add(Calendar.MONTH, 1);
            now.set(Calendar.DAY_OF_MONTH, UtilsSingleton.getInstance().getBillingDayForUser(now.getTime(), currentUser));
            Date nextRenewDate = now.getTime();

            double totalDaysInCycle = UtilsSingleton.getInstance().daysBetween(nowDate, nextRenewDate);
            int cyclePercentage = (int)((totalDaysInCycle - daysUntilRenew)/totalDaysInCycle * 100);

            Log.d(TAG,"days in cycle:" + totalDaysInCycle + " Percent used:" + cyclePercentage);

            billingProgress.setProgress(cyclePercentage);
        } else {

            // With no user, only the two texts are reset, and the bars keep their last values.
            billingDaysLeftText.setText(getString(R.string.billing_cycle_text, 0));

            bandwidthUsedText.setText(getString(R.string.bandwidth_used, 0.0, 0.0, 0.0));
        }
    }

    private void checkAndUpdateExitPoint(final FinishedCallbackIfc callback) {

        Log.d(TAG, "CheckAndUpdateExitPoint");

        // The reachability result is only logged, and the exit-point list is fetched either way.
        UtilsSingleton.getInstance().isReachable(SettingsManager.getInstance().getServiceBrokerHost(), 5, new FinishedCallbackIfc() {
            @Override
            public void finished(boolean isSuccess) {
                Log.d(TAG, "Service broker is reachable: " + isSuccess);

                ServiceBrokerManager.getInstance().getVpnExitPoints(new ExitPointsCallbackIfc() {
                    @Override
                    public void complete(ExitPointsResponse response, Exception e) {

                        if (e == null) {

                            Log.d(TAG, "getVpnExitPoints Successful");

                            boolean currentPointFound = false;
                            HostData currentPoint = ServiceBrokerManager.getInstance().getSelectedExitPoint();
                            for (HostData host: response.hosts) {

                                // The chosen point is matched by location, ignoring case. A
                                // location that is still listed leaves everything as it is.
                                if (host.location.compareToIgnoreCase(currentPoint.location) == 0) {

                                    currentPointFound = true;
                                    break;
                                }
                            }

                            // The chosen point is gone, so the stored and shown lists are both
                            // replaced before connecting from index 0. Later entries are tried if
                            // the first one fails.
                            if (!currentPointFound) {

                                // The current exit point is gone, reload the list and connect to the first one
                                ServiceBrokerManager.getInstance().setVpnExitPointsHosts(response.hosts);

                                exitPoints.clear();
                                exitPoints.addAll(response.hosts);
                                exitPointAdapter.notifyDataSetChanged();

                                connectDefaultHostAtIndex(0, new UseExitPointCallbackIfc() {

                                    @Override
                                    public void complete(UseExitPointResponse response, Exception e) {

                                        setConnectionPrivate(true);
                                        refreshScreen();
                                        lockScreen(false);
                                    }
                                });
                            }
                        }
                        else {

                            Log.d(TAG,"CheckAndUpdateExitPoint: getVpnExitPoints Failed");
                            Log.d(TAG, e.getLocalizedMessage());
                        }

                        // This always reports true, even when the fetch failed, so the watcher
                        // keeps rescheduling while the connection is private.
                        callback.finished(true);
                    }
                });
            }
        });
    }

    private void startVpnExitPointWatcherTimer() {

        // A non-null Handler means the watcher is already started, so a second call adds no second
        // chain of posts.
        if (vpnExitPointWatcherTimer == null) {

            vpnExitPointWatcherTimer = new Handler();
            if (vpnExitPointWatcherRunnable == null) {
                vpnExitPointWatcherRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Inside the anonymous Runnable, this is the Runnable itself, kept so the
                        // async callback can repost it.
                        final Runnable timerRunnable = this;

                        checkAndUpdateExitPoint(new FinishedCallbackIfc() {
                            @Override
                            public void finished(boolean success) {

                                // don't start another timer when stopped or the connection is broken
                                if (timerRunnable != null && connectionPrivate && vpnExitPointWatcherTimer != null) {

                                    // reset the time to fire the event again
                                    vpnExitPointWatcherTimer.postDelayed(timerRunnable, 15000);
                                }
                            }
                        });
                    }
                };
            }

            // The first check comes 15 s after start, and only when the UI already shows private.
            if (vpnExitPointWatcherRunnable != null && connectionPrivate) {

                // Give the timer a runnable event
                vpnExitPointWatcherTimer.postDelayed(vpnExitPointWatcherRunnable, 15000);
            }
        }
    }

    /**
     * removeCallbacks drops only the pending post; a check already in flight is not cancelled, but
     * posts no new run. Nulling the Handler lets the next start create a new one.
     */
    private void stopVpnExitPointWatcherTimer(){

        if (vpnExitPointWatcherTimer != null) {

            // Cancel all the running timers no problem
            vpnExitPointWatcherTimer.removeCallbacks(vpnExitPointWatcherRunnable);
            vpnExitPointWatcherTimer = null;
        }
    }

    private void startScreenRefreshTimers() {

        // start the refresh screen logic

        // every 30 seconds this will fire it self
        if (userUpdateTimer == null) {

            // The user poll runs every 30 s, and each run schedules the next only after its fetch
            // returns, so runs never overlap.
            userUpdateTimer = new Handler();
            if (userUpdateTimerRunnable == null) {
                userUpdateTimerRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final Runnable timerRunnable = this;

                        NodeApiManager.getInstance().getCurrentUser(new UserCallbackIfc() {

                            @Override
                            public void complete(UserResponse userResponse, Exception e) {

                                if (e == null) {
                                    Log.d(TAG, "User data refresh was successful");

                                    // The new user is stored before refreshScreen, which reads it
                                    // through CredentialsManager.
                                    CredentialsManager.getInstance().setCurrentUser(userResponse.user);

                                    refreshScreen();
                                    UserData user = userResponse.user;

                                    Log.d(TAG, "Remaining: " + user.vpn_usage_remaining + " Can vpn:" + user.can_build_vpn);
                                    // dispay the low data warning
                                    long lastMessageTime = SettingsManager.getInstance().getLastLowDataWarningMessageTime();
                                    long timeToFireMessage = 3600000; // One hour in milliseconds
                                    long nowTime = System.currentTimeMillis();
                                    // The warning fires at most once an hour. If the last one was
                                    // 45 minutes ago, 2,700,000 ms is not over 3,600,000, so it is
                                    // skipped.
                                    boolean shouldAlertUser = (nowTime - lastMessageTime) > timeToFireMessage;
                                    // The warning needs all three: the account can no longer build
                                    // a VPN, the tunnel is up, and the hourly gap has passed. Its
                                    // time is saved before showing it, so a failure while
                                    // displaying does not repeat it next poll.
                                    if (!user.can_build_vpn && connectionPrivate && shouldAlertUser) {

                                        SettingsManager.getInstance().setLastLowDataWarningMessageTime(nowTime);

                                        // Create a system notification about the circumstances
                                        UtilsSingleton.getInstance().displayNotification(activityContext, SettingsManager.getInstance().getVpnServiceName(), getString(R.string.vpn_usage_overage_soon, SettingsManager.getInstance().getVpnServiceName(), "https://app.vendor.example/billing"), Toast.LENGTH_LONG);

                                        // if the app is in the foreground post a message indicating this
                                        if (UtilsSingleton.getInstance().isApplicationForeground(activityContext)) {
                                            UtilsSingleton.getInstance().showDialog(activityContext, SettingsManager.getInstance().getVpnServiceName(), getString(R.string.vpn_usage_overage_soon, SettingsManager.getInstance().getVpnServiceName(), "https://app.vendor.example/billing"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/billing"));
                                                    startActivity(webIntent);
                                                }
                                            }, getString(R.string.billing_button_title), new DoNothingOnClickListener(), getString(R.string.cancel_button_title));
                                        }
                                    }
                                }

                                // reset the time to fire the event again, unless the timers
                                // were stopped while the call was in flight
                                if (userUpdateTimer != null) {
                                    userUpdateTimer.postDelayed(timerRunnable, 30000);
                                }
                            }
                        });
                    }
                };
            }

            // The first run comes 30 s after start. The project and desktop polls below start the
            // same way at 15 s.
            userUpdateTimer.postDelayed(userUpdateTimerRunnable, 30000);
        }


        // every 15 seconds this will fire it self
        if (activeProjectTimer == null) {

            // The project poll repaints only on success, but it reschedules after a failure too.
            activeProjectTimer = new Handler();
            if (activeProjectTimerRunnable == null) {
                activeProjectTimerRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final Runnable timerRunnable = this;

                        NodeApiManager.getInstance().getActiveProject(new ActiveProjectCallbackIfc() {

                            @Override
                            public void complete(ActiveProjectResponse response, Exception e) {

                                if (e == null) {
                                    Log.d(TAG, "Active Project data refresh was successful");
                                    refreshScreen();
                                }
                                // reset the time to fire the event again, unless the timers
                                // were stopped while the call was in flight
                                if (activeProjectTimer != null) {
                                    activeProjectTimer.postDelayed(timerRunnable, 15000);
                                }
                            }
                        });
                    }
                };
            }

            activeProjectTimer.postDelayed(activeProjectTimerRunnable, 15000);
        }

        if (desktopResourcesTimer == null) {

            // The desktop poll keeps the same rule, repainting on success and rescheduling in
            // every case.
            desktopResourcesTimer = new Handler();
            if (desktopResourcesTimerRunnable == null) {
                desktopResourcesTimerRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final Runnable timerRunnable = this;

                        NodeApiManager.getInstance().getDesktopResources(new DesktopResourcesCallbackIfc() {
                            @Override
                            public void complete(DesktopResourcesResponse response, Exception e) {

                                if (e == null) {
                                    refreshScreen();
                                    Log.d(TAG, "Desktop Resources data refresh was successful");
                                }
                                // reset the time to fire the event again, unless the timers
                                // were stopped while the call was in flight
                                if (desktopResourcesTimer != null) {
                                    desktopResourcesTimer.postDelayed(timerRunnable, 15000);
                                }
                            }
                        });
                    }
                };
            }

            desktopResourcesTimer.postDelayed(desktopResourcesTimerRunnable, 15000);
        }
    }

    /**
     * Same pattern as stopVpnExitPointWatcherTimer: only pending posts are removed, and a fetch
     * already in flight still completes but posts no new run.
     */
    private void stopScreenRefreshTimers() {

        if (userUpdateTimer != null) {

            // Cancel all the running timers no problem
            userUpdateTimer.removeCallbacks(userUpdateTimerRunnable);
            userUpdateTimer = null;

        }

        if (activeProjectTimer != null) {

            // Cancel all the running timers no problem
            activeProjectTimer.removeCallbacks(activeProjectTimerRunnable);
            activeProjectTimer = null;

        }

        if (desktopResourcesTimer != null) {

            // Cancel all the running timers no problem
            desktopResourcesTimer.removeCallbacks(desktopResourcesTimerRunnable);
            desktopResourcesTimer = null;
        }
    }

    private void setConnectionPrivate(boolean isPrivate) {

        // Every piece of UI that depends on connectionPrivate is repainted here from the new
        // value, so this is the one place to change it.
        connectionPrivate = isPrivate;
        connectionTextView.setText(connectionPrivate?R.string.connection_private:R.string.connection_public);
        // A drawable id of 0 means no drawable, so the left icon exists only in the private state.
        connectionTextView.setCompoundDrawablesWithIntrinsicBounds(connectionPrivate?R.drawable.info_outline:0, 0, connectionPrivate?R.drawable.lock_outline:R.drawable.lock_open, 0);
        connectionTextView.setBackgroundColor(ContextCompat.getColor(activityContext, connectionPrivate?R.color.teal:R.color.brand_logo_accent));
        Drawable[] compoundDrawables = connectionTextView.getCompoundDrawables();
        // Slot 0 is tinted only when private, because it is empty otherwise. Slot 2 always holds
        // one of the two lock icons.
        if (connectionPrivate) {

            compoundDrawables[0].setColorFilter(ContextCompat.getColor(activityContext, R.color.brand_logo_accent_dark), PorterDuff.Mode.SRC_ATOP);
        }
        compoundDrawables[2].setColorFilter(ContextCompat.getColor(activityContext, R.color.brand_logo_accent_dark), PorterDuff.Mode.SRC_ATOP);

        String connectionButtonText = connectionPrivate ? getString(R.string.disconnect_private_connection, SettingsManager.getInstance().getVpnServiceName()):getString(R.string.activate_private_connection, SettingsManager.getInstance().getVpnServiceName());
        activateConnectionBtn.setBackground(ContextCompat.getDrawable(getApplicationContext(), connectionPrivate?R.drawable.connection_disconnect_button:R.drawable.connection_activate_button));
        activateConnectionBtn.setText(connectionButtonText.toUpperCase());
        activateConnectionBtn.setTextColor(ContextCompat.getColor(activityContext, connectionPrivate?R.color.brand_logo_accent:R.color.teal));

        connectionWrapper.setBackgroundColor(ContextCompat.getColor(activityContext,connectionPrivate?R.color.disconnect_background:R.color.brand_logo_accent_dark));

        // show the remote access options here
        if (connectionPrivate) {

            // invisibleInfoWrapper is hidden in both states. Only the exit-point panel and the
            // bandwidth bar swap.
            invisibleInfoWrapper.setVisibility(View.GONE);
            exitPointWrapper.setVisibility(View.VISIBLE);
            bandwidthProgress.setVisibility(View.GONE);

        } else {

            invisibleInfoWrapper.setVisibility(View.GONE);
            bandwidthProgress.setVisibility(View.VISIBLE);
            exitPointWrapper.setVisibility(View.GONE);
        }
    }

    public void openProject(ProjectData project) {

        // The project's username and password go into the userinfo part of an https URL whose host
        // starts with the key. The URL is then handed to whichever app handles ACTION_VIEW.
        String username = project.username;
        String password = project.password;
        String key = project.key;

        String projectUrlString = "https://" + username + ":" + password + "@" + key + ".vendor.example";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(projectUrlString));

        startActivity(browserIntent);
    }

    private String createOvpnConfig(GetVpnResponse response) throws IOException {

        Log.i(TAG, "Creating the OpenVPN ovpn config");

        // Each of ca, cert and key arrives Base64 encoded and is decoded to UTF-8 text for the
        // inline blocks.
        byte[] ca = Base64.decode(response.results.ca, Base64.DEFAULT);
        String decodedCa = new String(ca, "UTF-8");

        byte[] cert = Base64.decode(response.results.cert, Base64.DEFAULT);
        String decodedCert = new String(cert, "UTF-8");

        byte[] key = Base64.decode(response.results.key, Base64.DEFAULT);
        String decodedKey = new String(key, "UTF-8");

        String vpnConfig = "client\n" +
                "dev tun\n" +
                "proto tcp\n" +
                "tun-ipv6\n" +
                "remote IP_PLACEHOLDER 1194\n" +
                "resolv-retry infinite\n" +
                "nobind\n" +
                "user nobody\n" +
                "group nogroup\n" +
                "persist-key\n" +
                "persist-tun\n" +
                "<ca>\n" +
                "CA_PLACEHOLDER\n" +
                "</ca>\n" +
                "<cert>\n" +
                "CERT_PLACEHOLDER\n" +
                "</cert>\n" +
                "<key>\n" +
                "KEY_PLACEHOLDER\n" +
                "</key>\n" +
                "ns-cert-type server\n" +
                "comp-lzo\n" +
                "verb 3\n" +
                "dhcp-option DNS 8.8.8.8\n" +
                "dhcp-option DNS 8.8.4.4\n";
        // A non-empty config from the server replaces the whole built-in template. The
        // placeholders below are then filled only where that text contains them.
        if (response.results.config != null && response.results.config.length() > 0) {

            byte[] config = Base64.decode(response.results.config, Base64.DEFAULT);
            vpnConfig = new String(config, "UTF-8");
        }

        StringBuilder builder = new StringBuilder(vpnConfig);
        // redirect-gateway is appended to both the template and a server config.
        builder.append("redirect-gateway\n");

        String finalConfig = builder.toString()
                .replace("IP_PLACEHOLDER", response.results.entry)
                .replace("CA_PLACEHOLDER", decodedCa)
                .replace("CERT_PLACEHOLDER", decodedCert)
                .replace("KEY_PLACEHOLDER", decodedKey);

        return finalConfig;
    }

    private void createOvpnFile(GetVpnResponse response) throws IOException {

        Log.i(TAG, "Creating the OpenVPN ovpn config file");

        String filename = "vendor.ovpn";
        String finalConfig = createOvpnConfig(response);

        FileOutputStream outputStream;

        // MODE_PRIVATE replaces any earlier file of that name in the app's private storage.
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
        outputStream.write(finalConfig.getBytes());
        outputStream.close();
    }

    private void prepareStartProfile(int requestCode) throws RemoteException {

        // Without the bound service the caller's error dialog ends the attempt.
        if (mService == null) {
            throw new RemoteException("The OpenVPN service is not connected");
        }
        // prepareVPNService returns an Intent when the system VPN consent is still needed. A null
        // return skips the consent screen and goes straight to onActivityResult with RESULT_OK.
        Intent requestpermission = mService.prepareVPNService();
        if(requestpermission == null) {
            onActivityResult(requestCode, Activity.RESULT_OK, null);
        } else {
            startActivityForResult(requestpermission, requestCode);
        }
    }

    private void failedConnectedVpn() {

        // isConnecting is cleared first, so checkConnection can retry later, and then the UI is
        // reset to public and unlocked.
        isConnecting = false;
        setConnectionPrivate(false);
        refreshScreen();
        lockScreen(false);

        Log.d(TAG, "Secure Connection Failed");
    }

    private void connectedVpnSuccessfully() {

        Log.d(TAG, "Get getVpnExitPoints");

        UtilsSingleton.getInstance().isReachable(SettingsManager.getInstance().getServiceBrokerHost(), 5, new FinishedCallbackIfc() {
            @Override
            public void finished(boolean isSuccess) {
                Log.d(TAG, "Service broker is reachable: " + isSuccess);

                ServiceBrokerManager.getInstance().getVpnExitPoints(new ExitPointsCallbackIfc() {
                    @Override
                    public void complete(ExitPointsResponse response, Exception e) {

                        // Both a thrown error and a missing host list count as failure and go to
                        // the else branch.
                        if (e == null && response.hosts != null) {

                            Log.d(TAG, "getVpnExitPoints Successful");

                            // The broker keeps the same list that is shown, because
                            // connectDefaultHostAtIndex reads hosts from the broker but marks
                            // entries in exitPoints by the same index.
                            ServiceBrokerManager.getInstance().setVpnExitPointsHosts(response.hosts);

                            exitPoints.clear();
                            exitPoints.addAll(response.hosts);
                            exitPointAdapter.notifyDataSetChanged();

                            // reconnect to the last used exit point if it is still listed
                            String exitPoint = SettingsManager.getInstance().getConnectedExitPoint();
                            int connectPoint = 0;
                            // The saved exit point is matched by exact IP. For example, if it
                            // equals the third host's IP, connectPoint becomes 2. No match, or an
                            // empty saved value, keeps index 0.
                            if (exitPoint.length() > 0) {

                                int count = 0;
                                for (HostData point : exitPoints) {
                                    if (point.ip.compareTo(exitPoint) == 0) {
                                        connectPoint = count;
                                        break;
                                    } else {
                                        count++;
                                    }
                                }
                            }
                            connectDefaultHostAtIndex(connectPoint, new UseExitPointCallbackIfc() {

                                @Override
                                public void complete(UseExitPointResponse response, Exception e) {

                                    // Private first: the watcher only posts while the connection is private.
                                    setConnectionPrivate(true);
                                    // The watcher starts only when some exit point was reached. A
                                    // failed pick still leaves the UI marked private.
                                    if (e ==null) {
                                        Log.d(TAG, "Monitor Exit Points");
                                        startVpnExitPointWatcherTimer();
                                    }

                                    refreshScreen();
                                    lockScreen(false);
                                }
                            });
                        } else {

                            Log.d(TAG, "getVpnExitPoints Failed");
                            if (e != null)
                                Log.d(TAG, e.getLocalizedMessage());

                            refreshScreen();
                            lockScreen(false);
                            // With no exit points the tunnel is torn down, because the UI cannot
                            // be shown as private without one.
                            disconnectVpn();
                            UtilsSingleton.getInstance().displayNotification(getApplicationContext(), SettingsManager.getInstance().getVpnServiceName(), "Cannot connect to a secure exit point. Please try again.", Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
    }

    private void disconnectVpn() {

        Log.i(TAG, "Disconnecting the private connection");
        isDisconnecting = true;

        try {
            if (mService != null) {
                // The service is asked to disconnect only if it is bound. A failed call is logged,
                // and the UI is switched to public anyway.
                mService.disconnect();
            }
        } catch (RemoteException e) {

            Log.i(TAG, "Error Disconnecting:", e);
            e.printStackTrace();
        }

        // Nolonger disconnecting
        isDisconnecting = false;

        // Stop the vpn watcher
        stopVpnExitPointWatcherTimer();

        // refresh the screen to reflect the new settings
        setConnectionPrivate(false);

        // Create a system notification about the device not being secure
        UtilsSingleton.getInstance().displayNotification(activityContext, SettingsManager.getInstance().getVpnServiceName(), "Your device is no longer secure", Toast.LENGTH_SHORT);

        // After the disconnect, wait 7 seconds then stop the vpn on the server side
        final String vpnCommonName = SettingsManager.getInstance().getActiveVpnCommonName();
        // The stored CA cert is cleared, so a later CONNECTED|SUCCESS does not reapply it unless
        // it is set again.
        SettingsManager.getInstance().setServiceBrokerCaCert("");
        // is there a valid commonName
        if (vpnCommonName.length() > 0) {

            Handler stopVpnHandler = new Handler();
            stopVpnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    NodeApiManager.getInstance().stopVpn(vpnCommonName, new RemoveProjectCallbackIfc() {
                        @Override
                        public void complete(RemoveProjectResponse response, Exception e) {
                            // Don't need to do anything here
                        }
                    });
                }
            }, 7 * 1000);
        }
    }

    private void connectDefaultHostAtIndex(final int index, final UseExitPointCallbackIfc callback) {

        // Exit points are only tried once a CONNECTED|SUCCESS status has set online. Otherwise the
        // callback gets an exception at once.
        if (!online) {

            Log.e(TAG, "why are we here if we not connected?");
            callback.complete(null, new Exception("The private connection is not connected yet"));
            return;
        }

        final List<HostData> hosts = ServiceBrokerManager.getInstance().getVpnExitPointsHosts();
        // The method tries hosts in order through recursion, and the callback is called exactly
        // once per chain. For example, with 3 hosts where host 0 is refused and host 1 fails the
        // ping, host 2 is marked active and reported. If all 3 fail, index 3 reaches the else
        // branch.
        if (index < hosts.size()) {

            final HostData defaultHost = hosts.get(index);
            String message;
            if (index == 0) {

                message = "Connecting to exit point " + defaultHost.location;
                Log.d(TAG, message);
            } else {

                message = "Looking for a more secure connection, trying " + defaultHost.location;
                Log.d(TAG, message);
            }

            UtilsSingleton.getInstance().displayNotification(this, SettingsManager.getInstance().getVpnServiceName(), message, Toast.LENGTH_SHORT);

            ServiceBrokerManager.getInstance().useVpnExitPoint(defaultHost, new UseExitPointCallbackIfc() {
                @Override
                public void complete(UseExitPointResponse response, Exception e) {

                    if (e == null) {

                        Log.d(TAG, "Successfully connected to exit point: " + defaultHost.location);

                        UtilsSingleton.getInstance().isReachable("8.8.8.8", 5, new FinishedCallbackIfc() {
                            @Override
                            public void finished(boolean isSuccess) {

                                Log.d(TAG, "8.8.8.8 isReachable: " + isSuccess);
                                if (!isSuccess) {

                                    Log.e(TAG, "Failed to ping with exit point: " + defaultHost.location);
                                    connectDefaultHostAtIndex(index + 1, callback); // attempt with next one
                                } else {

                                    // Exactly one entry ends up active, and it is the one at this
                                    // index in the shown list.
                                    for (HostData host : exitPoints) {

                                        host.active = false;
                                    }

                                    exitPoints.get(index).active = true;

                                    exitPointConnectedText.setText("connected to " + defaultHost.location);
                                    exitPointAdapter.notifyDataSetChanged();
                                    // The saved IP is what connectedVpnSuccessfully looks for on
                                    // the next connect.
                                    SettingsManager.getInstance().setConnectedExitPoint(defaultHost.ip);
                                    UtilsSingleton.getInstance().displayNotification(getApplicationContext(), SettingsManager.getInstance().getVpnServiceName(), "Connected to exit point: " + defaultHost.location, Toast.LENGTH_SHORT);

                                    ServiceBrokerManager.getInstance().setSelectedExitPoint(defaultHost);
                                    // The caller is told before the IPv6 request runs. The IPv6
                                    // outcome is only logged and never changes the result.
                                    if (callback != null)
                                        callback.complete(response, e);

                                    ServiceBrokerIpv6Manager.getInstance().useVpnExitPoint(defaultHost, new UseExitPointCallbackIfc() {
                                        @Override
                                        public void complete(UseExitPointResponse response, Exception e) {

                                            if (e != null) {
                                                Log.e(TAG, "Ipv6 exception: " + e);
                                            }
                                            if (response != null) {

                                                Log.d(TAG, "Ipv6 callback: " + response.request_status);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {

                        Log.e(TAG, "Failed to connect to exit point: " + defaultHost.location);
                        connectDefaultHostAtIndex(index + 1, callback); // attempt with next one
                    }
                }
            });
        } else {

            Log.d(TAG, "Unable to connect to a default VPN exit point");

            if (!online) {

                Log.e(TAG, "Reason: Offline");
            }

            if (index >= hosts.size()) {

                Log.e(TAG, "Reason: index " + index + " is greater than or equal to the exit point count " + hosts.size());
            }

            if (callback != null)
                callback.complete(null, new Exception("Exit Point data currently unavailable,when the system attempts to auto connect the next available exit point and there are none available"));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The status string is matched by substring, and the first matching branch wins, so a new
        // status pattern has to be placed with that order in mind.
        if (msg.what == MSG_UPDATE_STATE) {
            Log.d("OPVPN", "My Status:" + msg.obj);
            if (msg.obj.toString().contains("CONNECTED|SUCCESS")) {
                online = true;
                fetchingUser = false;

                // are we already connected?
                if (!connectionPrivate) {

                    // is there a cert for the connection
                    String connectionCaCert = SettingsManager.getInstance().getServiceBrokerCaCert();
                    // When a CA cert is stored, it is installed in both broker clients before
                    // connectedVpnSuccessfully makes its broker calls.
                    if (connectionCaCert.length() > 0) {

                        // Needed for SSL connection
                        ServiceBrokerManager.getInstance().setCaCertHttpClient(connectionCaCert);
                        ServiceBrokerIpv6Manager.getInstance().setCaCertHttpClient(connectionCaCert);
                    }

                    connectedVpnSuccessfully();
                }
            } else if (msg.obj.toString().contains("EXITING|SIGINT")) {

                online = false;
                fetchingUser = false;
            } else if (msg.obj.toString().contains("TCP_CONNECT")) {

                isConnecting = true;
            } else if (msg.obj.toString().contains("NOPROCESS")) {

                // A NOPROCESS status counts as a failure unless a disconnect is under way and no
                // connect was in progress.
                if (isConnecting || !isDisconnecting) {

                    failedConnectedVpn();
                }

                // is not longer connecting
                isConnecting = false;
            } else if (msg.obj.toString().contains("RECONNECTING|connection-reset") ||
                    msg.obj.toString().contains("RECONNECTING|ping-restart")) {

                // This runs at most once per reconnect episode, because fetchingUser stays set
                // until the next CONNECTED or EXITING status.
                if (!isDisconnecting && !fetchingUser) {

                    Log.d(TAG, "VPN disconnected, who did it am I already getting user info?");

                    fetchingUser = true;
                    UserData user = CredentialsManager.getInstance().getCurrentUser();

                    Log.d(TAG, "Remaining: " + user.vpn_usage_remaining + " Can vpn:" + user.can_build_vpn);
                    // Once the account can no longer build a VPN, the reconnect is explained with
                    // a billing dialog instead of probing the broker.
                    if (!user.can_build_vpn) {

                        UtilsSingleton.getInstance().showDialog(this, SettingsManager.getInstance().getVpnServiceName(), getString(R.string.vpn_usage_overage_terminated, SettingsManager.getInstance().getVpnServiceName(), "https://app.vendor.example/billing"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/billing")));
                            }
                        }, getString(R.string.billing_button_title), new DoNothingOnClickListener(), getString(R.string.cancel_button_title));
                    } else {

                        Log.d(TAG, "Reconnected vpn, has everything died?");
                        // Test if I can get to my control plane after a vpn reconnect, if not something happened!
                        UtilsSingleton.getInstance().isReachable(SettingsManager.getInstance().getServiceBrokerHost(), 10, new FinishedCallbackIfc() {
                            @Override
                            public void finished(boolean success) {

                                // Did I get to the serivce broker
                                if (!success) {
                                    Log.d(TAG, "Can't get to SB, something has happened!");

                                    // Disconnects the VPN so it not trying to autoreconnect all the time
                                    disconnectVpn();

                                    UtilsSingleton.getInstance().showDialog(activityContext, SettingsManager.getInstance().getVpnServiceName(), getString(R.string.connection_lost), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Nothing happens
                                        }
                                    }, getString(R.string.ok_button_title), null, null);
                                }
                            }
                        });
                    }
                }
            }
        } else if (msg.what == MSG_UPDATE_MYIP) {
            Log.d("OPVPN", "My IP:" + msg.obj);
        }
        // Every message is reported as handled, including the what codes this method does not act
        // on.
        return true;
    }

    ///////////////////////////////////////////////////////
    // Start of OnClick Event Handlers
    ///////////////////////////////////////////////////////

    /**
     * Handles the click event for the the connect/disconnect button.
     *
     * @param  buttonView The view of the button that was clicked
     */
    @OnClick(R.id.activateConnectBtn)
    public void onActivateConnectionButtonClicked(View buttonView){

        // Disconnecting also clears the saved exit point, so the next connect starts from index 0.
        if (connectionPrivate) {
            // Disconnects the VPN
            disconnectVpn();
            SettingsManager.getInstance().setConnectedExitPoint("");
        } else {

            UserData user = CredentialsManager.getInstance().getCurrentUser();
            // A null user is allowed to connect, and only a known user who cannot build a VPN gets
            // the billing dialog.
            if (user != null && !user.can_build_vpn) {

                UtilsSingleton.getInstance().showDialog(this, SettingsManager.getInstance().getVpnServiceName(), getString(R.string.vpn_usage_overage, SettingsManager.getInstance().getVpnServiceName(), "https://app.vendor.example/billing"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/billing")));
                    }

                }, getString(R.string.billing_button_title), new DoNothingOnClickListener(), getString(R.string.cancel_button_title));
            } else {

                UtilsSingleton.getInstance().displayNotification(this, SettingsManager.getInstance().getVpnServiceName(), "Attempting to secure your device", Toast.LENGTH_LONG);

                Log.i(TAG, "Getting the VPN Entry details");
                // Lock the screen while the vpn details are fetched
                lockScreen(true);

                NodeApiManager.getInstance().getVpn(new GetVpnCallbackIfc() {
                    @Override
                    public void complete(GetVpnResponse getVpnResponse, Exception e) {

                        if (e == null) {

                            boolean connectingFailed = false;

                            // Set the response
                            NodeApiManager.getInstance().setVpnResponse(getVpnResponse);

                            // Remember the common name so the vpn can be stopped on disconnect
                            String commonName = UtilsSingleton.getInstance().commonNameFromCertificate(getVpnResponse.results.cert);
                            // The common name is saved so disconnectVpn can stop the server-side
                            // VPN later.
                            SettingsManager.getInstance().setActiveVpnCommonName(commonName);

                            String currentIpAddress = UtilsSingleton.getIPAddress(true);

                            Log.i(TAG, "IP: " + currentIpAddress);

                            try {
                                ovpnConfig = createOvpnConfig(getVpnResponse);

                                Log.i(TAG, "Create rest adapater with cert:" + getVpnResponse.results.ca);

                                // Needed for SSL connection
                                ServiceBrokerManager.getInstance().setCaCertHttpClient(getVpnResponse.results.ca);
                                ServiceBrokerIpv6Manager.getInstance().setCaCertHttpClient(getVpnResponse.results.ca);

                                // This leads either to the consent screen or straight to
                                // onActivityResult, which starts the embedded profile.
                                prepareStartProfile(START_PROFILE_EMBEDDED);

                            } catch (RemoteException e2) {

                                connectingFailed = true;
                                e = e2;
                                Log.i(TAG, "Error Start Profile:", e2);
                            } catch (IOException e3) {

                                connectingFailed = true;
                                e = e3;
                                Log.i(TAG, "Error Start Profile:", e3);
                            }

                            // A RemoteException or IOException from building or starting the
                            // profile is shown with its message in the same dialog used for a
                            // failed credential fetch.
                            if (connectingFailed && e != null) {

                                String title = getString(R.string.vpn_connection_error_title, SettingsManager.getInstance().getVpnServiceName());
                                UtilsSingleton.getInstance().showDialog(activityContext, title, e.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        refreshScreen();
                                        lockScreen(false);
                                    }
                                }, getString(R.string.ok_button_title), null, null);
                            }

                        } else {

                            String title = getString(R.string.vpn_connection_error_title, SettingsManager.getInstance().getVpnServiceName());
                            UtilsSingleton.getInstance().showDialog(activityContext, title, e.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    refreshScreen();
                                    lockScreen(false);
                                }
                            }, getString(R.string.ok_button_title), null, null);
                        }
                    }
                });
            }
        }
    }


    /**
     * Handles the click event for the the Start Disposable Computer button
     *
     * @param  buttonView The view of the button that was clicked
     */
    @OnClick(R.id.silentComputerBtn)
    public void onSilentComputerBtn(View buttonView){

        // The notification is shown before the status check, so it appears even when no computer
        // is available and nothing starts.
        UtilsSingleton.getInstance().displayNotification(this, SettingsManager.getInstance().getDesktopServiceName(), "Starting a new " + SettingsManager.getInstance().getDesktopServiceName(), Toast.LENGTH_SHORT);

        NodeApiManager.SilentComputerStatus status = NodeApiManager.getInstance().silentComputerStatus;
        if (status == NodeApiManager.SilentComputerStatus.SilentComputerStatusAvailable) {
            Log.i(TAG, "Getting the details for a new Disposable Computer");

            // The screen is unlocked on both outcomes. On success, the new project is opened in
            // the browser first.
            lockScreen(true);

            // Forward the request to the Node API
            NodeApiManager.getInstance().startDisposableComputer(new StartDisposableComputerCallbackIfc() {
                @Override
                public void complete(StartDisposableComputerResponse startDisposableComputerResponse, Exception e) {

                    if (e ==null) {

                        Log.i(TAG, "Starting a new Disposable Computer");
                        openProject(startDisposableComputerResponse.project);
                        lockScreen(false);
                    } else {

                        lockScreen(false);
                    }
                }
            });
        }
    }

    /**
     * Handles the click event for the the Launch Disposable Computer button
     *
     * @param  buttonView The view of the button that was clicked
     */
    @OnClick(R.id.launchSilentComputerBtn)
    public void onLaunchDisposableComputerButtonClicked(View buttonView){

        Log.i(TAG, "Starting the already running Disposable Computer");
        UtilsSingleton.getInstance().displayNotification(this, SettingsManager.getInstance().getDesktopServiceName(), "Launching the " + SettingsManager.getInstance().getDesktopServiceName(), Toast.LENGTH_SHORT);

        // This opens the project held from the last active-project poll, with no fresh fetch.
        openProject(NodeApiManager.getInstance().activeProjectData);
    }

    /**
     * Handles the click event for the the Delete Disposable Computer button
     *
     * @param  buttonView The view of the button that was clicked
     */
    @OnClick(R.id.destroySilentComputerBtn)
    public void onStopDisposableComputerButtonClicked(View buttonView){

        Log.i(TAG, "Stopping the running Disposable Computer");

        UtilsSingleton.getInstance().displayNotification(this, SettingsManager.getInstance().getDesktopServiceName(), "Destroying the " + SettingsManager.getInstance().getDesktopServiceName(), Toast.LENGTH_SHORT);

        // The stop is followed by a project refresh and then a desktop refresh, and the screen is
        // repainted only if all three succeed. Every failure path still unlocks the screen.
        lockScreen(true);

        // Forward the request to the Node API
        NodeApiManager.getInstance().stopDisposableComputer(new StopDisposableComputerCallbackIfc() {

            @Override
            public void complete(StopDisposableComputerResponse response, Exception e) {

                if (e ==null){

                    Log.i(TAG, "Stopped the Disposable Computer, refreshing DC state");

                    NodeApiManager.getInstance().getActiveProject(new ActiveProjectCallbackIfc() {

                        @Override
                        public void complete(ActiveProjectResponse response, Exception e) {

                            if (e ==null){
                                Log.i(TAG, "Received the active DC state, refreshing DC resources");

                                NodeApiManager.getInstance().getDesktopResources(new DesktopResourcesCallbackIfc() {

                                    @Override
                                    public void complete(DesktopResourcesResponse response, Exception e) {

                                        if (e ==null){

                                            Log.i(TAG, "Received the active DC state, refreshing the screen");

                                            refreshScreen();
                                            lockScreen(false);
                                        } else {

                                            lockScreen(false);
                                        }
                                    }
                                });
                            } else {

                                lockScreen(false);
                            }
                        }
                    });
                }
                else {

                    lockScreen(false);
                }
            }
        });
    }

    @OnClick(R.id.connectionText)
    public void onConnectionTextClicked(View view) {

        // if connected, then forward to the privacy information in the web browser
        if (connectionPrivate) {

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_info_url)));
            startActivity(webIntent);
        }
    }
}
