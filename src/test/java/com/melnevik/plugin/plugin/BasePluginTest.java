/*
 * Robolectric tests that call BasePlugin's actions through Cordova's bridge, as the page would,
 * and check what reaches the page. They look at bridge replies, "javascript:" URLs loaded into the
 * web view, and the activities started for permissions, pages, downloads, pictures and SMS. Each
 * test first calls launch, mostly with START_PERMISSIONS. Any Dexter permission screen is answered
 * with answerDexter before the next step, because that screen is the next started activity. HTTP
 * cases use a local server from serve, which is stopped in finally so the port is freed even when
 * an assertion fails.
 */
package com.melnevik.plugin.plugin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnevik.plugin.activity.UpdateActivity;
import com.melnevik.plugin.activity.WebX5Activity;
import com.melnevik.plugin.service.BaseService;
import com.melnevik.xiancha.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BasePluginTest extends HostTest {

    @Test
    public void startLoadsConfigEngineAndBasePlugin() throws Exception {
        // launch is called with no permissions granted, so start-up raises a Dexter request, which
        // the last line answers.
        launch();
        assertTrue(appView.getView() instanceof X5WebView);
        assertEquals("http://www.app-host.example:9527/index.html", lastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(content, basePlugin().mErrView.getParent());
        assertEquals(View.GONE, basePlugin().mErrView.getVisibility());
        // getNextStartedService consumes the service intent, while peekNextStartedActivity leaves
        // the Dexter intent queued so answerDexter can take it.
        assertEquals(BaseService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        answerDexter(false);
    }

    @Test
    public void getVersionAsksForPhoneState() throws Exception {
        // READ_PHONE_STATE is not granted, so get_version has to request it.
        launch(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
        // This first answer consumes the start-up request for the missing permission.
        answerDexter(false);
        exec("BasePlugin", "get_version", "{\"callBack\":\"onVersion\"}");
        answerDexter(false);
        // In Cordova's reply format, "F09" means failure, callback not kept, status 9 (ERROR);
        // "BasePlugin1" is the callback id that exec builds, and "s" marks a string payload.
        assertTrue(replies().contains("F09 BasePlugin1 s获取读取手机权限失败"));

        // The identifiers set here are the ones the success JSON must echo as deviceId, sim and
        // imsi.
        ShadowTelephonyManager tm = shadowOf(activity.getSystemService(TelephonyManager.class));
        tm.setDeviceId("860000000000001");
        tm.setSimSerialNumber("89860000000000000001");
        tm.setSubscriberId("460000000000001");
        // Marks READ_PHONE_STATE as refused once before, the state a device is in after the denial
        // above, before the request is repeated and granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        exec("BasePlugin", "get_version", "{\"callBack\":\"onVersion\"}");
        answerDexter(true);
        String json = "{\"versionCode\":1,\"versionName\":\"1.0.0\",\"deviceId\":\"860000000000001\",\"deviceName\":\"" + Build.MODEL
                + "\",\"producer\":\"" + Build.BRAND + "\",\"sim\":\"89860000000000000001\",\"imsi\":\"460000000000001\"}";
        // The result reaches the page twice: as a call to the named callBack, and as the S01
        // success reply (success, status 1 OK).
        assertEquals("javascript:onVersion(" + json + ")", lastLoadedUrl());
        assertTrue(replies().contains("S01 BasePlugin1 s" + json));
    }

    @Test
    public void loadHttpHtmlRunsTheFuncThatThePageClosesWith() throws Exception {
        launch(START_PERMISSIONS);
        exec("BasePlugin", "load_http_html", "{\"url\":\"http://localhost/news.html\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is replayed into a real WebX5Activity so the page side of the round
        // trip can be driven.
        WebX5Activity web = Robolectric.buildActivity(WebX5Activity.class, started.intent).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        // The TBS view is unwrapped to the system WebView it falls back to, as systemWebView does
        // for the main view.
        WebView page = (WebView) ((com.tencent.smtt.sdk.WebView) content.getChildAt(0)).getView();
        assertEquals("http://localhost/news.html", shadowOf(page).getLastLoadedUrl());

        ((WebX5Activity) shadowOf(page).getJavascriptInterface("app")).close("f()");
        assertTrue(web.isFinishing());
        // The finished activity's result code and intent are handed back to the main activity,
        // which is expected to run "f()" in the main page.
        shadowOf(activity).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals("javascript:f()", lastLoadedUrl());
    }

    @Test
    public void updateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        // Port 0 lets the system choose a free port; only paths under /app.apk are served, so
        // /missing.apk gets the server's 404.
        HttpServer server = serve(0, "/app.apk");
        try {
            launch(START_PERMISSIONS);
            String base = "http://localhost:" + server.getAddress().getPort();
            UpdateActivity update = openUpdate(base + "/app.apk");
            Intent installer = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            File apk = new File(installer.getData().getPath());
            // The package must land in the external files directory under the URL's last segment.
            assertEquals(new File(update.getExternalFilesDir(null), "app.apk"), apk);
            // The saved bytes must be exactly the served body, "served /app.apk".
            assertEquals("served /app.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

            // The second download fails with 404, so the toast path must run and no installer may
            // start.
            update = openUpdate(base + "/missing.apk");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("404"));
            assertNull(shadowOf(update).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs the update action, builds UpdateActivity from the intent BasePlugin started, then polls
     * up to 100 times at 100 ms (about 10 s). The looper is idled each round so the worker's
     * posted toast and finish can run. The loop stops as soon as the activity is finishing.
     */
    UpdateActivity openUpdate(String url) throws Exception {
        exec("BasePlugin", "update", "{\"url\":\"" + url + "\"}");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && !update.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(update.isFinishing());
        return update;
    }

    @Test
    public void chooseFileHandsThePictureToThePage() throws Exception {
        launch(START_PERMISSIONS);
        // requestType 0 asks for an album pick, 1 for a camera shot, and 2 is rejected.
        exec("BasePlugin", "choose_file", "{\"requestType\":0,\"callBack\":\"onPicked\"}");
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript:onPicked(\"" + picked + "\")", lastLoadedUrl());

        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        exec("BasePlugin", "choose_file", "{\"requestType\":1,\"callBack\":\"onShot\"}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // picPath is where the plugin asks the camera to write; on RESULT_OK with no data intent,
        // the page receives that path.
        String picPath = basePlugin().picPath;
        assertEquals(Uri.fromFile(new File(picPath)), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:onShot(\"" + picPath + "\")", lastLoadedUrl());

        // An unknown requestType yields status 7, Cordova's INVALID_ACTION.
        assertTrue(exec("BasePlugin", "choose_file", "{\"requestType\":2}").contains("F07 BasePlugin1"));
    }

    /** The device's media scanner, which the platform asks when an app targeting 23 hands out a file:// Uri: it keeps the Uri. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sendSmsOpensTheSmsScreen() throws Exception {
        launch(START_PERMISSIONS);
        // The argument is a bare JSON string rather than an object, and send_sms queues no reply,
        // so exec returns "".
        assertEquals("", exec("BasePlugin", "send_sms", "\"see you at 5\""));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("see you at 5", sms.getStringExtra("sms_body"));
    }

    @Test
    public void locationhrefLinkOpensTheWebPage() throws Exception {
        launch(START_PERMISSIONS);
        String url = "http://localhost/shop.html?id=3";
        // A data-less intent goes first; getNextStartedActivity would return anything it started,
        // so the assertions also prove it started nothing.
        controller.newIntent(new Intent());
        // The page URL is encoded into the url query parameter, so "?" and "=" survive as %3F and
        // %3D.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xiancha://locationhref?url=" + Uri.encode(url))));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebX5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
    }

    @Test
    public void remapUriServesTheAppHostFromLocalhost() throws Exception {
        // Port 9527 matches the app host's port, and context "/" serves every path.
        HttpServer server = serve(9527, "/");
        try {
            launch(START_PERMISSIONS);
            WebView view = systemWebView();
            WebViewClient client = shadowOf(view).getWebViewClient();
            WebResourceResponse response = client.shouldInterceptRequest(view, "http://www.app-host.example:9527/js/app.js");
            // With "\\A" as delimiter, the Scanner reads the whole response body as one token.
            assertEquals("served /js/app.js", new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next());
            assertNull(client.shouldInterceptRequest(view, "http://www.app-host.example:8080/js/app.js"));
            assertNull(client.shouldInterceptRequest(view, "http://www.other.example:9527/js/app.js"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageStatusShowsTheOverlay() throws Exception {
        launch(START_PERMISSIONS);
        WebView view = systemWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = appView.getUrl();
        View overlay = basePlugin().mErrView;
        TextView prompt = overlay.findViewById(R.id.tv_prompt);
        client.onPageStarted(view, url, null);
        idle();
        // progressBar is a private field of BasePlugin, so it is read by reflection.
        ProgressBar progressBar = (ProgressBar) field(BasePlugin.class, basePlugin(), "progressBar");
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());

        // Each error code is paired with its expected prompt: -2, -6 and -11 are WebViewClient's
        // ERROR_HOST_LOOKUP, ERROR_CONNECT and ERROR_FAILED_SSL_HANDSHAKE, while -100 matches none
        // of them and gets the fallback text.
        int[] codes = {-2, -6, -11, -100};
        String[] texts = {"网络异常,请稍后重试", "网络连接失败,请检查网络", "SSL握手失败", "未知错误,请稍后重试"};
        for (int i = 0; i < codes.length; i++) {
            client.onReceivedError(view, codes[i], "failed", url);
            idle();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(texts[i], prompt.getText().toString());
            assertEquals(View.INVISIBLE, progressBar.getVisibility());
        }

        // A new page start must reset the prompt to the loading text.
        client.onPageStarted(view, url, null);
        idle();
        assertEquals("正在加载中...", prompt.getText().toString());
        // The shadow's originalUrl is set to an error-page text; on finish, the overlay must show
        // the tap-to-refresh prompt.
        ReflectionHelpers.setField(shadowOf(view), "originalUrl", "502 Bad Gateway");
        client.onPageFinished(view, url);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("网络不太顺畅，点击屏幕刷新", prompt.getText().toString());
        // Tapping the overlay must reload the page through "javascript:location.reload()".
        overlay.performClick();
        assertEquals("javascript:location.reload()", lastLoadedUrl());

        client.onPageStarted(view, url, null);
        // Ordinary page text on finish must hide the overlay.
        ReflectionHelpers.setField(shadowOf(view), "originalUrl", "首页 ¥1508");
        client.onPageFinished(view, url);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
