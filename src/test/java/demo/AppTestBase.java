/*
 * Shared Robolectric base that runs the demo app against a fresh SdkServerStub for each test and
 * offers helpers to step through it. await polls the main looper against real time, advance moves
 * virtual time, and the launch helpers start whatever activity the app requested. Results are read
 * back from MainActivity's log lines and from the WebViews and dialogs the SDK opens, found by
 * walking view trees. Tests must call a launch helper first, because main is set there and later
 * helpers read it.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper.SdkJSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.SdkServerStub;

/** Runs the demo app under Robolectric against the stand-in server, the way Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SdkServerStub server;
    protected ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = new SdkServerStub();
    }

    @After
    public void stopServer() {
        // Ends the singleton's login state that the next test would otherwise inherit.
        if (SdkHemaSecureProxy.getBridge() != null && main != null) {
            // Taking the count first lets the wait see this logout's callback rather than an
            // earlier one.
            long before = count("onLogoutFinished");
            SdkHemaSecureProxy.logout();
            await(() -> count("onLogoutFinished") > before);
        }
        server.stop();
    }

    protected void await(BooleanSupplier done) {
        // Up to 500 rounds, each running queued main-thread work and then sleeping 10 ms, so work
        // on other threads, such as HTTP calls, gets about 5 seconds of real time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected void advance(long ms) {
        // Runs the tasks due within ms of virtual time, so posted delays can elapse without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether MainActivity's callback logged a line that starts with text. */
    protected static boolean logged(String text) {
        return count(text) > 0;
    }

    protected static long count(String text) {
        // A prefix match, so count("onInitFinished 0") also counts lines that carry a message
        // after the code.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.startsWith(text)).count();
    }

    protected static SdkHemaSecureBridge_Init bridge() {
        return SdkHemaSecureProxy.getBridge();
    }

    /** Launches the activity that the app started next, as Android would. */
    protected <T extends Activity> T launchNext(Class<T> cls) {
        Intent[] next = new Intent[1];
        // Each call consumes one started intent, so a test must launch activities in the order the
        // app started them.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // setup runs the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Launches MainActivity and goes through the splash to the privacy page. */
    protected SdkHemaSecureBridge_PrivacyActivity startToPrivacy() {
        return startToPrivacyFrom(launchToSplash());
    }

    /** Runs the clock until the splash ends, then launches the privacy page that it opens. */
    protected SdkHemaSecureBridge_PrivacyActivity startToPrivacyFrom(SdkHemaSecureBridge_SplashActivity splash) {
        // At most 100 steps of 100 ms, or ten seconds of virtual time; await(() -> true) idles the
        // looper once per step so posted work runs.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            advance(100);
            await(() -> true);
        }
        return launchNext(SdkHemaSecureBridge_PrivacyActivity.class);
    }

    protected SdkHemaSecureBridge_SplashActivity launchToSplash() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return launchNext(SdkHemaSecureBridge_SplashActivity.class);
    }

    /** The whole start with the privacy agreed, back on the game's activity. */
    protected void startApp() {
        privacyBridge(startToPrivacy()).onPrivacyAgree();
        await(() -> logged("onInitFinished 0"));
        // The pause and resume replay what Android does when the game's activity returns to the
        // front after the SDK's activities.
        main.pause().resume();
    }

    protected static SdkHemaSecureBridge_PrivacyActivity.SdkPrivacyBridge privacyBridge(Activity privacy) {
        // The privacy page exposes its bridge to JavaScript as SDKBridge, and the test calls it
        // directly, as the page would.
        return (SdkHemaSecureBridge_PrivacyActivity.SdkPrivacyBridge) shadowOf(findWebView(privacy.getWindow().getDecorView()))
                .getJavascriptInterface("SDKBridge");
    }

    protected WebView gameView() {
        return findWebView(main.get().getWindow().getDecorView());
    }

    protected JSBridge game() {
        return (JSBridge) shadowOf(gameView()).getJavascriptInterface("JSBridge");
    }

    protected String gameJs() {
        return shadowOf(gameView()).getLastEvaluatedJavascript();
    }

    /** The WebView of the SDK's latest dialog (an H5 page). */
    protected static WebView page() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return findWebView(d.getWindow().getDecorView());
    }

    protected static String pageUrl() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    protected static SdkJSBridge pageBridge() {
        // SDK H5 dialogs register their bridge as StarSDKBridge, unlike the privacy page's
        // SDKBridge.
        return (SdkJSBridge) shadowOf(page()).getJavascriptInterface("StarSDKBridge");
    }

    /** Waits until the SDK opens an H5 page whose URL contains path. */
    protected void awaitPage(String path) {
        // The parts are checked in order, so a missing dialog or an unloaded page just keeps the
        // wait going.
        await(() -> ShadowDialog.getLatestDialog() != null && page() != null
                && pageUrl() != null && pageUrl().contains(path));
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    protected static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Logs in with a password and waits for the result. */
    protected void passwordLogin(String account, String password) {
        SdkHemaSecureProxy.loginPassword(account, password);
        // Any onLoginFinished line satisfies the wait, success or failure, including one logged
        // earlier in the test.
        await(() -> logged("onLoginFinished"));
    }

    /** A call to the stand-in server, as an H5 page of that server makes it. */
    protected JsonObject serverCall(String name, String json, String token) throws Exception {
        Request.Builder req = new Request.Builder().url(server.base + "/api/sdk/" + name)
                .post(RequestBody.create(MediaType.get("application/json"), json));
        // The token is sent as a Bearer header only when one is given, as for check_token after
        // login.
        if (token != null) req.header("Authorization", "Bearer " + token);
        try (Response r = new OkHttpClient().newCall(req.build()).execute()) {
            // Returns the server's JSON envelope, whose code and data fields the tests read.
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** From showLogin through the H5 login, bind-phone, realname and sub-account pages. */
    protected void loginThroughPages(StringBuilder urls) throws Exception {
        game().showLogin("");
        awaitPage("/sdk-h5/login");
        urls.append(pageUrl()).append('\n');
        // The login data is fetched from the server directly and handed to onLoginSuccess, as the
        // login page would do after a password login.
        String data = serverCall("login_password", "{\"account\":\"h5user\",\"password\":\"pw\"}", null)
                .getAsJsonObject("data").toString();
        pageBridge().onLoginSuccess(data);
        awaitPage("/sdk-h5/bind-phone");
        urls.append(pageUrl()).append('\n');
        pageBridge().onBindPhoneDone();
        awaitPage("/sdk-h5/realname");
        urls.append(pageUrl()).append('\n');
        pageBridge().onRealnameDone();
        awaitPage("/sdk-h5/sub-account");
        urls.append(pageUrl()).append('\n');
        // Choosing a sub-account ends the flow, which reports onFlowComplete and shows the float
        // button.
        pageBridge().onSubSelected("{\"sub_token\":\"\",\"sub_account_id\":\"1\",\"sub_name\":\"s\"}");
        await(() -> logged("onFlowComplete") && floatButton() != null);
    }

    /** The float window's button on the game's activity, or null. */
    protected View floatButton() {
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // FloatWindow adds its ImageView straight to the decor view, so only direct children
            // are scanned.
            if (decor.getChildAt(i) instanceof android.widget.ImageView) return decor.getChildAt(i);
        }
        return null;
    }

    protected static void assertContains(String text, String part) {
        assertTrue(text + " lacks " + part, text != null && text.contains(part));
    }
}
