/*
 * Handles the page-side requests of a Browser web view: storage quota growth, geolocation prompts,
 * JavaScript alert and confirm dialogs, full-screen video and file uploads from HTML inputs. Both
 * upload paths, openFileChooser and onShowFileChooser, build chooser, camera, camcorder or
 * recorder intents. startActivity then hands these to the Browser's activityResult helper, and
 * when a result arrives it answers the callback stored on the Browser: a single Uri for flag 0, a
 * Uri array for flag 1. Because the pending callbacks live on the Browser, a second upload request
 * is ignored until the first is answered and cleared. Full-screen video needs a container from the
 * two-argument constructor or setVideoFullView before onShowCustomView runs.
 */
package com.telvolio.webapp.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.utils.FileUtils;
import com.telvolio.webapp.utils.ImageUtils;
import com.telvolio.webapp.utils.SPUtils;
import com.telvolio.webapp.utils.Utils;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class BrowserChromeClient extends WebChromeClient {
    private static final String TAG = "browserchromeclient";
    /**
     * The web view this client serves; its parent is hidden during full-screen video, and it holds
     * the pending upload callbacks and the listener collections.
     */
    private final Browser mBrowser;  //浏览器
    /**
     * Cast to Activity, and to MainActivity for permission requests, throughout, so the Browser
     * must be built with such an Activity context or those casts throw.
     */
    private final Context mContext; //Context 上下文
    /**
     * Receives the full-screen video view; it must be set by the two-argument constructor or
     * setVideoFullView before onShowCustomView is called.
     */
    private FrameLayout mFullscreenContainer;   // 视频时 全屏的View
    /**
     * Non-null only while a video is shown full screen; it is used to reject a second request and
     * to decide whether onHideCustomView has anything to undo.
     */
    private View mCustomView = null;    //视频时 全屏的View
    /**
     * Must be told when the full-screen view is dismissed; it is invoked from onHideCustomView.
     */
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;  //视频的 回调
    /**
     * Recorded when full screen starts; the two-argument onShowCustomView passes its current value
     * as the requested orientation.
     */
    private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  //屏幕正方向
    /**
     * 以下是处理 input文本上传等
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * The Uri the camera intent was told to write to; flag 1 results fall back to it when the
     * picker returns no data.
     */
    private Uri cameraUri;
    /**
     * Path of the pending camera photo; flag 0 results use it when the picker returns no Uri, and
     * each upload request resets it before building intents.
     */
    private String mCameraFilePath;

    /**
     * 构造器
     *
     * @param tencentwebview 腾讯自定义浏览器
     */
    public BrowserChromeClient(Browser tencentwebview) {
        // No full-screen container is set here, so setVideoFullView must be called before video
        // can go full screen.
        mBrowser = tencentwebview;
        mContext = tencentwebview.getContext();
    }

    public BrowserChromeClient(Browser browser, FrameLayout mFullscreenContainer) {
        mBrowser = browser;
        mContext = browser.getContext();
        this.mFullscreenContainer = mFullscreenContainer;
    }

    /***
     * HTML5本地数据库超出配额时，按预估大小的两倍更新配额
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {

        // Ignores currentQuota and totalUsedQuota; for example, a 5 MB estimate yields a 10 MB
        // quota.
        long databaseSize = estimatedSize * 2;
        quotaUpdater.updateQuota(databaseSize);
    }

    /**
     * 应用缓存达到上限时，按所需大小的两倍更新配额
     */
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                                         WebStorage.QuotaUpdater quotaUpdater) {
        // For example, 8 MB required becomes a 16 MB limit.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // An empty capture string makes the three-argument overload fall back to 'filesystem'.
        openFileChooser(uploadMsg, acceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "*/*");
    }


    // 网页请求定位权限时，弹窗询问用户是否允许
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissionsCallback callback) {
        // No dialog appears for a finishing Activity, and the callback is not invoked in that
        // case.
        if (!((Activity) mContext).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("允许访问位置信息吗?");
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        // The third argument true asks the web view to retain this grant for the
                        // origin.
                        callback.invoke(origin, true, true);
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        // Retain is false, so the denial is not remembered and the page may ask
                        // again.
                        callback.invoke(origin, false, false);
                    }

                }
            };
            // A single listener serves both buttons and tells them apart by the which value.
            builder.setPositiveButton("允许", onClickListener);
            builder.setNegativeButton("禁止", onClickListener);
            builder.show();
        }

    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    /**
     * 支持视频
     * Notify the host application that the current page would like to show a custom View, such as
     * for video.
     * <p>
     * A View must be provided, the client should hide the status bar and show the View in full-screen
     * mode.
     * <p>
     * The provided CustomViewCallback must be invoked when the client dismisses the View.
     *
     * @param view             is the View object to be shown.
     * @param callback         is the callback to be invoked if and when the
     *                         View is dismissed.
     */
    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // Runs the full-screen logic with the last recorded orientation, then lets the superclass
        // handle the view as well.
        onShowCustomView(view, mOriginalOrientation, callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // Answers the new request at once so its callback is not left pending while another
            // video is full screen.
            callback.onCustomViewHidden();
            return;
        }
        mFullscreenContainer.addView(view);
        mCustomView = view;
        mCustomViewCallback = callback;
        // Records the orientation in effect before the switch to landscape below.
        mOriginalOrientation = ((Activity) mContext).getRequestedOrientation();
        ((ViewGroup) mBrowser.getParent()).setVisibility(View.INVISIBLE);
        mFullscreenContainer.setVisibility(View.VISIBLE);
        // 设置全屏的相关属性 ，获取当前Activity的window，在设置FLAG_FULLSCREEN 的时候
        // 会自动把当前Window的状态栏隐藏掉
        ((Activity) mContext).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 进入全屏的时候,翻转屏幕 ，使横屏显示
        ((Activity) mContext)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The host application should hide the  custom View and call the  provided
     * callback to indicate the view was dismissed.
     */
    @Override
    public void onHideCustomView() {
        ((ViewGroup) mBrowser.getParent()).setVisibility(View.VISIBLE);
        // The browser's parent is made visible before this check, so even a call with no active
        // video restores it.
        if (mCustomView == null) {
            return;
        }
        mCustomView.setVisibility(View.GONE);
        mFullscreenContainer.removeView(mCustomView);
        mCustomView = null;
        mFullscreenContainer.setVisibility(View.GONE);
        // Exceptions from the page's callback are swallowed, so the orientation and window flags
        // below are still reset.
        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (Exception e) {
        }
        // 退出全屏的时候，翻转屏幕使其为竖屏模式。
        ((Activity) mContext)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((Activity) mContext).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * 全屏的Viewgroup
     *
     * @param frameLayout
     */
    public void setVideoFullView(FrameLayout frameLayout) {
        // A null argument keeps the current container.
        if (frameLayout != null) {
            mFullscreenContainer = frameLayout;
        }
    }

    /**
     * Without camera permission, this method requests the permission and returns the superclass
     * result. Otherwise it stores the callback on the Browser and launches an intent chosen by the
     * first accept type, which is answered through startActivity with flag 1.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // A non-empty stored value marks that camera permission was requested before; only
            // then is the rationale dialog considered.
            String sharedPreferencesData =
                    SPUtils.get(mContext, "permission_camera_key", "");
            if (!TextUtils.isEmpty(sharedPreferencesData)) {
                // The explanation dialog appears only when the system reports that a rationale
                // should be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                        Manifest.permission.CAMERA)) {
                    android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(mContext)
                            .setMessage("需要您开启相机权限!")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 用户点击了不再提醒，所以需要跳转到设置界面
                                    Intent intent =
                                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); //应用程序特定的意图
                                    // Opens this app's details page in system settings; request
                                    // code 1101 comes back to MainActivity.
                                    intent.setData(Uri.fromParts("package", mContext
                                            .getPackageName(), null));  //URI 抽象资源标识符
                                    ((MainActivity) mContext).startActivityForResult(intent, 1101);
                                }
                            }).create();
                    alertDialog.show();
                }
            }
            // The first request stores the marker, so the next denial can reach the rationale
            // branch above.
            if (TextUtils.isEmpty(sharedPreferencesData)) {
                SPUtils.put(mContext, "permission_camera_key", "1");
            }
            // Request code 111 lets MainActivity match the permission result.
            ActivityCompat.requestPermissions((MainActivity) mContext,
                    new String[]{Manifest.permission.CAMERA}, 111);
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        // Allows only one pending upload: while a callback is stored, new requests return true
        // without answering the page.
        if (mBrowser.mUploadCallback != null)
            return true;

        mBrowser.mUploadCallback = filePathCallback;
        String type = fileChooserParams.getAcceptTypes()[0];
        // Reset so that a camera path or Uri from an earlier request cannot become this request's
        // result.
        mCameraFilePath = null;
        cameraUri = null;

        Intent intent;
        // Fixed to 'filesystem', so each known type opens a chooser that combines the capture
        // intent with a content picker.
        String t_capture = "filesystem";
        if (type.equals("image/*")) {
            if (t_capture.equals("filesystem")) {
                // 文件
                intent = createChooserIntent(createCameraIntent());
                // EXTRA_INTENT becomes the chooser's main entry, listed alongside the capture
                // intent given as an initial intent.
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(type));
                startActivity(intent, 1);
            } else if (t_capture.equals("camera")) {
                // 相机拍照
                intent = createCameraIntent();
                startActivity(intent, 1);
            }
            return true;
        } else if (type.equals("video/*")) {
            if (t_capture.equals("filesystem")) {
                // 文件
                intent = createChooserIntent(createCamcorderIntent());
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(type));
                startActivity(intent, 1);
            } else if (t_capture.equals("camcorder")) {
                // 相机录像
                intent = createCamcorderIntent();
                startActivity(intent, 1);
            }
            return true;
        } else if (type.equals("audio/*")) {
            if (t_capture.equals("filesystem")) {
                // 文件
                intent = createChooserIntent(createSoundRecorderIntent());
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(type));
                startActivity(intent, 1);
            } else if (t_capture.equals("microphone")) {
                // 麦克风录音
                intent = createSoundRecorderIntent();
                startActivity(intent, 1);
            }
            return true;
        } else {
            intent = createDefaultOpenableIntent();
            startActivity(intent, 1);
            return true;
        }
    }

    /**
     * 支持html5的input文件上传
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {


        // Answers single-file inputs through mBrowser.mUploadMessage and flag 0; a request
        // arriving while one is pending returns without answering its callback.
        if (mBrowser.mUploadMessage != null)
            return;

        mBrowser.mUploadMessage = uploadMsg;
        String[] types = acceptType.split(";");
        String t = types[0];
        String t_capture = "filesystem";
        // An explicit capture argument wins; the accept-type parameters are scanned only when none
        // is given.
        if (capture.length() > 0) {
            t_capture = capture;
        }

        // 遍历所有的 acceptTypes 找到 capture 类型
        if (t_capture.equals("filesystem")) {
            // If several capture= entries appear, the last one wins.
            for (String type : types) {
                String[] parts = type.split("=");
                if (parts.length == 2 && "capture".equals(parts[0])) {
                    t_capture = parts[1];
                }
            }
        }

        Intent intent;
        // Cleared so that only a camera intent created for this request sets a path; cameraUri is
        // not reset here.
        mCameraFilePath = null;

        if (t.equals("image/*")) {
            // With capture=camera the camera launches directly; any other capture value shows the
            // chooser.
            if (t_capture.equals("camera")) {
                // 相机拍照
                intent = createCameraIntent();
                startActivity(intent, 0);
                return;
            } else {
                // 文件
                intent = createChooserIntent(createCameraIntent());
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(t));
                startActivity(intent, 0);
                return;
            }
        } else if (t.equals("video/*")) {
            if (t_capture.equals("camcorder")) {
                // 相机录像
                intent = createCamcorderIntent();
                startActivity(intent, 0);
                return;
            } else {
                // 文件
                intent = createChooserIntent(createCamcorderIntent());
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(t));
                startActivity(intent, 0);
                return;
            }
        } else if (t.equals("audio/*")) {
            if (t_capture.equals("microphone")) {
                // 麦克风录音
                intent = createSoundRecorderIntent();
                startActivity(intent, 0);
                return;
            } else {
                // 文件
                intent = createChooserIntent(createSoundRecorderIntent());
                intent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent(t));
                startActivity(intent, 0);
                return;
            }
        } else {
            intent = createDefaultOpenableIntent();
            startActivity(intent, 0);
            return;
        }

    }


    /**
     * Builds an image-capture intent that writes a timestamped jpg under external storage, in a
     * folder named after this app's package, and records the path and Uri for the result handler.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // This fallback folder name is used only if the package lookup throws.
        String packageName = "www.appbsl.com";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext
                    .getPackageName(), 0);
            packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, <external>/<package>/browser-photos/<millis>.jpg; the millisecond timestamp
        // keeps file names apart between requests.
        mCameraFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/" + packageName + "/browser-photos/" +
                System.currentTimeMillis() + ".jpg";
        File cameraFile = new File(mCameraFilePath);
        // Creates the missing folder so the camera app can write there; an existing file with the
        // same name is deleted instead.
        if (!cameraFile.exists()) {
            cameraFile.getParentFile().mkdirs();
        } else if (cameraFile.exists()) {
            cameraFile.delete();
        }
        // Stored so that flag 1 results can fall back to it when the picker returns no data.
        cameraUri = Uri.fromFile(cameraFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

        return cameraIntent;
    }


    /**
     * Routes the result by flag. Flag 0 answers the single-Uri mUploadMessage, and flag 1 answers
     * the Uri-array mUploadCallback. Each answered callback is set back to null so the next
     * request is accepted.
     */
    private void startActivity(Intent intent, final int flag) {
        // 启动选择界面，并在结果返回后把文件交给网页
        mBrowser.activityResult.start(intent, new ActivityResult.ActivityResultListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void run(int resultCode, Intent intent) {
                switch (flag) {
                    case 0: {
                        // There is nothing to answer if the callback was already consumed.
                        if (mBrowser.mUploadMessage == null) {
                            return;
                        }
                        // A cancelled result or a missing intent yields null here.
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                                : intent.getData();

                        // Falls back to the photo file only on success and only when a camera
                        // intent set a path this request. For example, a picture saved at
                        // mCameraFilePath becomes a file Uri and is announced to the media
                        // scanner.
                        if (result == null && mCameraFilePath != null
                                && resultCode == Activity.RESULT_OK) {
                            File cameraFile = new File(mCameraFilePath);
                            if (cameraFile.exists()) {
                                result = Uri.fromFile(cameraFile);
                                // Broadcast to the media scanner that we have a
                                // new photo
                                // so it will be added into the gallery for the
                                // user.
                                mContext.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                            }
                        }
                        // Called even with null, so the pending request is answered before it is
                        // cleared.
                        mBrowser.mUploadMessage.onReceiveValue(result);
                        mBrowser.mUploadMessage = null;

                        break;
                    }
                    case 1: {
                        // There is nothing to answer if the callback was already consumed.
                        if (mBrowser.mUploadCallback == null)
                            return;
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                                : intent.getData();
                        // Unlike flag 0, this falls back to cameraUri even when the result was
                        // cancelled; cameraUri is null unless a camera intent was built for this
                        // request.
                        if (result == null) {
                            result = cameraUri;
                        }
                        // Resolves the Uri to a file path so that existence and type can be
                        // checked.
                        String path =
                                FileUtils.getPath(mContext, result);


                        if (!TextUtils.isEmpty(path) && Utils.fileIsExists(path)) {
                            Uri uri;
                            // A path with no recognised image type is sent as a plain file Uri.
                            // Images are reloaded with ImageUtils.getimage and inserted into the
                            // media store, and the new content Uri is sent instead.
                            if (TextUtils.isEmpty(Utils.imgType(path))) {
                                uri = Uri.fromFile(new File(path));
                            } else {
                                Bitmap bitmap = ImageUtils.getimage(path);
                                uri =
                                        Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, null, null));
                            }
                            Uri[] uris = new Uri[]{uri};
                            mBrowser.mUploadCallback.onReceiveValue(uris);
                            mBrowser.mUploadCallback = null;
                        } else {
                            // A missing or unresolvable file answers the page with null, which
                            // ends the pending request.
                            mBrowser.mUploadCallback.onReceiveValue(null);
                            mBrowser.mUploadCallback = null;
                            return;
                        }
                        break;
                    }
                }

            }
        });
    }

    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera and sound
        // recorder options.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooser = createChooserIntent(createCameraIntent(),
                createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }


    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
        // Shows the alert as a native dialog, and a back-press cancel also cancels the JsResult.
        // Returns true even when the Activity is finishing and no dialog appears.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(webView.getContext())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            jsResult.confirm();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    jsResult.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    jsResult.cancel();
                }
            }).setMessage(message).show();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
        // Works like onJsAlert: confirm() reports true to the page's confirm() call, and cancel or
        // back-press reports false.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(webView.getContext())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            jsResult.confirm();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    jsResult.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    jsResult.cancel();
                }
            }).setMessage(message).show();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        // Prompts are left to the superclass's default handling.
        return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
    }


    /**
     * EXTRA_INITIAL_INTENTS adds the given intents as extra entries; callers supply the main
     * intent through EXTRA_INTENT.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "选择文件上传");
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

    }

    /**
     * 当网页提供标题的时候
     *
     * @param tencentwebview
     * @param title
     */
    @Override
    public void onReceivedTitle(WebView tencentwebview, String title) {
        super.onReceivedTitle(tencentwebview, title);
        // Passes the title to the Browser's registered listeners; the cast assumes the view is a
        // Browser.
        mBrowser.receivedTitleListeners.run(mContext, (Browser) tencentwebview, title);
    }

    /**
     * 加载进度改变的方法
     *
     * @param view        Browser
     * @param newProgress int:进度
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Forwards each progress value, from 0 to 100, to the Browser's progress listeners.
        mBrowser.pageProgressListeners.run(mContext, (Browser) view, newProgress);
    }

}
