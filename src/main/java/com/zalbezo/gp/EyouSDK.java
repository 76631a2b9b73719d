/*
 * Exposes one shared object through which a game activity reaches login, store payments,
 * customer-service chat, gift and bulletin dialogs, permission prompts, analytics and a few device
 * utilities. sdkInitialize stores the activity in a static field and builds the single instance.
 * Its constructor loads the config, starts the server URL fetch and upgrade check, sets up the
 * social and billing helpers, and handles push-launch extras. Most payment and store calls branch
 * on AppConfig's storeChannel: "onestore" goes to OneStorePay, "samsung" goes to
 * SamsungPayManager, and other values go to GooglePayManager. Instance flags (payStatus,
 * canOpenIM, canShowTvWindow) drop repeated requests until a callback resets them, and the host
 * forwards onActivityResult, onResume and onDestroy.
 */
package com.zalbezo.gp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.facebook.FacebookManager;
import com.zalbezo.gp.floats.FloatLayoutManager;
import com.zalbezo.gp.floats.FloatWebLayout;
import com.zalbezo.gp.freepurchase.DialogListener;
import com.zalbezo.gp.freepurchase.FreePurchaseDialog;
import com.zalbezo.gp.freepurchase.RefundDialog;
import com.zalbezo.gp.google.GoogleServices;
import com.zalbezo.gp.listener.CancelListener;
import com.zalbezo.gp.listener.CloseListener;
import com.zalbezo.gp.listener.ErrorListener;
import com.zalbezo.gp.listener.IMTokenListener;
import com.zalbezo.gp.listener.LifecycleListener;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnAliPayListener;
import com.zalbezo.gp.listener.OnBindPhoneListener;
import com.zalbezo.gp.listener.OnCheckBindPhoneListener;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.OnPayCompleteListener;
import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.listener.OnPrePayDialogListener;
import com.zalbezo.gp.listener.OnSdkInitListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.naver.NaverServices;
import com.zalbezo.gp.onestore.OneStorePay;
import com.zalbezo.gp.permission.PermissionCallback;
import com.zalbezo.gp.permission.PermissionManager;
import com.zalbezo.gp.permission.SelectionDialog;
import com.zalbezo.gp.permission.request.PermissionRequestBuilder;
import com.zalbezo.gp.ui.BbsDialog;
import com.zalbezo.gp.ui.BindPhoneDialog;
import com.zalbezo.gp.ui.DialogBuilder;
import com.zalbezo.gp.ui.EyouLoginDialog;
import com.zalbezo.gp.ui.GiftDialog;
import com.zalbezo.gp.ui.GiftDialog2;
import com.zalbezo.gp.ui.IMDialog;
import com.zalbezo.gp.ui.IMTvDialog;
import com.zalbezo.gp.ui.LoginDialog;
import com.zalbezo.gp.ui.QuestionnaireDialog;
import com.zalbezo.gp.ui.RecallGiftDialog;
import com.zalbezo.gp.ui.ResultCallback;
import com.zalbezo.gp.ui.SplashView;
import com.zalbezo.gp.ui.SubPurchaseDialog;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.DialogUtil;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.zalbezo.gp.utils.ShareHelper;
import com.zalbezo.gp.utils.TimeUtil;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The connection-failure callback required by GoogleApiClient is implemented with an empty body,
 * so failures reported through it have no effect here.
 */
