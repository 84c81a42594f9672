package org.quatetix.library.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers for image results handed back by the camera, crop and gallery activities.
 */
public class MediaStoreUtils {

    /**
     * Returns the file path behind the result Intent's data Uri: the path of a file:// Uri, or the
     * MediaStore.Images.Media.DATA column of a content:// Uri. Returns "" when the Intent carries no
     * Uri or the Uri cannot be resolved to a path.
     */
    public static String getCapturePathFromCamera(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return "";
        }
        Uri uri = data.getData();
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            return path == null ? "" : path;
        }
        if ("content".equals(scheme)) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column != -1 && cursor.moveToFirst()) {
                        String path = cursor.getString(column);
                        if (path != null) {
                            return path;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return "";
    }
}
