/*
 * Drives the app's start-up under Robolectric: MainActivity launches the SDK splash, the splash
 * hands over to the privacy page, and the privacy choice ends in an onInitFinished callback with
 * the server config loaded. Further cases cover a stored agreement that skips the page, the
 * privacy page's view stacking and a splash image that never loads. The rest cover the game
 * bridge's calls and init against a second HTTP server.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.SdkServerStub;

public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsSplashThenPrivacyAndAgreeingInits() {
        SdkHemaSecureBridge_SplashActivity splash = launchToSplash();
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertNotNull(game());
        // The splash intent carries the game name and the logo URL served by SdkServerStub.
        assertEquals("演示游戏", splash.getIntent().getStringExtra("game_name"));
        assertEquals(server.base + SdkServerStub.LOGO_PATH, splash.getIntent().getStringExtra("splash_url"));
        // After 2900 ms of virtual time the splash has not finished; startToPrivacyFrom then runs
        // the clock on until it does.
        advance(2900);
        assertFalse(splash.isFinishing());
        SdkHemaSecureBridge_PrivacyActivity privacy = startToPrivacyFrom(splash);
        assertTrue(shadowOf(findWebView(privacy.getWindow().getDecorView())).getLastLoadedUrl()
                .startsWith(server.base + "/sdk-h5/privacy?app_id=1005"));
        // Agreeing through the page's SDKBridge interface triggers init, and the config fields it
        // loads are then checked against the server's answer.
        privacyBridge(privacy).onPrivacyAgree();
        await(() -> logged("onInitFinished 0"));
        assertTrue(logged("onProtocolEnd true"));
        assertEquals(server.base, bridge().getConfig().h5Base);
        assertEquals(88, bridge().getConfig().gameId);
        assertTrue(bridge().getConfig().floatButton.enabled);
        assertTrue(bridge().isInitialized());
    }

    @Test
    public void rejectingStoresNothingAndAStoredAgreementSkipsThePage() {
        // Rejecting reports an init failure and stores no agreement; agreeing during a second
        // start then records it.
        privacyBridge(startToPrivacy()).onPrivacyReject();
        await(() -> logged("onInitFinished -1"));
        assertTrue(logged("onProtocolEnd false"));
        assertFalse(bridge().getTokenManager().hasAgreedPrivacy());

        privacyBridge(startToPrivacy()).onPrivacyAgree();
        await(() -> logged("onInitFinished 0"));

        // With the agreement stored, a third start re-runs init after the splash and opens no
        // further activity, so the privacy page is skipped.
        SdkHemaSecureBridge_SplashActivity splash = launchToSplash();
        long inits = count("onInitFinished 0");
        advance(3100);
        await(() -> count("onInitFinished 0") > inits);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyPageKeepsItsLoadingBarAndErrorAboveThePage() {
        WebView web = findWebView(startToPrivacy().getWindow().getDecorView());
        ViewGroup screen = (ViewGroup) web.getParent();
        // Child order is draw order: the WebView at index 0 sits beneath the loading bar at 1 and
        // the error view at 2.
        assertEquals(0, screen.indexOfChild(web));
        assertEquals(View.VISIBLE, screen.getChildAt(1).getVisibility());
        // A connection error hides the loading bar and shows the error view.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", web.getUrl());
        assertEquals(View.GONE, screen.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, screen.getChildAt(2).getVisibility());
    }

    @Test
    public void aStalledSplashImageStillEndsTheSplash() throws Exception {
        // A socket with a backlog of one that never accepts lets the image request connect but
        // never answers it.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            Intent[] next = new Intent[1];
            await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            next[0].putExtra("splash_url", "http://127.0.0.1:" + stalled.getLocalPort() + "/splash.png");
            SdkHemaSecureBridge_SplashActivity splash =
                    Robolectric.buildActivity(SdkHemaSecureBridge_SplashActivity.class, next[0]).setup().get();
            // Up to 200 rounds of 100 ms virtual time plus 50 ms real sleep give the splash room
            // to end on its own while its download hangs.
            for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
                advance(100);
                Thread.sleep(50);
            }
            assertTrue(splash.isFinishing());
            launchNext(SdkHemaSecureBridge_PrivacyActivity.class);
        }
    }

    @Test
    public void showPrivacyPageOpensThePrivacyActivity() {
        startApp();
        SdkHemaSecureProxy.getBridge().showPrivacyPage();
        launchNext(SdkHemaSecureBridge_PrivacyActivity.class);
    }

    @Test
    public void gameBridgeHidesSplashAndAnswersTheGame() {
        startApp();
        JSBridge game = game();
        // The game view stays invisible until hideSplash, which also dismisses the splash dialog.
        assertEquals(View.INVISIBLE, gameView().getVisibility());
        game.hideSplash("");
        assertFalse(MainActivity.mSplashDialog.isShowing());
        assertEquals(View.VISIBLE, gameView().getVisibility());

        game.callCdnUrl("");
        assertContains(gameJs(), "window.callCdnUrl&&window.callCdnUrl({");
        // JSONObject escapes slashes, so the expected URL is compared in its \/ form.
        assertContains(gameJs(), main.get().gameCdnUrl.replace("/", "\\/"));

        game.nativeRequestHttpUrl("{\"url\":\"" + server.base + SdkServerStub.LOGO_PATH + "\"}");
        // The HTTP answer arrives asynchronously, so the test waits for the callback's JavaScript.
        await(() -> gameJs().startsWith("window.nativeRequestHttpUrl"));
        assertContains(gameJs(), "127.0.0.1:18605\\/img\\/logo.png");

        game.openUrlInDialog("{\"url\":\"" + server.base + "/event\",\"title\":\"活动\"}");
        assertEquals(server.base + "/event", pageUrl());
    }

    @Test
    public void fiveArgumentInitAsksConfigAtPackageAppAndBadConfigFailsInit() throws Exception {
        List<String> hits = new ArrayList<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // Each request's path and body are recorded so the test can count and inspect the
            // config calls.
            hits.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A null server_url in an otherwise successful answer makes init fail with its
            // parse-failure message.
            byte[] body = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"server_url\":null}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            launchToSplash();
            SdkHemaSecureProxy.init(main.get(), "1005", MainActivity.appKey,
                    "http://127.0.0.1:" + other.getAddress().getPort(), 7);
            SdkHemaSecureProxy.start();
            await(() -> logged("onInitFinished -1 配置解析失败"));
            // Exactly one request reaches the other server: the config call with the app ID in its
            // body.
            assertEquals(1, hits.size());
            assertTrue(hits.get(0), hits.get(0).startsWith("/api/sdk/config {\"app_id\":\"1005\"}"));
        } finally {
            other.stop(0);
        }
    }
}
