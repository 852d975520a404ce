package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbebex.core.hema.protect.SdkHemaSecureBridge_ApiClient;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_TokenManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RulesTest extends AppTestBase {

    @Test
    public void tokenIsLiveOnlyWithoutExpiryOrBeforeIt() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkHemaSecureBridge_TokenManager tokens = bridge().getTokenManager();
        assertFalse(tokens.isLoggedIn());
        long now = System.currentTimeMillis() / 1000;
        tokens.saveToken("t", "1", 0, "p");
        assertTrue(tokens.isLoggedIn());
        tokens.saveToken("t", "1", now - 5, "p");
        assertFalse(tokens.isLoggedIn());
        tokens.saveToken("t", "1", now + 60, "p");
        assertTrue(tokens.isLoggedIn());
    }

    @Test
    public void apiClientFailsOnANonJsonBodyAndOnARefusedConnection() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkHemaSecureBridge_ApiClient api = bridge().getApiClient();
        List<String> answers = new ArrayList<>();
        SdkHemaSecureBridge_ApiClient.Callback cb = new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) { answers.add("ok " + code); }
            @Override public void onFail(int code, String msg) { answers.add(code + " " + msg); }
        };
        api.post("/api/sdk/unknown", new HashMap<>(), cb);
        await(() -> answers.size() == 1);
        assertEquals("404 no such call", answers.get(0));
        api.setBaseUrl("http://127.0.0.1:1");
        api.post("/api/sdk/config", new HashMap<>(), cb);
        await(() -> answers.size() == 2);
        assertTrue(answers.get(1), answers.get(1).startsWith("-1 "));
    }
}
