/*
 * Exercises the SDK's login paths from the demo app: the H5 page sequence, auto login with its
 * greeting banner, rejected tokens, password and SMS logins, and logout and exit. It also covers
 * the float window, user info, real-name checks, customer service and the notice popup. Each test
 * starts from startApp, so privacy is agreed and init has finished. It then drives the SDK through
 * SdkHemaSecureProxy or the game's JSBridge and checks logs, stored tokens, loaded page URLs and
 * dialogs.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_ApiClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class LoginTest extends AppTestBase {

    @Test
    public void h5LoginGoesThroughItsPagesToTheFloatWindowAndNotice() throws Exception {
        startApp();
        StringBuilder urls = new StringBuilder();
        loginThroughPages(urls);
        String[] pages = urls.toString().split("\n");
        // The first page URL carries the app, channel, guild and orientation parameters, with
        // guild and promote org both 0 here, unlike in GuildConfigTest.
        assertTrue(pages[0], pages[0].startsWith(server.base + "/sdk-h5/login?app_id=1005&channel_id=1&guild_id=0&promote_org_id=0&_orient=portrait"));
        String token = bridge().getTokenManager().getToken();
        assertNotNull(token);
        // The bind-phone page gets the stored token in its query.
        assertContains(pages[1], "&token=" + token);
        assertContains(gameJs(), "window.checkLogin&&window.checkLogin({");
        assertContains(gameJs(), "\"token\":\"" + token + "\"");
        // The username is the server's player name, copied by MainActivity's callback.
        assertEquals("玩家h5user", main.get().loginInfo.getString("username"));
        assertTrue(floatButton().isShown());
        assertContains(pageUrl(), "/sdk-h5/game-popup?");
        assertContains(pageUrl(), "&game_id=88&auto=1");
        // The notice popup opens with game_id 88 and auto=1 but stays transparent until the page
        // reports content.
        assertEquals(0f, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void autoLoginGreetsThePlayerAndSwitchingAccountOpensLogin() {
        startApp();
        passwordLogin("carol", "pw");
        // With a stored token, showLogin logs in again without a page and shows a greeting banner
        // within 500 ms.
        game().showLogin("");
        await(() -> count("onLoginFinished 0") == 2);
        advance(500);
        Dialog banner = ShadowDialog.getLatestDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) banner.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("欢迎回来：玩家carol", ((TextView) row.getChildAt(0)).getText().toString());
        // The banner is gone 3000 ms later, and the flow continues to the bind-phone page.
        advance(3000);
        assertFalse(banner.isShowing());
        awaitPage("/sdk-h5/bind-phone");

        game().showLogin("");
        await(() -> count("onLoginFinished 0") == 3);
        advance(500);
        ViewGroup row2 = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The banner's second child switches account: it clears the token and opens a login page
        // with no token parameter.
        row2.getChildAt(1).performClick();
        assertNull(bridge().getTokenManager().getToken());
        awaitPage("/sdk-h5/login");
        assertFalse(pageUrl().contains("token="));
    }

    @Test
    public void aTokenTheServerRejectsOpensTheLoginPage() {
        startApp();
        // A token the server does not know sends the player to the login page without any login
        // callback.
        bridge().getTokenManager().saveToken("stale", "1", 0, "p");
        SdkHemaSecureProxy.login();
        awaitPage("/sdk-h5/login");
        assertFalse(logged("onLoginFinished"));
    }

    @Test
    public void passwordLoginStoresTheTokenAndAWrongPasswordFails() {
        startApp();
        passwordLogin("alice", "pw1");
        assertTrue(logged("onLoginFinished 0"));
        String token = bridge().getTokenManager().getToken();
        assertNotNull(token);
        assertTrue(bridge().isLoggedIn());
        // A wrong password reports 2002 and keeps the earlier token.
        SdkHemaSecureProxy.loginPassword("alice", "bad");
        await(() -> logged("onLoginFinished 2002"));
        assertEquals(token, bridge().getTokenManager().getToken());
    }

    @Test
    public void smsLoginWorksOnlyWithTheIssuedCode() {
        startApp();
        SdkHemaSecureProxy.sendSmsCode("13800000000");
        await(() -> server.smsCode("13800000000") != null);
        String code = server.smsCode("13800000000");
        // The wrong code is picked to differ from the issued one: 111111 if the server issued
        // 000000, otherwise 000000.
        SdkHemaSecureProxy.loginSms("13800000000", code.equals("000000") ? "111111" : "000000");
        // A rejected code reports 2004 and stores no token.
        await(() -> logged("onLoginFinished 2004"));
        assertNull(bridge().getTokenManager().getToken());
        SdkHemaSecureProxy.loginSms("13800000000", code);
        await(() -> logged("onLoginFinished 0"));
        assertNotNull(bridge().getTokenManager().getToken());
    }

    @Test
    public void logoutFromTheGameEndsTheTokenOnBothSides() throws Exception {
        startApp();
        loginThroughPages(new StringBuilder());
        String token = bridge().getTokenManager().getToken();
        // A sub token is set so the test can check that logout clears it too.
        bridge().setSubToken("sub-1");
        game().callLogout("");
        await(() -> logged("onLogoutFinished 0"));
        assertNull(bridge().getTokenManager().getToken());
        // The old token is checked on the server, where a nonzero code shows it was ended there as
        // well.
        assertNotEquals(0, serverCall("check_token", "{}", token).get("code").getAsInt());
        assertNull(floatButton());
        assertEquals(0, main.get().loginInfo.length());
        assertNull(bridge().getSubToken());
        SdkHemaSecureProxy.showCustomerService();
        // After logout, the customer-service URL carries no account_id.
        assertFalse(pageUrl(), pageUrl().contains("account_id="));
    }

    @Test
    public void exitConfirmsThenLogsOutLocallyAndOpensLogin() {
        startApp();
        passwordLogin("dave", "pw");
        SdkHemaSecureProxy.exit();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(confirm).getMessage().toString());
        // Confirming the dialog logs out locally with the message 已退出 and reopens login.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> logged("onLogoutFinished 0 已退出"));
        assertNull(bridge().getTokenManager().getToken());
        awaitPage("/sdk-h5/login");
    }

    @Test
    public void floatWindowHidesShowsAndOpensItsMenuPage() throws Exception {
        startApp();
        loginThroughPages(new StringBuilder());
        // showFloat(false) removes the button from the decor view, and showFloat(true) adds it
        // back.
        SdkHemaSecureProxy.showFloat(false);
        assertNull(floatButton());
        SdkHemaSecureProxy.showFloat(true);
        View button = floatButton();
        assertNotNull(button);
        button.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first enabled menu item from the server config is 客服, whose URL opens the
        // customer-service page.
        assertEquals("客服", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        awaitPage("/sdk-h5/customer-service");
    }

    @Test
    public void getUserInfoLogsTheAnswerAndTheAppRuns() {
        startApp();
        passwordLogin("erin", "pw");
        SdkHemaSecureProxy.getUserInfo();
        // The proxy logs the user-info answer under its own tag, and phone is empty for this
        // account.
        await(() -> ShadowLog.getLogsForTag("SdkHemaSecureProxy").stream()
                .anyMatch(l -> l.msg.startsWith("getUserInfo code=0") && l.msg.contains("\"phone\":\"\"")));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void realnameAuthAcceptsAValidIdAndRefusesAShortOne() {
        startApp();
        passwordLogin("frank", "pw");
        List<String> answers = new ArrayList<>();
        SdkHemaSecureBridge_ApiClient.Callback cb = new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) { answers.add(code + " " + data); }
            @Override public void onFail(int code, String msg) { answers.add("fail " + code); }
        };
        // A 17-character ID is refused with 3001; the 18-character one succeeds, after which user
        // info reports is_realname 1.
        bridge().realnameAuth("张三", "11010119900101123", cb);
        await(() -> answers.size() == 1);
        assertTrue(answers.get(0), answers.get(0).startsWith("3001"));
        bridge().realnameAuth("张三", "110101199001011234", cb);
        await(() -> answers.size() == 2);
        assertTrue(answers.get(1).startsWith("0 "));
        bridge().getUserInfo(cb);
        await(() -> answers.size() == 3);
        assertContains(answers.get(2), "\"is_realname\":1");
    }

    @Test
    public void customerServiceOpensItsPage() {
        startApp();
        SdkHemaSecureProxy.showCustomerService();
        assertTrue(pageUrl().startsWith(server.base + "/sdk-h5/customer-service?app_id=1005"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // Links on the SDK server stay in the page; other hosts are handed to an external activity
        // with that URL.
        assertFalse(client.shouldOverrideUrlLoading(page(), server.base + "/sdk-h5/faq"));
        assertTrue(client.shouldOverrideUrlLoading(page(), "https://help.example/faq"));
        assertEquals("https://help.example/faq",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void noticePopupShowsOnlyWhenThePageHasContent() {
        startApp();
        bridge().showGamePopupPage();
        View root = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Opened directly, the popup is transparent and uses auto=0 until onPopupReady(true) makes
        // it opaque.
        assertEquals(0f, root.getAlpha(), 0f);
        assertContains(pageUrl(), "&auto=0");
        pageBridge().onPopupReady(true);
        await(() -> root.getAlpha() == 1f);

        bridge().showGamePopupPage();
        Dialog empty = ShadowDialog.getLatestDialog();
        // onPopupReady(false) closes the dialog.
        pageBridge().onPopupReady(false);
        await(() -> !empty.isShowing());

        bridge().showGamePopupPage();
        Dialog silent = ShadowDialog.getLatestDialog();
        // With no answer, the popup closes between 9900 and 10100 ms.
        advance(9900);
        assertTrue(silent.isShowing());
        advance(200);
        assertFalse(silent.isShowing());
    }
}
