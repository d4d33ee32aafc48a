package com.example.fahad.video_upload_play;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picked video's Uri.
 */
public class ImageFilePath {

    /**
     * A file: Uri gives its path; a content: Uri gives the DATA column of its MediaStore row, or
     * null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