public class EyouSDK implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the shared instance. onDestroy sets it back to null, so the next sdkInitialize or
     * getInstance builds a fresh one and reruns initSDK.
     */
    private static EyouSDK instance;
    /**
     * Every sdkInitialize overload overwrites this, even when the instance already exists. Methods
     * that use mActivity instead of an argument therefore act on whichever activity was passed
     * most recently.
     */
    private static Activity mActivity;
    /**
     * Set to false while an IM open request is in flight. Both IM callbacks set it back to true.
     */
    private boolean canOpenIM = true;
    private int type = 0;
    /**
     * Stays null until initGoogleLogin runs. It is handed to every LoginDialog and used for
     * sign-out in setAutoLoginStauts.
     */
    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Kept in a field so the dialog's own button handler in showSettingDialog can dismiss it.
     */
    private DialogBuilder mMaterialDialog, mMaterialDialog2;
    private boolean canShowTvWindow = true;

    OneStorePay oneStorePay;

    SelectionDialog startSelectionDialog;


    /**
     * Reads mActivity rather than context, so it relies on sdkInitialize having assigned mActivity
     * before construction. initSDK runs first, so config and helpers are ready before the channel
     * check below reads storeChannel.
     */
    public EyouSDK(Context context) {
        initSDK(context);
        if (mActivity.getIntent().getExtras() != null) {
            LogUtil.d("eyouPushClick" + mActivity.getIntent().getExtras().getString("ePackage"));
            // A push launch is recognised by a non-empty "eTag" extra. If "ePackage" is also
            // non-empty, the user is sent to that package's store page and this activity finishes.
            // Otherwise only a push-open analytics event is recorded.
            if (!ZalbeZoUtil.isNullOrEmpty(mActivity.getIntent().getExtras().getString("eTag"))) {
                if (!ZalbeZoUtil.isNullOrEmpty(mActivity.getIntent().getExtras().getString("ePackage"))) {
                    ZalbeZoUtil.getInstance().goGooglePlay(context, mActivity.getIntent().getExtras().getString("ePackage"));
                    mActivity.finish();
                } else {
                    AnalyticsTracker.getInstance().trackPushOpen(mActivity);
                }
            }
        }
        // Only the client for the active channel is created. oneStorePay stays null on every
        // other channel, which is why its callers check it for null.
        if (AppConfig.getInstance(context).storeChannel.equals("onestore")) {
            oneStorePay = new OneStorePay(mActivity);
        } else if (AppConfig.getInstance(context).storeChannel.equals("samsung")) {
            SamsungPayManager.getInstance().init(context);
        }
    }

    /**
     * desc:SDK初始化
     */
    public static EyouSDK sdkInitialize(Activity activity) {
        // Assigned before the null check, so later calls swap the activity while still returning
        // the existing instance.
        mActivity = activity;
        if (instance == null) {
            // The second null check inside the class lock stops two threads that both saw null
            // from each constructing an instance.
            synchronized (EyouSDK.class) {
                if (instance == null) {
                    instance = new EyouSDK(mActivity);
                }
            }
        }
        return instance;
    }

    /**
     * desc:SDK初始化
     */
    public static EyouSDK sdkInitialize(Activity activity, OnPermissionListener listener) {
        // Builds or returns the shared instance in the same way as the single-argument overload.
        mActivity = activity;
        if (instance == null) {
            synchronized (EyouSDK.class) {
                if (instance == null) {
                    instance = new EyouSDK(mActivity);
                }
            }
        }
        return instance;
    }

    /**
     * desc:SDK初始化
     */
    public static EyouSDK sdkInitialize(Activity activity, String... permissions) {
        // Builds or returns the shared instance in the same way as the single-argument overload.
        mActivity = activity;
        if (instance == null) {
            synchronized (EyouSDK.class) {
                if (instance == null) {
                    instance = new EyouSDK(mActivity);
                }
            }
        }
        return instance;
    }


    /**
     * Falls back to sdkInitialize with the last stored activity, so it only works after an
     * activity has been stored at least once. Taking the class lock again inside sdkInitialize is
     * allowed because Java monitors are reentrant.
     */
    public static EyouSDK getInstance() {
        if (instance == null) {
            synchronized (EyouSDK.class) {
                if (instance == null) {
                    sdkInitialize(mActivity);
                }
            }
        }
        return instance;
    }

    public void initGoogleLogin() {
        // Requests the default games sign-in plus account id and email. Call this before login if
        // the Google path or the Google sign-out should have a client.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestEmail().build());
    }


    /**
     * context must be an Activity, because it is cast below. The config is loaded first because
     * every later step reads AppConfig.
     */
    public void initSDK(final Context context) {
        AppConfig.getInstance(context).load();
        // The upgrade check is issued only from the URL fetch's success callback, so it never
        // starts before server URLs are known. Its lifecycle callbacks are empty.
        ServerApi.getInstance().fetchServerUrls(context, new OnSdkInitListener() {
            @Override
            public void onSuccess(String url) {
                ServerApi.getInstance().checkUpgrade(context, new LifecycleListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }
                });
            }
        });


        // Throws ClassCastException if a non-Activity context is passed.
        Activity activity = (Activity) context;
        AnalyticsTracker.init(activity);
        FacebookManager.getInstance().init(context);
        GoogleServices.getInstance().initialize(context);
        NaverServices.getInstance().init(activity);


        // Uses mActivity, which sdkInitialize set to the same activity just before construction.
        GooglePayManager.getInstance().initBillingClient(mActivity);
        // The floating layout is shown only while the activity is not finishing and the saved
        // "isShowFloat" preference is "1".
        if (!activity.isFinishing())
            if (FloatLayoutManager.getInstance(mActivity) != null)
                if (PrefsUtil.get(mActivity, "isShowFloat", "0").equals("1")) {
                    FloatLayoutManager.getInstance(mActivity).showDefault();
                }
    }


    /**
     * desc:显示启动界面
     *
     * @param activity
     */
    public void showSplash(Activity activity) {
        // Creating the view is enough to show the splash. onResume dismisses it through
        // SplashView.getInstance.
        new SplashView(activity);
    }

    /**
     * On ONE store productType is ignored and auto-subscriptions are queried, but only if the
     * client was created. The "samsung" channel does nothing. Every other channel queries Google
     * subscriptions for productType.
     */
    public void eyouSubQuery(final Activity activity, String productType) {
        if (AppConfig.getInstance(mActivity).storeChannel.equals("onestore")) {
            if (oneStorePay != null) {
                oneStorePay.queryAutoSubscriptions();
            }
        } else if (!AppConfig.getInstance(mActivity).storeChannel.equals("samsung")) {
            GooglePayManager.getInstance().querySubscriptions(activity, productType);
        }
    }

    public void eyouSubPay(final Activity activity,PayParam payParam) {
        // A null payParam returns silently, while one that fails checkParam shows a toast instead.
        if (payParam == null) {
            return;
        }
        if (!payParam.checkParam()) {
            Toast.makeText(activity, "payParam is null", Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.d("time" + TimeUtil.getInstance().getCurrentTime());
        String lockTime = "" + PrefsUtil.get(activity, "locktime", "2017-04-9 17:54");
        Integer.valueOf(TimeUtil.getInstance().timeDiff(lockTime, TimeUtil.getInstance().getCurrentTime()));
        // Recorded before dispatch, so a start is tracked even when the Google branch below drops
        // the request or oneStorePay is null.
        AnalyticsTracker.getInstance().trackPayStart(activity, payParam.amount);
        if (AppConfig.getInstance(mActivity).storeChannel.equals("onestore")) {
            if (oneStorePay != null)
                oneStorePay.paySubscription(activity, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext);
        } else if (AppConfig.getInstance(mActivity).storeChannel.equals("samsung")) {
            SamsungPayManager.getInstance().pay(activity, payParam);
        } else {
            // payStatus is shared with eyouPay and eyouPrePay. While one Google purchase awaits
            // completion, a new request is silently skipped. For example, two quick taps: the
            // first sets it false and starts the purchase, and the second sees false and does
            // nothing until onComplete sets it true.
            if (payStatus) {
                payStatus = false;
                GooglePayManager.getInstance().paySubscription(activity, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext, new OnPayCompleteListener() {
                    @Override
                    public void onComplete() {
                        payStatus = true;
                    }
                });
            }
        }

    }


    /**
     * Acts only when storeChannel is exactly "google". It neither checks nor clears payStatus, yet
     * its completion callback sets payStatus to true.
     */
    public void eyouPrePay(final Activity activity, PayParam payParam) {
        if (payParam == null) {
            return;
        }
        if (!payParam.checkParam()) {
            Toast.makeText(activity, "payParam is null", Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.d("time" + TimeUtil.getInstance().getCurrentTime());
        String lockTime = "" + PrefsUtil.get(activity, "locktime", "2017-04-9 17:54");
        if (AppConfig.getInstance(mActivity).storeChannel.equals("google")) {
            GooglePayManager.getInstance().startPrePay(activity, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.googleSku, new OnPayCompleteListener() {
                @Override
                public void onComplete() {
                    payStatus = true;
                }
            });
        }
    }

    /**
     * Validates payParam in the same way as eyouSubPay, logs every field, records the pay start,
     * then sends a one-time in-app purchase to the configured store.
     */
    public void eyouPay(final Activity activity, PayParam payParam) {
        if (payParam == null) {
            return;
        }
        if (!payParam.checkParam()) {
            Toast.makeText(activity, "payParam is null", Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.d("eyouPay sku:" + payParam.googleSku);
        LogUtil.d("eyouPay amount:" + payParam.amount);
        LogUtil.d("eyouPay roleid:" + payParam.roleid);
        LogUtil.d("eyouPay sdkuid:" + payParam.sdkuid);
        LogUtil.d("eyouPay serverid:" + payParam.serverId);
        LogUtil.d("eyouPay product:" + payParam.product);
        LogUtil.d("eyouPay cpOrderId:" + payParam.cpOrderId);
        LogUtil.d("eyouPay ctext:" + payParam.ctext);
        LogUtil.d("eyouPay cpNotifyUrl:" + payParam.cpNotifyUrl);


        AnalyticsTracker.getInstance().trackPayStart(activity, payParam.amount);

        if (AppConfig.getInstance(mActivity).storeChannel.equals("onestore")) {
            // ONEStore支付
            LogUtil.d("eyouPay onestore");
            // Skipped when the channel is "onestore" but the constructor did not create the
            // client.
            if (oneStorePay != null)
                oneStorePay.payInApp(activity, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext);
        } else if (AppConfig.getInstance(mActivity).storeChannel.equals("samsung")) {
            // 三星支付
            LogUtil.d("eyouPay samsung");
            if (SamsungPayManager.getInstance() != null) {
                SamsungPayManager.getInstance().pay(activity, payParam);
            }
        } else {
            // google支付
            LogUtil.d("eyouPay google");
            // Same single-flight gate as in eyouSubPay. The flag returns to true only through the
            // OnPayCompleteListener passed to payInApp.
            if (payStatus) {
                payStatus = false;
                GooglePayManager.getInstance().payInApp(activity, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext, new OnPayCompleteListener() {
                    @Override
                    public void onComplete() {
                        payStatus = true;
                    }
                });
            }
        }
    }

    /**
     * true means no Google purchase started here is awaiting completion. It starts true so the
     * first purchase can proceed.
     */
    private boolean payStatus = true;
    private OnAliPayListener onAliPayListener;

    public void setOnAliPayListener(OnAliPayListener listener) {
        this.onAliPayListener = listener;
    }

    /**
     * Both overloads register the listener on GooglePayManager. The activity argument of the
     * second overload is not passed on.
     */
    public void setOnGooglePayListener(CancelListener listener) {
        GooglePayManager.getInstance().setPayCallback(listener);
    }

    public void setOnGooglePayListener(Activity activity, CancelListener listener) {
        GooglePayManager.getInstance().setPayCallback(listener);
    }


    public void morePay(Activity act, String serverid, String roleid, String level, String productSku) {
        // Returns without opening anything when ClickGuard.isFastClick() reports true, which drops
        // rapid repeat taps.
        if (ClickGuard.isFastClick()) {
            return;
        }
        GiftDialog2.open(act, serverid, roleid, level, productSku);
    }


    /**
     * Opens RecallGiftDialog with server id, role id and sku. The productName argument is not
     * passed on.
     */
    public void showKRGift(Activity act, String serverid, String roleid, String productSku, String productName) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        RecallGiftDialog.show(act, serverid, roleid, productSku);
    }

    /**
     * Opens the same GiftDialog2 with the same arguments as morePay, behind the same ClickGuard
     * check.
     */
    public void GiftActivity(Activity act, String serverid, String roleid, String level, String productSku) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        GiftDialog2.open(act, serverid, roleid, level, productSku);
    }


    /**
     * Despite the name, this routes by storeChannel: ONE store and Samsung open their own store
     * pages, and appPkg is used only on the Google branch.
     */
    public void goGooglePlay(Context context, String appPkg) {
        if (AppConfig.getInstance(context).storeChannel.equals("onestore")) {
            ZalbeZoUtil.getInstance().goOnestore(context);
        } else if (AppConfig.getInstance(context).storeChannel.equals("samsung")) {
            ZalbeZoUtil.getInstance().goSamsung(context);
        } else {
            ZalbeZoUtil.getInstance().goGooglePlay(context, appPkg);
        }
    }

    public void queryPrepay(String skuId, OnPrePayDialogListener listener) {
        // Delegates the pre-purchase check for skuId to GooglePayManager, which reports through
        // the listener.
        GooglePayManager.getInstance().checkPrePurchase(skuId, listener);
    }

    public void initEyouServiceInfo(final Activity activity, final String serverid, final String roleid, final String level, final OnActiveListener listener) {
        // The token starts as an empty string, and any exception from FirebaseInstanceId is caught
        // and logged. A failed lookup therefore logs an empty token instead of aborting.
        String token = "";
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            LogUtil.d("FCM :" + e);
        }
        LogUtil.d("token:" + token);
        // App id and key come from AppConfig. On success the caller's listener receives the six
        // flags first, and then the saved preferences decide which extra screens open.
        ServerApi.getInstance().fetchActiveInfo(activity, AppConfig.getInstance(activity).appId, AppConfig.getInstance(activity).appKey, serverid, roleid, level, new OnActiveListener() {

            @Override
            public void onSuccess(boolean fbEnabled, boolean paymentEnabled, boolean fbActionDone, boolean rateEnabled, boolean showTv, boolean showQuestionnaire) {
                listener.onSuccess(fbEnabled, paymentEnabled, fbActionDone, rateEnabled, showTv, showQuestionnaire);

                long now = System.currentTimeMillis();
                // dayClosetime is read as a Long in epoch milliseconds with default 0, so a
                // never-set value lets the dialog show. For example, closedUntil equal to now plus
                // 3600000 suppresses the BBS dialog for one hour.
                long closedUntil = (Long) PrefsUtil.get(activity, "dayClosetime", Long.valueOf(0));
                String show_native_bbs = (String) PrefsUtil.get(activity, "show_bbs", "0");
                String isNavBbs = (String) PrefsUtil.get(activity, "isShowNavBBS", "0");
                LogUtil.d("isShowNavBBS===" + isNavBbs);
                LogUtil.d("1111===" + closedUntil);
                if (show_native_bbs.equals("1") && now > closedUntil) {
                    new BbsDialog(activity, serverid, roleid, level, "0", "");
                }
                // Checked independently of the BBS condition, so both the BBS dialog and the Naver
                // home can open in the same callback.
                if (isNavBbs.equals("1")) {
                    NaverServices.getInstance().openHome(activity);
                }
            }
        });
        PrefsUtil.put(mActivity, "onGetSuccess", false);
        FloatLayoutManager.getInstance(activity).hide();
        if (FloatLayoutManager.getInstance(activity) != null)
            if (PrefsUtil.get(activity, "isShowFloat", "0").equals("1")) {
                FloatLayoutManager.getInstance(activity).hide();
                FloatLayoutManager.getInstance(activity).show(serverid, roleid, level);
            }

    }

    /**
     * This overload passes productSku to GiftDialog, and the four-argument overload below does
     * not. Both drop rapid repeat calls through ClickGuard.
     */
    public void startForGift(Activity act, String serverid, String roleid, String level, String productSku) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        new GiftDialog(act, serverid, roleid, level, productSku);
    }

    public void startForGift(Activity act, String serverid, String roleid, String level) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        new GiftDialog(act, serverid, roleid, level);
    }


    public void showTVDialog(Activity act, String serverid, String roleid, String level) {
        // Opens IMTvDialog with an empty string as its last argument and no flag guarding repeated
        // opens.
        IMTvDialog.openDialog(act, serverid, roleid, level, "");

    }

    /**
     * canShowTvWindow blocks a second web layout until the current one reports close.
     */
    public void showTVDialog(Activity act, String serverid, String roleid, String level, OnIMCallListener listener) {
        if (canShowTvWindow) {
            canShowTvWindow = false;
            FloatWebLayout.getInstance(act, serverid, roleid, level, listener).setCloseListener(new CloseListener() {
                @Override
                public void onClose() {
                    canShowTvWindow = true;
                }
            });
        }
    }


    public void showIM(String serverid, String roleid, String level) {
        // Fast repeat calls are rejected first, then canOpenIM rejects calls made while a previous
        // open is still pending.
        if (ClickGuard.isFastClick()) {
            return;
        }
        // canOpenIM is reset on both success and failure, so a failed open does not block later
        // attempts.
        if (canOpenIM) {
            canOpenIM = false;
            ServerApi.getInstance().openIMActivity(mActivity, serverid, roleid, level, new IMTokenListener() {
                @Override
                public void onSuccess() {
                    canOpenIM = true;
                }

                @Override
                public void onFailure() {
                    canOpenIM = true;
                }
            });
        }

    }


    /**
     * Same guards as the three-argument showIM, but it opens the IM dialog and passes the caller's
     * listener through to ServerApi.
     */
    public void showIM(String serverid, String roleid, String level, OnIMCallListener listener) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (canOpenIM) {
            canOpenIM = false;
            ServerApi.getInstance().openIMDialog(mActivity, serverid, roleid, level, new IMTokenListener() {
                @Override
                public void onSuccess() {
                    canOpenIM = true;
                }

                @Override
                public void onFailure() {
                    canOpenIM = true;
                }
            }, listener);
        }

    }

    /**
     * context must be an Activity, because it is cast below. After this runs, login() finds the
     * Facebook, Google and Eyou flags all "0" and "isLoginMainDialog" set to "1", so it opens the
     * plain LoginDialog on mActivity.
     */
    public void setAutoLoginStauts(Context context, boolean autoLogin) {
        ZalbeZoUtil.getInstance().setAutoLoginStatus(context, autoLogin);
        // Logs out of the Facebook SDK regardless of the saved login type.
        LoginManager.getInstance().logOut();
        Activity activity = (Activity) context;
        if (FloatLayoutManager.getInstance(activity) != null) {
            FloatLayoutManager.getInstance(activity).hide();
        }

        PrefsUtil.put(context, "isLoginMainDialog", "1");
        PrefsUtil.put(context, "isFacebookLogin", "0");
        PrefsUtil.put(context, "isGoogleLogin", "0");
        PrefsUtil.put(context, "isEyouLogin", "0");
        if (mGoogleSignInClient != null) {
            // Google sign-out runs only if initGoogleLogin created a client. The completion
            // callback is empty, so its result is not checked.
            mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                }
            });
        }
    }


    public Boolean isOpenMorePay(Context context) {
        return ZalbeZoUtil.getInstance().isOpenMorePay(context);
    }

    /**
     * Answers with ZalbeZoUtil.isTWDCurrency, despite the broader method name.
     */
    public Boolean isCurrency(Context context) {
        return ZalbeZoUtil.getInstance().isTWDCurrency(context);
    }

    /**
     * Forwards every result to each integration. OneStorePay receives it only if it exists, and
     * Facebook always receives it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (oneStorePay != null) {
            oneStorePay.onActivityResult(requestCode, resultCode, data);
        }
        FacebookManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        // Request code 9001 is the only code routed to GoogleServices.
        if (requestCode == 9001) {
            GoogleServices.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        // Any RESULT_OK, whatever its request code, goes to a newly created IMDialog.
        // RESULT_CANCELED instead clears IMDialog's static callbacks, and other result codes reach
        // neither branch.
        if (resultCode == Activity.RESULT_OK) {
            new IMDialog(mActivity).handleActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            IMDialog.resetCallbacks();
        }

    }

    protected void hideBottomUIMenu() {
        // API 12 to 18 hides only the navigation bar. API 19 and above also hides the status bar
        // and uses immersive sticky mode, so swiped-in bars hide again on their own. API 11 and
        // below is left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower
            // api
            View v = mActivity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for new api versions.
            View decorView = mActivity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The saved login type decides the flow, checked in this order: Facebook, Google, Eyou, then
     * the LoginDialog flag. With no flag set, LoginDialog opens too. mGoogleSignInClient is null
     * unless initGoogleLogin ran first.
     */
    public void login(Activity act, OnLoginListener listener) {
        if (PrefsUtil.get(mActivity, "isFacebookLogin", "0").equals("1")) {
            // The Facebook and Google paths mark the dialog to show again on resume before
            // starting the provider login directly.
            LoginDialog loginDialog = new LoginDialog(act, listener, mGoogleSignInClient);
            loginDialog.setShowOnResume(true);
            loginDialog.startFacebookLogin();
        } else if (PrefsUtil.get(mActivity, "isGoogleLogin", "0").equals("1")) {
            LoginDialog loginDialog = new LoginDialog(act, listener, mGoogleSignInClient);
            loginDialog.setShowOnResume(true);
            loginDialog.loginWithGoogle();
        } else if (PrefsUtil.get(mActivity, "isEyouLogin", "0").equals("1")) {
            // Sets LoginDialog's static eyouLoginActive flag before the Eyou dialog opens. When
            // that dialog reports done, the full LoginDialog opens on mActivity.
            LoginDialog.eyouLoginActive = true;
            new EyouLoginDialog(mActivity, listener, new ResultCallback() {
                @Override
                public void onDone() {
                    new LoginDialog(mActivity, listener, mGoogleSignInClient);
                }
            });
            // After an Eyou login starts, the floating layout is reset to its default state if the
            // activity is still alive and "isShowFloat" is "1".
            if (!act.isFinishing())
                if (FloatLayoutManager.getInstance(act) != null)
                    if (PrefsUtil.get(act, "isShowFloat", "0").equals("1")) {
                        FloatLayoutManager.getInstance(act).hide();
                        FloatLayoutManager.getInstance(act).showDefault();
                    }
        } else if (PrefsUtil.get(act, "isLoginMainDialog", "0").equals("1")) {
            // Reads this flag through act, while the earlier checks read through mActivity. The
            // dialog is built on mActivity here and on act in the final fallback.
            new LoginDialog(mActivity, listener, mGoogleSignInClient);
        } else {
            new LoginDialog(act, listener, mGoogleSignInClient);
        }
    }


    public void openCustomerService(String serverid, String roleid, String level) {
        // Opens chat only when the saved "isShowContact" preference is "1", and otherwise does
        // nothing. It goes through getInstance, so the same instance and its canOpenIM flag apply.
        if (PrefsUtil.get(mActivity, "isShowContact", "0").equals("1")) {
            EyouSDK.getInstance().showIM(serverid, roleid, level);
        }

    }

    public void openCustomerService(String serverid, String roleid, String level, OnIMCallListener listener) {
        // Same preference gate as above, using the listener-taking showIM.
        if (PrefsUtil.get(mActivity, "isShowContact", "0").equals("1")) {
            EyouSDK.getInstance().showIM(serverid, roleid, level, listener);
        }

    }

    public void onDestroy() {
        LogUtil.d("onDestroy");
        // The billing client is released before the instance is cleared. mActivity is not cleared,
        // so a later getInstance rebuilds the instance on that stored activity.
        GooglePayManager.getInstance().release();
        // 释放SDK的实例
        instance = null;
        if (FloatLayoutManager.getInstance(mActivity) != null) {
            FloatLayoutManager.getInstance(mActivity).hide();
        }
        ZalbeZoUtil.getInstance().clean();
        // Disposed on every channel, not only on "samsung".
        SamsungPayManager.getInstance().dispose();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void onResume() {
        // Dismisses the splash created by showSplash once the host activity resumes.
        SplashView.getInstance(mActivity).dismiss();
    }

    /**
     * Passes the event name and four values straight to AnalyticsTracker.
     */
    public void track(Context context, String event, String value1, String value2, String value3, String value4) {
        AnalyticsTracker.getInstance().track(context, event, value1, value2, value3, value4);
    }


    /**
     * Renders the window's root view into its drawing cache and writes it as a PNG named
     * "screenshot" plus the current milliseconds into the app's internal files directory. It
     * returns the file URI as a string, or null when creating the file throws.
     */
    public String screenshot(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        View content = decor.findViewById(android.R.id.content);
        View rootView = content.getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);
        Bitmap bitmap = rootView.getDrawingCache(true);
        String filename = "screenshot" + System.currentTimeMillis() + ".png";
        String imagePath = null;
        try {
            File file = new File(activity.getFilesDir(), filename);
            file.createNewFile();
            imagePath = file.toURI().toString();
            OutputStream outputStream = new FileOutputStream(file);
            // The quality argument of 100 has no effect for PNG, which is always lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Turning the cache off afterwards releases the drawing cache built for this capture.
        rootView.setDrawingCacheEnabled(false);
        return imagePath;
    }


    public void checkbindphone(Activity activity, String serverid, String roleid, String level, OnCheckBindPhoneListener listener) {
        // Delegates to ServerApi, which reports the bind state through the listener.
        ServerApi.getInstance().checkBindPhone(activity, serverid, roleid, level, listener);
    }

    public void showbindphone(Activity activity, String serverid, String roleid, String level, OnBindPhoneListener listener) {
        new BindPhoneDialog(activity, serverid, roleid, level, listener);
    }

    /**
     * Asks the server about the purchase. A result opens SubPurchaseDialog with the returned image
     * URL, and a failure shows the message as a toast.
     */
    public void subPurchase(final Activity activity, final PayParam payParam) {
        ServerApi.getInstance().queryFreePurchase(activity, payParam, new ErrorListener() {
            @Override
            public void onResult(String imageUrl) {
                new SubPurchaseDialog(activity, imageUrl, payParam);
            }

            @Override
            public void onFailure(String message) {

                Toast.makeText(activity, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void getAdvertId(final Context context) {
        // Runs on a background thread because AdvertisingIdClient.getAdvertisingIdInfo must not be
        // called on the main thread. Any failure is only printed, and "advertId" keeps its
        // previous value.
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (adInfo != null) {
                    String id = null;
                    try {
                        id = adInfo.getId();
                        // Stored with the application context, so the write does not depend on the
                        // passed activity still existing.
                        PrefsUtil.put(context.getApplicationContext(), "advertId", id + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Dialog texts are looked up by resource name through MResource. Only a grant reaches the
     * caller, through onSuccess when the listener is non-null. A denial is only logged.
     */
    public void requestPermission(String[] permission, final OnPermissionListener permissionListener) {
        PermissionManager.getInstance(mActivity).request(new PermissionRequestBuilder()
                        .setPermissions(permission)
                        .setDeniedMessage(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_message_permission_failed")))
                        .setCancelText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_cancel")))
                        .setSettingText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_setting")))
                        .setRationaleMessage(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_message_permission_rationale")))
                        .setResumeText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_resume")))
                        .build(),
                new PermissionCallback() {

                    @Override
                    public void onGranted() {
                        LogUtil.d("onGranted");
                        if (permissionListener != null) {
                            permissionListener.onSuccess();
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        LogUtil.d("onDenied");

                    }

                });
    }


    /**
     * The first entry of permissions picks the request code for the settings screen: CAMERA gives
     * 301, RECORD_AUDIO gives 302, and anything else gives 300. The dialog is dismissed before the
     * settings screen opens.
     */
    public void showSettingDialog(final Context context, final List<String> permissions, final OnPermissionListener listener) {
        mMaterialDialog = new DialogBuilder(mActivity)
                .setTitle(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_title_permission_failed")))
                .setMessage(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_message_permission_failed")))
                .setPositiveButton(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_setting")), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMaterialDialog.dismiss();
                        if (permissions.get(0).equals(Manifest.permission.CAMERA)) {
                            setPermission(301);
                        } else if (permissions.get(0).equals(Manifest.permission.RECORD_AUDIO)) {
                            setPermission(302);
                        } else {
                            setPermission(300);
                        }
                    }
                });
        mMaterialDialog.show();
    }


    private void setPermission(int code) {
        // AndPermission opens the app's permission settings screen with code as its request code.
        AndPermission.with(mActivity).runtime().setting().start(code);

    }

    /**
     * Logs the purchase fields, then lets the server's status decide which screen appears.
     */
    public void freePurchase(final Activity activity, final PayParam payParam) {
        LogUtil.d("freePurchase sku:" + payParam.googleSku);
        LogUtil.d("freePurchase amount:" + payParam.amount);
        LogUtil.d("freePurchase roleid:" + payParam.roleid);
        LogUtil.d("freePurchase sdkuid:" + payParam.sdkuid);
        LogUtil.d("freePurchase serverid:" + payParam.serverId);
        LogUtil.d("freePurchase product:" + payParam.product);
        LogUtil.d("freePurchase cpOrderId:" + payParam.cpOrderId);
        LogUtil.d("freePurchase ctext:" + payParam.ctext);
        LogUtil.d("freePurchase cpNotifyUrl:" + payParam.cpNotifyUrl);

        ServerApi.getInstance().queryFreePurchaseStatus(activity, payParam, new DialogListener() {
            @Override
            public void onFail(String purchaseStatus, String imageUrl) {
                new FreePurchaseDialog(activity, imageUrl, payParam);
            }

            @Override
            public void onComplete(String purchaseStatus, String imageUrl) {
                new RefundDialog(activity, imageUrl, payParam);
            }

            @Override
            public void onError(String message) {
                DialogUtil.showDialog(activity, message);
            }

            @Override
            public void onStart() {
                DialogUtil.showTip(activity, "activity_expired");
            }
        });
    }

    public void shareImage(Context context, String path) {
        // Passes the image path straight to ShareHelper.
        ShareHelper.shareImage(context, path);
    }

    public void questionNaire(Activity activity, String serverid, String roleid, String level) {
        // Opens the questionnaire for the given server id, role id and level.
        new QuestionnaireDialog(activity, serverid, roleid, level);
    }

    public void openNaverHomeBBs(Activity activity) {
        // Opens the Naver home screen directly, without the "isShowNavBBS" preference check used
        // in initEyouServiceInfo.
        NaverServices.getInstance().openHome(activity);
    }

    public void imlogin(String serverid, String roleid, String level) {
    }

}
