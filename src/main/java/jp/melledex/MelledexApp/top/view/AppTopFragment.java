/*
 * The app's top screen: this fragment wires the menu buttons to the host AppTopActivity and runs a
 * startup chain driven by ModelBasic events, which arrive at mHandler. onStart calls initProcess,
 * which either unpacks the bundled zip (AppTopUnZipTask, then EVENT_UNZIP_END) or requests the
 * information JSON. EVENT_UPDATE_END leads to startDownload, and the download's end or failure
 * sets loadend. A finished download then shows the notice badge, the notice popups one after
 * another, and finally the ad web view. The default shared preferences keys "firsttime",
 * "extract", "slide" and "islogin" carry state across launches, and the retained instance keeps
 * the in-memory flags across rotation.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;

import jp.vellaTro.VellaTroWebView;
import jp.live_aid.aid.AdController;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dao.ServerAccess;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.SharedPreferencesManager;
import jp.melledex.MelledexApp.common.utils.UnZipTask;
import jp.melledex.MelledexApp.common.utils.UtilFunctionsKt;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.exercise.view.ExerciseTopActivity;

/**
 * Also serves as listener for two dialogs: AlertDialogFragment's buttons choose the kind of
 * content download, and ConfigDialogFragment's functions trigger a slide download or a full reset.
 */
public class AppTopFragment extends Fragment implements AlertDialogFragment.DialogButtonClickListener, ConfigDialogFragment.OnFunctionConfigListener {

    private CommonApp commonApp;
    private ModelBasic modelbasic;
    private ModelExercise modelexercise;
    /**
     * Set by a cast in onAttach, so the host activity must be an AppTopActivity or attaching
     * throws ClassCastException.
     */
    private AppTopActivity parent;
    private Context context;
    private ProgressDialog progressDialog;
    private BadgeView badge;
    /**
     * Number of notice popups to show in turn; popupindex is the one currently open.
     */
    private int noticepopupcount = 0;
    /**
     * Becomes true once a download ends or fails, and is saved in onSaveInstanceState; while it is
     * true, initProcess does nothing.
     */
    private boolean loadend = false;
    /**
     * True while the startup chain runs, so a second onStart does not start it again; finishUpdate
     * and the offline unzip branch reset it.
     */
    private boolean loading = false;
    private int popupindex;
    /**
     * Chooses DOWNLOAD_ALL (true) or DOWNLOAD_EXERCISE (false) in startDownload, and makes
     * finishDownload record "slide" in the preferences.
     */
    private boolean slidedownload;
    private ImageButton btnsetting = null;
    private ImageButton btninfo = null;
    private ImageButton btnhelp = null;
    private ImageButton btnmovie = null;
    private ImageButton btnexercise = null;
    private ImageButton btnLogin = null;
    private ImageButton btnpf = null;
    private VellaTroWebView wv = null;
    private boolean showAID = false;
    /**
     * Last requested download kind; finishDownload checks it against DOWNLOAD_SLIDE to skip the
     * notice and popup step.
     */
    private int downloadtype;
    /**
     * True only between onResume and onPause; finishUpdate and finishDownload skip their follow-up
     * work while it is false.
     */
    private boolean isActive = false;
    private String paramURL;
    private LinearLayout llTopLogin;
    private ImageView imgLead;
    private AdController mAidAdController;


    /**
     * Suffixes appended to the productdir string resource; each result names a JSON file that
     * AppTopUnZipTask replaces after unpacking.
     */
    private final static String CATEGORY_JSON = "_category.json";
    private final static String LOW_JSON = "_low.json";
    private final static String MIDDLE_JSON = "_middle.json";
    private final static String HIGH_JSON = "_high.json";
    private final static String MIDDLE_S_JSON = "_middle_sample.json";
    private final static String HIGH_S_JSON = "_high_sample.json";

