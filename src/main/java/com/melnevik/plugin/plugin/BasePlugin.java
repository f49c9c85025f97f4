/*
 * A Cordova plugin that puts a hidden error overlay over the activity's content, starts
 * BaseService and requests storage, phone and camera permissions when it is initialized. execute
 * dispatches page actions: reporting app and device info, opening a URL in WebX5Activity,
 * launching UpdateActivity, picking an image from the album or the camera, and opening the SMS
 * composer. Most results reach the page by loading a "javascript:" URL that calls a callback name
 * taken from the page's argument. onActivityResult finishes the picker and web-activity flows.
 * onMessage handles page start, error and finish events by switching the error overlay and a
 * progress bar that is created on first use.
 */
package com.melnevik.plugin.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.melnevik.plugin.activity.UpdateActivity;
import com.melnevik.plugin.activity.WebX5Activity;
import com.melnevik.plugin.controller.NetErrorController;
import com.melnevik.plugin.service.BaseService;
import com.melnevik.xiancha.R;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.x5engine.X5WebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class BasePlugin extends CordovaPlugin {
    static final String ACTION_GET_VERSION = "get_version";
    final String ACTION_LOAD_HTTP_HTML = "load_http_html";
    static final String ACTION_UPDATE = "update";
    static final String ACTION_CHOOSE_FILE = "choose_file";
    static final String ACTION_SEND_SMS = "send_sms";
    protected static final String TAG = BasePlugin.class.getSimpleName();
    /**
     * Shared by all instances to parse action arguments and to turn results into JavaScript
     * literals.
     */
    static Gson mGson = new Gson();
    /**
     * These codes, together with the literal 1 used for WebX5Activity, are how onActivityResult
     * tells the three flows apart.
     */
    static final int REQUEST_CAMERA_ORIGINAL = 210;
    static final int REQUEST_ALBUM = 211;

    String mLaunchUrl = null;
    NetErrorController mErrorController;
    View mErrView;
    /**
     * Holds the latest choose_file argument from execute until onActivityResult. A second
     * choose_file before the first returns replaces it, and the result then goes to the newer
     * callback.
     */
    FileArg fileArg;
    String appName;
    String sdPath;
    /**
     * The camera always writes to this one fixed file, so each capture overwrites the previous
     * one.
     */
    String picPath;
    /**
     * Created the first time onPageStarted arrives and reused after that.
     */
    private ProgressBar progressBar;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        final ViewGroup rootView = cordova.getActivity().findViewById(android.R.id.content);

        // It is inflated with no parent and kept GONE until an error is reported, then added to
        // the content frame above the web view.
        mErrView = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.layout_err, null);
        mErrView.setVisibility(View.GONE);
        mErrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloading through location.reload() retries whatever page is currently loaded,
                // not the start URL.
                webView.loadUrl("javascript:location.reload()");
            }
        });
        rootView.addView(mErrView);
        mErrorController = new NetErrorController(mErrView);
        Intent startIntent = new Intent(cordova.getActivity(), BaseService.class);
        cordova.getActivity().startService(startIntent);
        sdPath = Environment.getExternalStorageDirectory().getPath();
        picPath = sdPath + "/tmp.png";

        mLaunchUrl = Config.getStartUrl();
        appName = cordova.getActivity().getResources().getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(cordova.getActivity())
                    .withPermissions(
                            WRITE_EXTERNAL_STORAGE,
                            READ_EXTERNAL_STORAGE,
                            READ_PHONE_STATE,
                            CAMERA

                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                    // Continuing without a rationale lets the system permission dialog appear
                    // straight away.
                    permissionToken.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

                }
            }).check();
        }

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;


        if (ACTION_GET_VERSION.equals(action)) {
            // The result is sent twice: once by calling the page's callback, for example callBack
            // "onVer" becomes "javascript:onVer({...})", and once through callbackContext. If
            // parsing or the package lookup fails, the stack trace is printed and neither callback
            // is called.
            Dexter.withActivity(cordova.getActivity())

                    .withPermission(READ_PHONE_STATE).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                    try {
                        // Parsing here, inside the listener, means a JSONException is caught and
                        // printed instead of being thrown out of execute.
                        final BaseArg baseArg = mGson.fromJson(args.get(0).toString(), BaseArg.class);
                        final VersionInfo versionInfo = getVersionInfo();
                        // loadUrl has to run on the UI thread, while the permission listener may
                        // not.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + baseArg.getCallBack() + "(" + mGson.toJson(versionInfo) + ")");
                                if (callbackContext != null) {
                                    callbackContext.success(mGson.toJson(versionInfo));
                                }
                            }
                        });

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                    callbackContext.error("获取读取手机权限失败");
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                    permissionToken.continuePermissionRequest();
                }
            }).check();


            // Returns true at once; the permission check and the reply finish asynchronously.
            result = true;
        } else if (ACTION_LOAD_HTTP_HTML.equals(action)) {
            final WebArg arg = mGson.fromJson(args.get(0).toString(), WebArg.class);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(cordova.getActivity(), WebX5Activity.class);

                    intent.putExtra("url", arg.getUrl());
                    // Request code 1 pairs with the onActivityResult branch that runs the "func"
                    // extra returned by WebX5Activity.
                    cordova.startActivityForResult(BasePlugin.this, intent, 1);
                }
            });

            result = true;
        } else if (ACTION_UPDATE.equals(action)) {
            // fileName is parsed, but only the url is passed to UpdateActivity.
            UpdateArg arg = mGson.fromJson(args.get(0).toString(), UpdateArg.class);
            Intent intent = new Intent(cordova.getActivity(), UpdateActivity.class);
            intent.putExtra("url", arg.getUrl());
            cordova.getActivity().startActivity(intent);

            result = true;
        } else if (ACTION_CHOOSE_FILE.equals(action)) {
            // fileArg is stored even when requestType is neither 0 nor 1; in that case nothing is
            // launched and false is returned.
            fileArg = mGson.fromJson(args.get(0).toString(), FileArg.class);
            if (fileArg.requestType == 0) {
                startSysAlbum();
                result = true;
            } else if (fileArg.requestType == 1) {
                startSysCamera();
                result = true;
            }
        } else if (ACTION_SEND_SMS.equals(action)) {
            String smsContent = args.get(0).toString();
            // "smsto:" with no number opens the composer with the body filled in and lets the user
            // pick the recipient.
            Uri uri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", smsContent);
            cordova.getActivity().startActivity(intent);
            result = true;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA_ORIGINAL) {
                if (fileArg == null) {
                    return;
                }
                // The captured image is not in the intent, because EXTRA_OUTPUT wrote it to
                // picPath. Gson quotes the path, so the page receives callback("…/tmp.png").
                webView.loadUrl("javascript:" + fileArg.callBack + "(" + mGson.toJson(picPath) + ")");
                return;
            } else if (requestCode == REQUEST_ALBUM) {
                // Sends the picked item's content URI to the page as a JSON string.
                webView.loadUrl("javascript:" + fileArg.callBack + "(" + mGson.toJson(intent.getData().toString()) + ")");
                return;
            } else if (requestCode == 1) {
                String func = intent.getStringExtra("func");
                // The "func" extra from WebX5Activity is run as a JavaScript expression without
                // any changes.
                webView.loadUrl("javascript:" + func);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri.getHost().equals("locationhref")) {
                String url = uri.getQueryParameter("url");

                Intent i = new Intent(cordova.getActivity(), WebX5Activity.class);
                i.putExtra("url", url);
                cordova.getActivity().startActivity(i);
            }
        }
    }

    @Override
    public Uri remapUri(Uri uri) {
        if (uri.getPort() == 9527 && uri.getHost().equals("www.app-host.example")) {
            String url = "http://localhost:9527" + uri.getPath();
            return Uri.parse(url);
        }
        return super.remapUri(uri);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A visible overlay switches to its disabled loading prompt but stays on
                    // screen until onPageFinished decides whether to hide it.
                    if (mErrView.getVisibility() == View.VISIBLE) {
                        mErrorController.setLoading();
                    }
                    if (progressBar == null) {
                        progressBar = new ProgressBar(cordova.getActivity());
                        // The bar is centered over the content frame with its natural size.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        progressBar.setLayoutParams(layoutParams);
                        ViewGroup vg = cordova.getActivity().findViewById(android.R.id.content);
                        vg.addView(progressBar);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if ("onReceivedError".equals(id)) {
            Log.d(TAG, "onReceivedError:" + mGson.toJson(data));
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // data is expected to be a JSONObject. If errorCode is missing, code stays -1,
                    // which setErr maps to the unknown-error prompt.
                    JSONObject d = ((JSONObject) data);
                    int code = -1;
                    try {
                        code = d.getInt("errorCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mErrView.setVisibility(View.VISIBLE);
                    mErrorController.setErr(code);
                    progressBar.setVisibility(View.INVISIBLE);

                }
            });
        } else if ("onPageFinished".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    X5WebView x5WebView = (X5WebView) webView.getView();
                    String title = x5WebView.getTitle();
                    // Matches a title containing a standalone 400–409 or 500–509. For example,
                    // "Error 404" and "502 Bad Gateway" match, but "4040" (digit after) and "410"
                    // (outside 40x) do not.
                    String pattern = "(.*(?<!\\d)40\\d(?!\\d).*)|(.*(?<!\\d)50\\d(?!\\d).*)";
                    boolean isMatch = Pattern.matches(pattern, title);
                    if (isMatch) {
                        mErrView.setVisibility(View.VISIBLE);
                        mErrorController.setErr("网络不太顺畅，点击屏幕刷新");
                    } else if (mErrView.getVisibility() == View.VISIBLE) {
                        // A page that finishes normally removes an overlay left over from an
                        // earlier error.
                        mErrView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);

                }
            });

        } else if ("exit".equals(id)) {

        }
        return super.onMessage(id, data);
    }


    /**
     * Combines the app's own version code and name, the device brand and model from Build, and the
     * device id, SIM serial and subscriber id from TelephonyManager. It needs READ_PHONE_STATE,
     * which get_version checks before calling it. It throws if the app's own package cannot be
     * found.
     */
    private VersionInfo getVersionInfo() throws PackageManager.NameNotFoundException {
        PackageManager manager = cordova.getActivity().getPackageManager();
        PackageInfo info = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setVersionCode(info.versionCode);
        versionInfo.setVersionName(info.versionName);
        versionInfo.setProducer(Build.BRAND);
        versionInfo.setDeviceName(Build.MODEL);
        versionInfo.setDeviceId(tm.getDeviceId());
        versionInfo.setSim(tm.getSimSerialNumber());
        versionInfo.setImsi(tm.getSubscriberId());
        return versionInfo;
    }

    public void startSysAlbum() {
        // The intent starts as ACTION_PICK, but its action is then replaced by GET_CONTENT,
        // keeping the image data and type. The package limit comes from the ACTION_PICK lookup,
        // and a null result places no limit on the package.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setPackage(getSysPkgName(Intent.ACTION_PICK));
        cordova.startActivityForResult(this, intent, REQUEST_ALBUM);
    }

    public void startSysCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setPackage(getSysPkgName(MediaStore.ACTION_IMAGE_CAPTURE));
        Uri uri = Uri.fromFile(new File(picPath));
        // EXTRA_OUTPUT makes the camera save the full image to picPath, which onActivityResult
        // then reports.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cordova.startActivityForResult(this, intent, REQUEST_CAMERA_ORIGINAL);

    }

    /**
     * Returns the package of the first handler that belongs to a system app, in the order
     * queryIntentActivities returns them, or null when there is none.
     */
    public String getSysPkgName(String action) {
        String pkgName = null;
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                pkgName = info.activityInfo.packageName;
                break;
            }
        }
        return pkgName;
    }


    /**
     * Gson serializes the fields directly, so the JSON keys are the field names, such as
     * versionCode and deviceId.
     */
    public static class VersionInfo {
        int versionCode;
        String versionName;
        String deviceId;
        String deviceName;
        String producer;
        String sim;
        String imsi;

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getProducer() {
            return producer;
        }

        public void setProducer(String producer) {
            this.producer = producer;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getSim() {
            return sim;
        }

        public void setSim(String sim) {
            this.sim = sim;
        }

        public String getImsi() {
            return imsi;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }
    }

    /**
     * Parsed from the page's argument; get_version reads only callBack from it.
     */
    public static class BaseArg {
        String func;
        String callBack;

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

        public String getCallBack() {
            return callBack;
        }

        public void setCallBack(String callBack) {
            this.callBack = callBack;
        }
    }

    public static class WebArg {
        String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class UpdateArg {
        String url;
        /**
         * Maps the lowercase JSON key "filename" onto this field.
         */
        @SerializedName("filename")
        String fileName;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * A missing requestType stays 0 after parsing, so an argument with only callBack opens the
     * album.
     */
    public static class FileArg {
        public int requestType;
        public String callBack;
    }
}
