package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.valbebex.SdkHemaSecureProxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

public class PayTest extends AppTestBase {

    private static String payJson(int money) {
        return "{\"money\":" + money + ",\"productName\":\"60元宝\",\"desc\":\"d\",\"srvName\":\"一区\",\"srvId\":1,"
                + "\"roleName\":\"勇者\",\"roleId\":9,\"roleLv\":30,\"buyId\":2,\"param\":\"ext-1\"}";
    }

    /** Logs in and pays from the game; returns the order_no of the pay sheet. */
    private String payFromGame() {
        startApp();
        passwordLogin("payer", "pw");
        game().callPay(payJson(6));
        awaitPage("/sdk-h5/pay?");
        String url = pageUrl();
        assertContains(url, "&amount=6.00&game_id=88");
        assertContains(url, "&product_name=60%E5%85%83%E5%AE%9D");
        assertEquals("coin_2", server.lastRequest.get("recharge_create").get("product_id").getAsString());
        return url.replaceAll(".*[?&]order_no=([^&]*).*", "$1");
    }

    @Test
    public void payFromTheGameOpensTheSheetAndReportsThePageResult() {
        String orderNo = payFromGame();
        assertTrue(orderNo, orderNo.startsWith("HM"));
        pageBridge().onPayResult("{\"code\":0}");
        await(() -> logged("onPayFinished 0 支付完成"));

        game().callPay(payJson(0));
        await(() -> logged("onPayFinished 4001 金额无效 payResult=3"));
    }

    @Test
    public void verifyRechargeReportsTheUnpaidAnswer() {
        String orderNo = payFromGame();
        SdkHemaSecureProxy.getBridge().verifyRecharge(orderNo, "r", "t", "web");
        await(() -> logged("onPayFinished 4002 订单未支付"));
    }

    @Test
    public void roleReportFromTheGameIsRecorded() {
        startApp();
        passwordLogin("roler", "pw");
        game().callLogInfo("{\"type\":4,\"roleId\":9,\"srvName\":\"一区\",\"srvId\":1,\"roleName\":\"勇者\",\"roleLv\":30,"
                + "\"power\":1200,\"job\":2,\"sex\":1}");
        await(() -> logged("onUpRoleFinished 0"));
        assertEquals("online", server.roles.get("9").get("upload_type").getAsString());
        assertEquals("1200", server.roles.get("9").get("combat_power").getAsString());
        assertEquals(88, server.roles.get("9").get("game_id").getAsInt());
    }

    @Test
    public void saveImageToAlbumWritesThePngAndReportsToThePage() throws Exception {
        startApp();
        SdkHemaSecureProxy.showCustomerService();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        pageBridge().saveImageToAlbum("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        await(() -> "window.onSaveImageResult&&window.onSaveImageResult(true)".equals(shadowOf(page()).getLastEvaluatedJavascript()));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/png", c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            assertEquals("Pictures", c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream in = resolver.openInputStream(image)) {
                assertArrayEquals(png, in.readAllBytes());
            }
        }

        pageBridge().saveImageToAlbum("data:image/png,not-base64");
        await(() -> "window.onSaveImageResult&&window.onSaveImageResult(false)".equals(shadowOf(page()).getLastEvaluatedJavascript()));
    }
}
