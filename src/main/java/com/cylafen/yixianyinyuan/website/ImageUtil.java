/*
 * Builds the intents for choosing a gallery image or for taking a photo into the app's external
 * images folder, and turns the result back into a file path. retrievePath must get the intent that
 * was sent, because a photo's location is read from that intent's EXTRA_OUTPUT.
 */
package com.cylafen.yixianyinyuan.website;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImageUtil {

    // 本应用在外部存储上的图片目录
    public static String getDirPath() {
        // Only builds the path; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "yixianyinyuan/images").getPath();
    }

    // 从相册选择图片
    public static Intent choosePicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    // 拍照，原图存到图片目录下的新文件
    public static Intent takeBigPicture() {
        // The millisecond clock gives each call a new name of the form IMG_<millis>.jpg.
        File file = new File(getDirPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    // 拍照时是 sourceIntent 指定的文件，选图时是 data 的 Uri 背后的文件；没有则返回 null
    public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
        Uri uri = null;
        // The camera case is told apart by the sent intent's action, because a capture result can
        // come back with null data.
        if (sourceIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sourceIntent.getAction())) {
            uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        } else if (data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path, so only other Uris are looked up in the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
