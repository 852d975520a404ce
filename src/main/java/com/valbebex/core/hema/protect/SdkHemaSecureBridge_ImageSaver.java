/*
 * Decodes an image data URL and writes its bytes as a new MediaStore entry under Pictures. It
 * returns true only when a row was created and the bytes were written; every parse, decode or I/O
 * failure returns false and is logged.
 */
package com.valbebex.core.hema.protect;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;

/**
 * 把 H5 传来的图片 dataURL（data:image/png;base64,…）写入相册（MediaStore Pictures）
 */
public class SdkHemaSecureBridge_ImageSaver {

    public static boolean saveDataUrl(Context ctx, String dataUrl) {
        try {
            // A null URL gives -1 here, so the startsWith call below is never reached with null.
            int comma = dataUrl != null ? dataUrl.indexOf(',') : -1;
            if (comma < 0 || !dataUrl.startsWith("data:image/")) return false;
            // For data:image/png;base64,AAAA the header is image/png;base64, the MIME type is
            // image/png and the file is named IMG_<millis>.png.
            String header = dataUrl.substring(5, comma);
            if (!header.endsWith(";base64")) return false;
            String mime = header.substring(0, header.length() - ";base64".length());
            // Invalid base64 throws, and the catch below turns that into a false return.
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            if (bytes.length == 0) return false;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME,
                    "IMG_" + System.currentTimeMillis() + "." + mime.substring("image/".length()));
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;
            try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                if (out == null) return false;
                out.write(bytes);
            }
            return true;
        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "saveDataUrl failed: " + e.getMessage());
            return false;
        }
    }
}