    public static AppTopFragment newInstance() {
        return new AppTopFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面回転してもフラグメントのインスタンスを維持する
        setRetainInstance(true);
        // Requires the application object to be a CommonApp; the same cast object supplies both
        // models.
        commonApp = (CommonApp) this.getActivity().getApplicationContext();
        modelbasic = commonApp.getModelBasic();
        // mHandler is an instance field initializer, so it already exists here even though it is
        // declared further down; ModelBasic events reach this fragment only after this
        // registration.
        if (modelbasic != null) {
            modelbasic.addHandler(mHandler);
        }
        context = getActivity().getApplicationContext();
    }


    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // Runs on every resume so the login banner reflects a login finished in another screen.
        setImgLead();
    }

    @Override
    public void onPause() {
        isActive = false;
        super.onPause();
    }


    @Override
    public void onAttach(Activity activity) {
        parent =  (AppTopActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start; the loadend and loading guards inside make repeat calls no-ops
        // once the chain has begun or finished.
        initProcess();
        Utils.closeProgress(progressDialog);
    }



    /**
     * Runs once per retained instance. The loadend flag stops a later onStart from repeating the
     * load, and the loading flag from starting it again while it runs. The first launch with
     * nothing extracted unpacks the bundled data; any other launch fetches the information JSON.
     */
    private void initProcess() {
        if (loadend || loading) {
            return;
        }
        if (modelbasic != null) {
            loading = true;
            // Defaults of firsttime = true and extract = false mean a fresh install, or a reset by
            // onInitialize, takes the unzip branch; once EVENT_UNZIP_END writes extract = true,
            // later launches take the JSON branch.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean firsttime = pref.getBoolean("firsttime", true);
            Boolean extract = pref.getBoolean("extract", false);
            if (firsttime && !extract) {
                modelbasic.eventShowLoadingBar(getString(R.string.message_init_progress) + "...");
                // The false argument is passed to UnZipTask as its rewrite_lastupdate_time flag;
                // the task reports completion through modelbasic.eventUnzipEnd.
                new AppTopUnZipTask(this, commonApp, "exercise.zip", false).execute();
            }
            else {
                modelbasic.eventShowLoadingBar(getString(R.string.message_info_progress) + "...");
                ServerAccess access = new ServerAccess(context);
                access.loadInformationJSON();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (modelbasic != null) {
            // This removes every handler registered on the model, not only mHandler.
            modelbasic.removeAllHandler();
        }
        // The anonymous listeners hold a reference to this fragment; clearing them and their
        // drawables releases that reference from the button views. The buttons are the ones found
        // in onCreateView.
        btnsetting.setOnClickListener(null);
        btnsetting.setImageDrawable(null);
        btninfo.setOnClickListener(null);
        btninfo.setImageDrawable(null);
        btnhelp.setOnClickListener(null);
        btnhelp.setImageDrawable(null);
        btnmovie.setOnClickListener(null);
        btnmovie.setImageDrawable(null);
        btnexercise.setOnClickListener(null);
        btnexercise.setImageDrawable(null);
        btnLogin.setOnClickListener(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        modelexercise = commonApp.getModelExercise();
        if (savedInstanceState != null) {
            // Restores loadend after the process was recreated; with a retained instance the field
            // already holds the value.
            loadend = savedInstanceState.getBoolean("loadend");
        }
        View view = inflater.inflate(R.layout.apptop_fragment, container, false);

        imgLead = (ImageView)view.findViewById(R.id.img_lead);

        llTopLogin = (LinearLayout) view.findViewById(R.id.layout_login_top);

        wv = (VellaTroWebView)view.findViewById(R.id.liveaidad);
        // Installs the inner client so that links in the ad page open outside the app and page
        // loads trigger loadAdOnLoad.
        wv.setWebViewClient(new AppTopFragment.CustomWebViewClient());

        btnsetting = (ImageButton) view.findViewById(R.id.btn_setting);
        btnsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigDialogFragment dialog = new ConfigDialogFragment();
                // Setting this fragment as target is how the config dialog can reach its
                // OnFunctionConfigListener methods here.
                dialog.setTargetFragment(AppTopFragment.this, 0);
                dialog.show(requireFragmentManager(), "config");
            }
        });
        btninfo = (ImageButton) view.findViewById(R.id.btn_info);
        btninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The badge exists only if postProcess found new notices; hiding it before opening
                // the notice screen marks them as seen.
                if (badge != null) {
                    badge.hide();
                }
                parent.moveToNotice();
            }
        });
        btnhelp = (ImageButton) view.findViewById(R.id.btn_help);
        btnhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getNetworkStatus returns false when offline, and in that case help is not
                // opened; the message id is passed for the offline notice.
                if (Utils.getNetworkStatus(context, true, R.string.message_noconnection)) {
                    parent.moveToHelp();
                }
            }
        });
        btnmovie = (ImageButton) view.findViewById(R.id.btn_movie);
        btnmovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared running flag ignores further taps while it is set, so quick double
                // taps do not start two lecture or exercise screens.
                if ( !commonApp.running){
                    commonApp.running = true;
                    commonApp.button_type = "home";
                    parent.moveToLecture(CommonApp.FUNC_MOVIE);
                }
            }
        });
        btnexercise = (ImageButton) view.findViewById(R.id.btn_exercise);
        btnexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !commonApp.running){
                    commonApp.running = true;
                    Intent intent = new Intent(context, ExerciseTopActivity.class);
                    startActivity(intent);
                }
            }
        });
        btnpf = (ImageButton) view.findViewById(R.id.btn_pf);
        // With a null or empty platform link the button is hidden and gets no listener.
        if ( commonApp.platform_app_link != null && ! commonApp.platform_app_link.equals("")){
            btnpf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.getNetworkStatus(context, true, R.string.message_noconnection)) {

                        paramURL = commonApp.platform_app_link;

                        Uri uri = Uri.parse(paramURL);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);

                        startActivity(intent);
                    }
                }
            });
        }
        else {
            btnpf.setVisibility(View.GONE);
        }

        btnLogin = view.findViewById(R.id.btn_login_top);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.showActivityLogin();
            }
        });

        setImgLead();


        return view;
    }

    /**
     * Must run after onCreateView because it uses imgLead and llTopLogin; "islogin" defaults to
     * false, so before any login the login lead and layout are shown.
     */
    public void setImgLead() {
        // ログイン済みかどうかを判断する
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean islogin = pref.getBoolean("islogin", false);

        if (!islogin) {
            imgLead.setBackgroundResource(R.drawable.back_to_login);
            llTopLogin.setVisibility(View.VISIBLE);

        } else {
            imgLead.setBackgroundResource(R.drawable.img_lead);
            llTopLogin.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only loadend is saved; the other flags survive rotation through the retained instance.
        savedInstanceState.putBoolean("loadend", loadend);
    }

    /**
     * Receives ModelBasic's events. The spinner is skipped while the host is handling a push.
     * EVENT_DOWNLOAD_START opens a bar with max arg1, and EVENT_DOWNLOAD_PROGRESS advances it by
     * arg1; it does not set it to arg1.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ModelBasic.EVENT_LOADING_BAR_SHOW:
                    Utils.closeProgress(progressDialog);
                    // While the host handles a push, no spinner is opened and progressDialog keeps
                    // its closed reference.
                    if (!parent.hasPush) {
                        progressDialog = Utils.showProgress(getActivity(), (String) msg.obj);
                    }
                    break;
                case ModelBasic.EVENT_LOADING_BAR_HIDE:
                    Utils.closeProgress(progressDialog);
                    break;
                case ModelBasic.EVENT_LOADING_BAR_MESSAGE:
                    // No dialog is open when the spinner was skipped for a push.
                    if (progressDialog != null) progressDialog.setMessage((String) msg.obj);
                    break;
                case ModelBasic.EVENT_UPDATE_END:
                    finishUpdate();
                    break;
                case ModelBasic.EVENT_POPUP_CLOSE:
                    showNextPopup();
                    break;
                case ModelBasic.EVENT_DOWNLOAD_START:
                    Utils.closeProgress(progressDialog);
                    progressDialog = Utils.showProgress(getActivity(), (String) msg.obj, Utils.ProgressType.HORIZONTAL);
                    // For example, START with arg1 = 50 and then five PROGRESS messages with arg1
                    // = 10 fill the bar to 50.
                    setProgressMax(msg.arg1);
                    break;
                case ModelBasic.EVENT_DOWNLOAD_PROGRESS:
                    updateProgress(msg.arg1);
                    break;
                case ModelBasic.EVENT_DOWNLOAD_END:
                    finishDownload();
                    // Called only after a successful download; the failure case does not reach the
                    // rating check.
                    UtilFunctionsKt.checkShowRatingDialog(getActivity(),null);
                    break;
                case ModelBasic.EVENT_DOWNLOAD_FAILURE:
                    downloadFailure();
                    break;
                case ModelBasic.EVENT_UNZIP_END:
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("extract", true);
                    // commit writes synchronously, so a following initProcess already sees extract
                    // = true and will not unpack again.
                    editor.commit();
                    // When online, the open dialog gets a new message and the chain continues.
                    // When offline, loading is cleared but loadend stays false, so the next
                    // onStart runs initProcess again, this time taking the JSON branch.
                    if (commonApp.isConnect && modelbasic != null) {
                        modelbasic.eventLoadingBarMessage(getString(R.string.message_info_progress) + "...");
                        ServerAccess access = new ServerAccess(context);
                        access.loadInformationJSON();
                    } else {
                        loading = false;
                        Utils.closeProgress(progressDialog);
                    }
                    break;
                case ModelBasic.EVENT_NETWORK_OFFLINE:
                    parent.showOfflineMessage();
                    break;
                case ModelBasic.EVENT_REFRESH_AID:
                    wv.reload();
                    break;
                case ModelBasic.EVENT_NOTIFICATION_PERMISSION:
                    // This event is sent by finishDownload through
                    // eventCheckNotificationPermission.
                    checkNotificationPermission(requireActivity());
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    });

    /**
     * Both helpers use the horizontal dialog opened by EVENT_DOWNLOAD_START, so they depend on
     * that event arriving first.
     */
    private void setProgressMax(int max) {
        progressDialog.setMax(max);
    }

    private void updateProgress(int num) {
        progressDialog.incrementProgressBy(num);
    }

    private void finishUpdate() {
        Utils.closeProgress(progressDialog);
        // If offline or paused, loading becomes false while loadend stays false, so the next
        // onStart restarts the chain. Otherwise the exercise data download starts, because
        // slidedownload is false.
        loading = commonApp.isConnect && isActive;
        if (loading) {
            slidedownload = false;
            startDownload();
        }
    }

    private void finishDownload() {
        // Set before the checks below, so a download finishing while paused still counts as loaded
        // even though its follow-up is skipped.
        loadend = true;
        Utils.closeProgress(progressDialog);
        if (commonApp.isConnect && isActive) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            if (slidedownload) {
                editor.putBoolean("slide", true);
                editor.commit();
            }
            // firsttime is cleared only by the first download that finishes while online and
            // active; until then initProcess still treats the launch as first.
            Boolean firsttime = pref.getBoolean("firsttime", true);
            if (firsttime) {
                editor.putBoolean("firsttime", false);
                editor.commit();
            }
            // A slide-only download from the config dialog skips the badge, the popups and the ad.
            if (downloadtype != CommonApp.DOWNLOAD_SLIDE) {
                if (modelbasic != null) {
                    postProcess();
                }
            }

            if(modelbasic!=null) {
                modelbasic.eventCheckNotificationPermission();
            }
        }
    }

    private void downloadFailure() {
        loadend = true;
        Utils.closeProgress(progressDialog);
        if (commonApp.isConnect && isActive) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean firsttime = pref.getBoolean("firsttime", true);
            // On a failed first download, the popups are skipped and the ad is shown directly;
            // firsttime is cleared so that later failures do not repeat this.
            if (firsttime) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("firsttime", false);
                editor.commit();
                showAID();
            }
        }
    }

    private void postProcess() {
        // A non-zero count attaches a badge with that number to the info button; zero hides any
        // existing badge.
        int count = modelbasic.getNoticeNewCount();
        if (count != 0) {
            badge = new BadgeView(getActivity(), btninfo);
            badge.setTextSize(14);
            badge.setBadgePosition(2);
            badge.setBackgroundResource(R.drawable.badge_ifaux);
            badge.setBadgeMargin(5, 0);
            badge.setText(String.valueOf(count));
            badge.show();
        } else {
            if (badge != null) {
                badge.hide();
            }
        }
        // getNoticePopupList is called before noticelist is read, since the list size decides the
        // popup count.
        modelbasic.getNoticePopupList();
        noticepopupcount = modelbasic.noticelist.size();
        // Each PopupDialogFragment gets its position as "index"; its close event
        // (EVENT_POPUP_CLOSE) leads to showNextPopup.
        if (noticepopupcount > 0) {
            popupindex = 0;
            PopupDialogFragment dialog = new PopupDialogFragment();
            Bundle args = new Bundle();
            args.putInt("index", popupindex);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "popup");
        } else {
            showAID();
        }
    }

    private void showNextPopup() {
        // For example, with 3 popups: index 0 is shown by postProcess, the closes move the index
        // to 1 and then 2, and the third close makes it 3, which is not less than 3, so the ad is
        // shown.
        popupindex++;
        if (noticepopupcount > popupindex) {
            PopupDialogFragment dialog = new PopupDialogFragment();
            Bundle args = new Bundle();
            args.putInt("index", popupindex);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "popup");
        } else {
            showAID();
        }
    }

    @Override
    public void onNegativeClick() {
        // The negative answer informs the user that content can be downloaded later from settings,
        // then downloads only the exercise data.
        Utils.showAlertDialog(this, "後からコンテンツデータをダウンロードする場合は、「設定」からダウンロードを行ってください。", getString(R.string.str_confirm), AlertDialogFragment.YES_ONLY_ALERT);
        slidedownload = false;
        startDownload();
    }

    @Override
    public void onPositiveClick() {
        // The positive answer downloads everything, and finishDownload will record "slide" as
        // true.
        slidedownload = true;
        startDownload();
    }

    @Override
    public void onDownload() {
        downloadSlideData();
    }

    @Override
    public void onInitialize() {
        // Resets the preferences to their defaults, including firsttime = true and extract =
        // false, so the next initProcess that passes its guard unpacks the bundled zip again.
        // Notices, update data and exercise records are deleted before the information JSON is
        // reloaded.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("sound", true);
        editor.putBoolean("chaptermove", true);
        editor.putBoolean("anime", true);
        editor.putBoolean("firsttime", true);
        editor.putBoolean("slide", false);
        editor.putBoolean("extract", false);
        editor.putString("lastquestion", "0-1-1-0");
        editor.commit();
        if (modelbasic != null) {
            modelbasic.removeNoticeDataAll();
            modelbasic.removeUpdateData();
        }
        ModelExercise mext = commonApp.getModelExercise();
        mext.removeQuestionInfoAll();
        mext.removeTestResultAll();
        ServerAccess access = new ServerAccess(context);
        access.loadInformationJSON();
    }


    private void startDownload() {
        // slidedownload = true gives DOWNLOAD_ALL, and false gives DOWNLOAD_EXERCISE.
        downloadtype = (slidedownload) ? CommonApp.DOWNLOAD_ALL : CommonApp.DOWNLOAD_EXERCISE;
        ServerAccess access = new ServerAccess(context);
        access.downloadData(downloadtype);
    }

    public void downloadSlideData() {
        // Setting both fields makes finishDownload write "slide" and skip postProcess.
        slidedownload = true;
        downloadtype = CommonApp.DOWNLOAD_SLIDE;
        ServerAccess access = new ServerAccess(context);
        access.downloadSlideData();
    }

    public void closeProgress() {
        // Dismisses directly, unlike the handler paths, which go through Utils.closeProgress.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * 通知権限設定 端末のアプリバージョンが更新された時 かつ 端末バージョンがAndroid13以上の場合 通知権限状態をチェック -> 通知権限オフの場合：通知権限の許可ダイアログを表示させる。
     * 以前の設定バージョンがアプリのAndroidバージョンが変わった時 かつ 端末バージョンがAndroid12以下の場合 通知権限状態をチェック -> 通知権限オフの場合：通知権限の許可ダイアログを表示させる。
     */
    private void checkNotificationPermission(FragmentActivity activity) {
        // With no stored code, "10" is used. For example, with a stored "10" and a current code of
        // 12, the check runs and "12" is written; later calls with code 12 do nothing.
        String DEFAULT_VERSION_CODE = "10";
        String strVersionCode = SharedPreferencesManager.readSharedPreference(activity, SharedPreferencesManager.SHARED_PREFERENCE_VERSION_CODE, DEFAULT_VERSION_CODE);
        int oldVersionCode = Integer.parseInt(strVersionCode);
        int nowVersionCode = Utils.getAppVersionCode(activity);

        // 通知権限状態をチェック
        boolean isNotifyEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();

        // アプリバージョンコードが以前と今回で異なる時
        if (oldVersionCode != nowVersionCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Read before the request, so it reflects the state from before this permission
                // prompt.
                boolean noRationale = !(ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS"));

                // Android13(TIRAMISU)以降は通知権限を許可するダイアログを表示させる。
                PermissionX.init(activity).permissions("android.permission.POST_NOTIFICATIONS")
                        .onForwardToSettings((scope, deniedList) -> {
                            // 通知権限がOFFの場合は通知権限設定のダイアログを表示
                            if (!isNotifyEnabled && noRationale) {
                                showDialogOpenNotificationSetting(activity);
                            }
                        })
                        .request((allGranted, grantedList, deniedList) -> {
                        });
            } else {
                // 通知権限がOFFの場合は通知権限設定のダイアログを表示
                if (!isNotifyEnabled) {
                    showDialogOpenNotificationSetting(activity);
                }
            }
            // SharedPreferencesに「今回のバージョンコード」を保存する。
            SharedPreferencesManager.writeSharedPreference(activity, SharedPreferencesManager.SHARED_PREFERENCE_VERSION_CODE, String.valueOf(nowVersionCode));
        }
    }

    /**
     * 通知権限がOFFの場合 通知権限設定のアラートを表示　OKを押下頂いた場合、端末の通知権限設定に遷移させる。
     */
    private void showDialogOpenNotificationSetting(FragmentActivity activity) {
        String message = "通知権限が設定されていません。アプリからの情報を受信するには、通知権限の設定をONにする必要があります。";

        // 通知権限設定のアラートを表示
        Utils.showRegDialog(
                activity, "通知権限設定", message, "OK", "キャンセル",
                (dialog, which) -> {
                    // ユーザーが「OK」を押下した場合、端末の通知権限設定に遷移させる。
                    String packageName = activity.getPackageName();
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    // NEW_TASK is added because the settings screen opens in another app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The "app_package" and "app_uid" extras are the keys older Android versions
                    // read for this settings screen, and EXTRA_APP_PACKAGE is the key for Android
                    // 8.0 and later; sending all three covers both.
                    intent.putExtra("app_package", packageName);
                    intent.putExtra("app_uid", activity.getApplicationInfo().uid);

                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);

                    activity.startActivity(intent);
                });
    }

    private void showAID() {
        // Called after the popups, on a first-time download failure, or directly when there are no
        // popups; it sets the ad id from resources before loading.
        wv.setAidId(getString(R.string.aid_id));
        wv.loadAd();
    }

    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page load calls loadAdOnLoad, including the reloads from
            // EVENT_REFRESH_AID.
            wv.loadAdOnLoad();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every URL the ad page navigates to opens in an external viewer; returning true keeps
            // the web view on its current page.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);

            startActivity(intent);
            return true;
        }
    }

    /**
     * As an inner class it uses the fragment's commonApp, modelexercise and getString; the base
     * class is given the fragment together with a placeholder resource id.
     */
    private class AppTopUnZipTask extends UnZipTask {
        public AppTopUnZipTask(Fragment fragment, CommonApp commonapp, String srcResource, boolean rewrite_lastupdate_time) {
            super(fragment, commonapp, srcResource, DUMMY_RESOUCE_ID, rewrite_lastupdate_time);
        }

        private static final int DUMMY_RESOUCE_ID = -11111;

        @Override
        protected Boolean doInBackground(String... params) {
            // The base class unpacks the archive first; only after that are the six product JSON
            // files, made by productdir plus each suffix, loaded into modelexercise.
            super.doInBackground(params);
            String productdir = getString(R.string.productdir);
            commonApp.replaceCategoryJSON(modelexercise, productdir + CATEGORY_JSON);
            commonApp.replaceExerciseJSON(modelexercise, productdir + LOW_JSON);
            commonApp.replaceExerciseJSON(modelexercise, productdir + MIDDLE_JSON);
            commonApp.replaceExerciseJSON(modelexercise, productdir + HIGH_JSON);
            commonApp.replaceExerciseJSON(modelexercise, productdir + MIDDLE_S_JSON);
            commonApp.replaceExerciseJSON(modelexercise, productdir + HIGH_S_JSON);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Deletes the file at srcpath, then signals EVENT_UNZIP_END, which records extract =
            // true and continues the startup chain.
            File f = new File(srcpath);
            f.delete();
            if (modelbasic != null) {
                modelbasic.eventUnzipEnd();
            }
        }
    }
}
