/*
 * Keeps a static, in-memory list of file paths and turns each one into a media-style content Uri
 * whose last segment is the path's 1-based position in that list. call registers a path and
 * returns its Uri, and query turns the Uri back into that path. Because the list is static,
 * numbering is shared by every instance in the JVM, and nothing is ever removed.
 */
package com.cylafen.yixianyinyuan.website;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

// 宿主的一份：系统媒体库（"media"），Robolectric 没有。文件登记成 content Uri，再按 Uri 查回路径。
public class MediaProvider extends ContentProvider {

    private static final List<String> paths = new ArrayList<>();

    public static Uri add(String path) {
        // Appending before reading size gives 1-based ids: the first path gives .../media/1 and
        // the third gives .../media/3. The same path added twice gets two separate ids.
        paths.add(path);
        return Uri.parse("content://media/external/images/media/" + paths.size());
    }

    public static String pathOf(Uri uri) {
        // Subtracting 1 undoes the 1-based id, so id 2 reads index 1. An id of 0, or one larger
        // than the count of added paths, makes get throw IndexOutOfBoundsException.
        return paths.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // The method name and extras are ignored, so any call registers arg.
        out.putParcelable(Intent.EXTRA_STREAM, add(arg));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The row has exactly one value, so the projection must name exactly one column; otherwise
        // MatrixCursor.addRow throws IllegalArgumentException.
        cursor.addRow(new Object[]{pathOf(uri)});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
