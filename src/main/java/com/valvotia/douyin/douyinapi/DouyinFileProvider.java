package com.valvotia.douyin.douyinapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The plug-in's own FileProvider entry: local files handed to the Douyin app go out as content
 * URIs under this authority, readable by the Douyin apps.
 */
public class DouyinFileProvider extends FileProvider {

    private static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".douyin.fileprovider";
    }

    /**
     * A content:// URI is returned as it is. A file path becomes a content URI with read access
     * granted to the Douyin apps; a path the provider cannot serve is returned unchanged.
     */
    public static String getFileUri(Context context, String path) {
        if (path == null || path.startsWith("content://")) {
            return path;
        }
        File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        try {
            Uri uri = FileProvider.getUriForFile(context, getAuthority(context), file);
            for (String packageName : DOUYIN_PACKAGES) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return uri.toString();
        } catch (IllegalArgumentException e) {
            return path;
        }
    }
}
