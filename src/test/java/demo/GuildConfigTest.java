/*
 * Checks that IDs stored as JSON in an APK signing block reach the SDK's init request. It does
 * this by pointing the app's sourceDir at a generated APK and reading what the test server
 * received.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** In a class of its own: the guild ids it sets stay in the SDK's singleton for the process. */
public class GuildConfigTest extends AppTestBase {

    @Test
    public void guildAndHumeIdsFromTheSigningBlockReachInit() throws Exception {
        File apk = File.createTempFile("signed", ".apk");
        writeSignedApk(apk, "{\"guild_id\":31,\"promote_org_id\":42}", "{\"hume_channel_id\":\"hume-7\"}");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package info is edited so that the SDK reads this file as the installed
        // APK.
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
        // Each pair is an 8-byte length, a 4-byte ID and the value; with the 35- and 28-byte JSON
        // strings this gives 12+35+12+28 = 87 bytes.
        int pairs = 12 + g.length + 12 + h.length;
        // The size field excludes itself but counts the pairs, the repeated 8-byte size and the
        // 16-byte magic: 87 + 24 = 111.
        long blockSize = pairs + 8 + 16;
        ByteBuffer b = ByteBuffer.allocate(32 + 8 + (int) blockSize + 22).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[32]).putLong(blockSize);
        b.putLong(4 + g.length).putInt(0x48454D41).put(g);
        b.putLong(4 + h.length).putInt(0x99666666).put(h);
        b.putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The empty central directory starts where the block ends, at 32 + 8 + 111 = 151, and the
        // 22-byte EOCD placed there records that offset.
        int cdOffset = b.position();
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(cdOffset).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
    }
}
