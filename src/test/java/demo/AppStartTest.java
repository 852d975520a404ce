package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        assertEquals("演示游戏", splash.getIntent().getStringExtra("game_name"));
        assertEquals(server.base + SdkServerStub.LOGO_PATH, splash.getIntent().getStringExtra("splash_url"));
        advance(2900);
        assertFalse(splash.isFinishing());
        SdkHemaSecureBridge_PrivacyActivity privacy = startToPrivacyFrom(splash);
        assertTrue(shadowOf(findWebView(privacy.getWindow().getDecorView())).getLastLoadedUrl()
                .startsWith(server.base + "/sdk-h5/privacy?app_id=1005"));
        privacyBridge(privacy).onPrivacyAgree();
        await(() -> logged("onInitFinished 0"));
        assertTrue(logged("onProtocolEnd true"));
        assertEquals(server.base, bridge().getConfig().h5Base);
        assertEquals(88, bridge().getConfig().gameId);
        assertTrue(bridge().getConfig().floatButton.enabled);
        assertTrue(bridge().isInitialized());
    }

    private SdkHemaSecureBridge_PrivacyActivity startToPrivacyFrom(SdkHemaSecureBridge_SplashActivity splash) {
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            advance(100);
            await(() -> true);
        }
        return launchNext(SdkHemaSecureBridge_PrivacyActivity.class);
    }

    @Test
    public void rejectingStoresNothingAndAStoredAgreementSkipsThePage() {
        privacyBridge(startToPrivacy()).onPrivacyReject();
        await(() -> logged("onInitFinished -1"));
        assertTrue(logged("onProtocolEnd false"));
        assertFalse(bridge().getTokenManager().hasAgreedPrivacy());

        privacyBridge(startToPrivacy()).onPrivacyAgree();
        await(() -> logged("onInitFinished 0"));

        SdkHemaSecureBridge_SplashActivity splash = launchToSplash();
        long inits = count("onInitFinished 0");
        advance(3100);
        await(() -> count("onInitFinished 0") > inits);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(splash.isFinishing());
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
        assertEquals(View.INVISIBLE, gameView().getVisibility());
        game.hideSplash("");
        assertFalse(MainActivity.mSplashDialog.isShowing());
        assertEquals(View.VISIBLE, gameView().getVisibility());

        game.callCdnUrl("");
        assertContains(gameJs(), "window.callCdnUrl&&window.callCdnUrl({");
        assertContains(gameJs(), main.get().gameCdnUrl.replace("/", "\\/"));

        game.nativeRequestHttpUrl("{\"url\":\"" + server.base + SdkServerStub.LOGO_PATH + "\"}");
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
            hits.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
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
            assertEquals(1, hits.size());
            assertTrue(hits.get(0), hits.get(0).startsWith("/api/sdk/config {\"app_id\":\"1005\"}"));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void guildAndHumeIdsFromTheSigningBlockReachInit() throws Exception {
        File apk = File.createTempFile("signed", ".apk");
        writeSignedApk(apk, "{\"guild_id\":31,\"promote_org_id\":42}", "{\"hume_channel_id\":\"hume-7\"}");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        startApp();
        assertEquals(31, server.lastRequest.get("init").get("guild_id").getAsInt());
        assertEquals(42, server.lastRequest.get("init").get("promote_org_id").getAsInt());
        assertEquals("hume-7", server.lastRequest.get("init").get("hume_channel_id").getAsString());
    }

    /** Filler, an APK signing block with the two pairs, an empty central directory and its EOCD. */
    private static void writeSignedApk(File f, String guild, String hume) throws Exception {
        byte[] g = guild.getBytes(StandardCharsets.UTF_8), h = hume.getBytes(StandardCharsets.UTF_8);
        int pairs = 12 + g.length + 12 + h.length;
        long blockSize = pairs + 8 + 16;
        ByteBuffer b = ByteBuffer.allocate(32 + 8 + (int) blockSize + 22).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[32]).putLong(blockSize);
        b.putLong(4 + g.length).putInt(0x48454D41).put(g);
        b.putLong(4 + h.length).putInt(0x99666666).put(h);
        b.putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        int cdOffset = b.position();
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(cdOffset).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
    }
}
