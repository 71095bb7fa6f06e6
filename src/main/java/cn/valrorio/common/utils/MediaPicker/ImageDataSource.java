/*
 * Queries the device MediaStore for images, or for videos when the picker is in video mode, and
 * groups the rows into folders for the picker. The constructor starts a loader at once, over the
 * whole collection or filtered by a path substring. onCreateLoader builds the query, and
 * onLoadFinished walks the cursor, turning each row into an item through buildImageItem and filing
 * it with addToFolder. The shared imageFolders list is rebuilt on each delivery and gets an
 * all-items folder put in front. Copies of it go to ImagePicker and to the listener. Column reads
 * go through tolerant helpers, so absent or null columns become null or zero.
 */
package cn.valrorio.common.utils.MediaPicker;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cn.valrorio.common.R;
import cn.valrorio.common.utils.MediaPicker.bean.ImageFolder;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体数据源
 * 通过MediaStore检索手机上的图片/视频列表
 */
public class ImageDataSource implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids: onCreateLoader adds a path filter only for LOADER_CATEGORY, and the constructor
     * picks between them by whether a path was given.
     */
    public static final int LOADER_ALL = 0;         //加载所有图片
    public static final int LOADER_CATEGORY = 1;    //分类加载图片

    private final FragmentActivity activity;
    private final OnImagesLoadedListener loadedListener;
    /**
     * Rebuilt from scratch on every load; addToFolder appends to it in cursor order and
     * onLoadFinished puts the all-items folder in front.
     */
    private final ArrayList<ImageFolder> imageFolders = new ArrayList<>();
    /**
     * Read once from ImagePicker at construction, so the collection, projection and filters stay
     * fixed for this instance even if the picker's mode changes later.
     */
    private final boolean videoMode;

    public ImageDataSource(FragmentActivity activity, String path, OnImagesLoadedListener loadedListener) {
        this.activity = activity;
        this.loadedListener = loadedListener;
        this.videoMode = ImagePicker.getInstance().isVideoMode();

        // restartLoader discards any earlier loader with the same id, so each new instance runs a
        // fresh query; results arrive later through onLoadFinished, not from this constructor.
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        if (path == null) {
            loaderManager.restartLoader(LOADER_ALL, null, this);
        } else {
            Bundle args = new Bundle();
            args.putString("path", path);
            loaderManager.restartLoader(LOADER_CATEGORY, args, this);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Uri uri = getCollectionUri();
        String[] projection = getProjection();
        // Newest modification first, with _ID breaking ties, so the first item of every folder,
        // which becomes its cover, is its most recently modified file.
        String order = columnDateModified() + " DESC, " + columnId() + " DESC";

        if (id == LOADER_CATEGORY) {
            String path = args != null ? args.getString("path") : null;
            String selection = null;
            String[] selectionArgs = null;

            // An empty or missing path leaves the category loader unfiltered, so it then behaves
            // like LOADER_ALL.
            if (path != null && path.length() > 0) {
                // From Android Q the relative path column is matched; older releases match the
                // absolute DATA path, since RELATIVE_PATH is only requested in the Q projections.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    selection = columnRelativePath() + " LIKE ?";
                } else {
                    selection = columnData() + " LIKE ?";
                }
                // Substring match: a path of DCIM/Camera becomes %DCIM/Camera%, which matches a
                // relative path DCIM/Camera/ or a data path /storage/emulated/0/DCIM/Camera/a.jpg.
                selectionArgs = new String[]{"%" + path + "%"};
            }
            return new CursorLoader(activity, uri, projection, selection, selectionArgs, order);
        } else {
            // LOADER_ALL
            return new CursorLoader(activity, uri, projection, null, null, order);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Clearing first means a redelivered or refreshed cursor replaces the folder list rather
        // than adding duplicate entries to it.
        imageFolders.clear();

        if (data != null) {
            ArrayList<ImageItem> allImages = new ArrayList<>();
            // Rewinds before iterating because a loader can hand back a cursor that was already
            // read; without this, moveToNext would start past the end and yield no rows.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                ImageItem item = buildImageItem(data);
                // Rows that buildImageItem rejects in video mode are left out of both the
                // all-items list and the per-folder lists.
                if (item == null) {
                    continue;
                }
                allImages.add(item);
                addToFolder(data, item);
            }

            // The all-items folder is added only when at least one item survived; with no rows, or
            // a null cursor, the listener still gets called with an empty list.
            if (!allImages.isEmpty()) {
                ImageFolder allFolder = new ImageFolder();
                allFolder.name = activity.getResources()
                        .getString(videoMode ? R.string.ip_all_videos : R.string.ip_all_images);
                // Path "/" marks the combined folder; per-folder paths come from bucket ids or
                // names in addToFolder.
                allFolder.path = "/";
                allFolder.cover = allImages.get(0);
                allFolder.images = allImages;
                imageFolders.add(0, allFolder); // "全部"文件夹放在最前
            }
        }

        // ImagePicker and the listener each receive their own copy, so clearing imageFolders on
        // the next load does not empty the lists they hold.
        ArrayList<ImageFolder> folders = new ArrayList<>(imageFolders);
        ImagePicker.getInstance().setImageFolders(folders);
        loadedListener.onImagesLoaded(new ArrayList<>(folders));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * 构建图片实体
     */
    private ImageItem buildImageItem(Cursor data) {
        // Maps one cursor row to an ImageItem and returns null for rows that video mode rejects;
        // columns absent from the projection read as null or 0 through the safe getters.
        String name = getStringSafely(data, columnDisplayName());
        String path = getStringSafely(data, columnData());
        long size = getLongSafely(data, columnSize());
        // 视频模式下过滤掉大小为0的数据
        if (videoMode && size <= 0) {
            return null;
        }
        long id = getLongSafely(data, columnId());
        // The item Uri is built from the row id on the same collection that was queried, so id 42
        // gives a Uri ending in /images/media/42 or /video/media/42.
        Uri contentUri = ContentUris.withAppendedId(getCollectionUri(), id);

        ImageItem item = new ImageItem();
        item.name = name;
        item.path = (path != null && path.length() > 0) ? path : contentUri.toString();
        item.uri =  contentUri.toString();
        item.size = size;
        item.width = getIntSafely(data, columnWidth());
        item.height = getIntSafely(data, columnHeight());
        item.mimeType = getStringSafely(data, columnMimeType());
        item.addTime = getLongSafely(data, columnDateAdded());
        item.takenTime = getLongSafely(data, columnDateTaken());
        item.modifiedTime = getLongSafely(data, columnDateModified());
        // Duration is read only in video mode, because the image projections lack it, so images
        // get 0. MediaStore durations are in milliseconds, so the check below drops clips under
        // three seconds, including ones whose null duration reads as 0.
        item.duration = videoMode ? getLongSafely(data, columnDuration()) : 0;
        // 视频模式下过滤掉小于3秒的视频
        if (videoMode && item.duration < 3000) {
            return null;
        }
        return item;
    }

    /**
     * 将图片插入到分类集合中
     */
    private void addToFolder(Cursor data, ImageItem item) {
        // Bucket columns are only in the Q and later projections, so on older releases both reads
        // return null and the folder always comes from the file's parent directory.
        String bucketId = getStringSafely(data, columnBucketId());
        String folderName = getStringSafely(data, columnBucketDisplayName());
        if ((folderName == null || folderName.length() == 0) && item.path != null && item.path.length() > 0 && !item.path.startsWith("content://")) {
            File parent = new File(item.path).getParentFile();
            if (parent != null) {
                folderName = parent.getName();
                if (bucketId == null || bucketId.length() == 0) {
                    bucketId = parent.getAbsolutePath();
                }
            }
        }
        // Items with no derivable folder name are grouped under the same label that the all-items
        // folder uses.
        if (folderName == null || folderName.length() == 0) {
            folderName = activity.getResources()
                    .getString(videoMode ? R.string.ip_all_videos : R.string.ip_all_images);
        }
        // The bucket id is preferred as the folder key because two directories can share a display
        // name; the name is the key only when no id is known.
        String folderPath = (bucketId != null && bucketId.length() > 0) ? bucketId : folderName;

        ImageFolder folder = new ImageFolder();
        folder.name = folderName;
        folder.path = folderPath;
        // Matching an existing folder depends on ImageFolder's equals, which both indexOf and
        // contains use; this probe object is kept only when no match is found.
        int index = imageFolders.indexOf(folder);
        if (!imageFolders.contains(folder)) {
            ArrayList<ImageItem> images = new ArrayList<>();
            images.add(item);
            folder.cover = item; // 新文件夹的封面为其第一张图片
            folder.images = images;
            imageFolders.add(folder);
        } else {
            ArrayList<ImageItem> images = imageFolders.get(index).images;
            images.add(item);
        }
    }

    /**
     * 获取查询的集合Uri
     */
    private Uri getCollectionUri() {
        // On Q and later the VOLUME_EXTERNAL collection is requested and older releases use the
        // EXTERNAL_CONTENT_URI constant; buildImageItem reuses the same Uri to build per-item
        // Uris.
        if (videoMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * 获取查询的字段列表
     */
    private String[] getProjection() {
        // Four shapes: with or without duration for video, and with or without the relative path
        // and bucket columns, which are only requested from Q on; columns left out here read as
        // null or 0 later.
        int sdk = Build.VERSION.SDK_INT;
        boolean video = videoMode;
        if (sdk >= Build.VERSION_CODES.Q) {
            if (video) {
                return new String[]{
                        columnDisplayName(),
                        columnData(),
                        columnRelativePath(),
                        columnBucketDisplayName(),
                        columnBucketId(),
                        columnSize(),
                        columnWidth(),
                        columnHeight(),
                        columnMimeType(),
                        columnDateAdded(),
                        columnDateTaken(),
                        columnDateModified(),
                        columnDuration(),
                        columnId()
                };
            }
            return new String[]{
                    columnDisplayName(),
                    columnData(),
                    columnRelativePath(),
                    columnBucketDisplayName(),
                    columnBucketId(),
                    columnSize(),
                    columnWidth(),
                    columnHeight(),
                    columnMimeType(),
                    columnDateAdded(),
                    columnDateTaken(),
                    columnDateModified(),
                    columnId()
            };
        }

        if (video) {
            return new String[]{
                    columnDisplayName(),
                    columnData(),
                    columnSize(),
                    columnWidth(),
                    columnHeight(),
                    columnMimeType(),
                    columnDateAdded(),
                    columnDateTaken(),
                    columnDateModified(),
                    columnDuration(),
                    columnId()
            };
        }
        return new String[]{
                columnDisplayName(),
                columnData(),
                columnSize(),
                columnWidth(),
                columnHeight(),
                columnMimeType(),
                columnDateAdded(),
                columnDateTaken(),
                columnDateModified(),
                columnId()
        };
    }

    private String columnDisplayName() {
        return MediaStore.MediaColumns.DISPLAY_NAME;
    }

    /**
     * DATA is still read for file paths and for the pre-Q path filter; the suppression only
     * silences the deprecation warning.
     */
    @SuppressWarnings("deprecation")
    private String columnData() {
        return MediaStore.MediaColumns.DATA;
    }

    private String columnRelativePath() {
        return MediaStore.MediaColumns.RELATIVE_PATH;
    }

    private String columnBucketDisplayName() {
        return MediaStore.MediaColumns.BUCKET_DISPLAY_NAME;
    }

    private String columnBucketId() {
        return MediaStore.MediaColumns.BUCKET_ID;
    }

    private String columnSize() {
        return MediaStore.MediaColumns.SIZE;
    }

    private String columnWidth() {
        return MediaStore.MediaColumns.WIDTH;
    }

    private String columnHeight() {
        return MediaStore.MediaColumns.HEIGHT;
    }

    private String columnMimeType() {
        return MediaStore.MediaColumns.MIME_TYPE;
    }

    private String columnDateAdded() {
        return MediaStore.MediaColumns.DATE_ADDED;
    }

    private String columnDateTaken() {
        return MediaStore.MediaColumns.DATE_TAKEN;
    }

    private String columnDateModified() {
        return MediaStore.MediaColumns.DATE_MODIFIED;
    }

    private String columnDuration() {
        return MediaStore.MediaColumns.DURATION;
    }

    private String columnId() {
        return MediaStore.MediaColumns._ID;
    }

    /**
     * 获取字符串数据
     */
    private String getStringSafely(Cursor data, String column) {
        // Returns null when the column is not in the projection (index -1), when it holds SQL
        // NULL, or when any read throws, so every caller must handle null.
        try {
            int index = data.getColumnIndex(column);
            if (index >= 0 && !data.isNull(index)) {
                return data.getString(index);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 获取数字数据
     */
    private long getLongSafely(Cursor data, String column) {
        // Same rules as getStringSafely but yields 0, which the video size and duration filters in
        // buildImageItem treat as grounds for rejection.
        try {
            int index = data.getColumnIndex(column);
            if (index >= 0 && !data.isNull(index)) {
                return data.getLong(index);
            }
        } catch (Exception ignored) {
        }
        return 0L;
    }

    private int getIntSafely(Cursor data, String column) {
        try {
            int index = data.getColumnIndex(column);
            if (index >= 0 && !data.isNull(index)) {
                return data.getInt(index);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 加载完成监听
     */
    public interface OnImagesLoadedListener {
        /**
         * Called once per finished load with a fresh list, the all-items folder first when any
         * item was found; the list may be empty.
         */
        void onImagesLoaded(List<ImageFolder> imageFolders);
    }
}
