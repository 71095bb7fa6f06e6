/*
 * A process-wide singleton holds the picker settings and the shared selection. Callers configure
 * it through the setters before opening the grid, and ImageGridActivity reads it on every bind and
 * tap. takePicture records takeImageFile, which the grid reads back in onActivityResult once the
 * camera returns. saveInstanceState and restoreInstanceState carry the loader, the photo file, the
 * selection and the flags across process death. imageFolders is not saved.
 */
package cn.valrorio.common.utils.MediaPicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cn.valrorio.common.utils.MediaPicker.bean.ImageFolder;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;
import cn.valrorio.common.utils.MediaPicker.loader.ImageLoader;
import cn.valrorio.common.utils.MediaPicker.util.ProviderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选图/选视频的共享设置与状态（单例）：媒体类型、数量限制、已选列表、拍照文件。
 */
public class ImagePicker {

    /**
     * These request and result codes are matched by ImageGridActivity. REQUEST_CODE_EDIT is also
     * the request code for the edit page, and RESULT_CODE_ITEMS and RESULT_CODE_BACK are the
     * grid's own result codes.
     */
    public static final int REQUEST_CODE_TAKE = 1001;
    public static final int REQUEST_CODE_EDIT = 1003;
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IS_ORIGIN = "isOrigin";
    public static final String EXTRA_EDIT_IMAGE_ITEM = "extra_edit_image_item";

    private static volatile ImagePicker instance;

    /**
     * Must be set before the grid binds image cells, which call displayImage on it.
     * putSerializable accepts it, so ImageLoader is a Serializable type.
     */
    private ImageLoader imageLoader;
    private int mediaType = 0;          // 0 图片，1 视频
    private boolean multiMode = true;
    /**
     * The grid refuses a new tap once the shared selection holds this many items.
     */
    private int selectLimit = 9;
    private boolean showCamera = true;
    private boolean crop = false;
    private File takeImageFile;
    /**
     * The grid mutates this shared list directly. restoreInstanceState replaces the list object,
     * so callers should fetch it again instead of keeping a reference.
     */
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private List<ImageFolder> imageFolders = new ArrayList<>();

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        if (instance == null) {
            synchronized (ImagePicker.class) {
                if (instance == null) {
                    instance = new ImagePicker();
                }
            }
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isVideoMode() {
        // Only the value 1 means video. Any other mediaType is treated as images.
        return mediaType == 1;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public File getTakeImageFile() {
        return takeImageFile;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }

    public List<ImageFolder> getImageFolders() {
        return imageFolders;
    }

    public void setImageFolders(List<ImageFolder> imageFolders) {
        this.imageFolders = imageFolders;
    }

    /**
     * 打开系统相机，照片写入缓存目录下的新文件，经ImagePickerProvider交给相机。
     */
    public void takePicture(Activity activity, int requestCode) {
        // The photo goes under cacheDir/ImagePicker/camera with a millisecond timestamp in its
        // name, so each shot gets a new file.
        File dir = new File(activity.getCacheDir(), "ImagePicker/camera");
        dir.mkdirs();
        takeImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera app receives a content URI from FileProvider rather than a file path. The
        // grant flags let it write the photo there.
        Uri uri = FileProvider.getUriForFile(activity, ProviderUtil.getFileProviderName(activity), takeImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 相机页可能让本进程被回收，图片加载器、拍照文件和选择状态随Activity一起保存。
     */
    public void saveInstanceState(Bundle outState) {
        outState.putSerializable("ImagePicker.imageLoader", imageLoader);
        outState.putSerializable("ImagePicker.takeImageFile", takeImageFile);
        outState.putSerializable("ImagePicker.selectedImages", selectedImages);
        outState.putInt("ImagePicker.mediaType", mediaType);
        outState.putInt("ImagePicker.selectLimit", selectLimit);
        outState.putBoolean("ImagePicker.multiMode", multiMode);
        outState.putBoolean("ImagePicker.showCamera", showCamera);
        outState.putBoolean("ImagePicker.crop", crop);
    }

    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Bundle savedInstanceState) {
        // Keys missing from the Bundle give null for the loader and the file.
        imageLoader = (ImageLoader) savedInstanceState.getSerializable("ImagePicker.imageLoader");
        takeImageFile = (File) savedInstanceState.getSerializable("ImagePicker.takeImageFile");
        ArrayList<ImageItem> selected = (ArrayList<ImageItem>) savedInstanceState.getSerializable("ImagePicker.selectedImages");
        // A missing selection becomes an empty list, so getSelectedImages never returns null after
        // a restore.
        selectedImages = selected != null ? selected : new ArrayList<>();
        // mediaType falls back to 0, meaning images, when absent. The other settings keep their
        // current values instead.
        mediaType = savedInstanceState.getInt("ImagePicker.mediaType");
        selectLimit = savedInstanceState.getInt("ImagePicker.selectLimit", selectLimit);
        multiMode = savedInstanceState.getBoolean("ImagePicker.multiMode", multiMode);
        showCamera = savedInstanceState.getBoolean("ImagePicker.showCamera", showCamera);
        crop = savedInstanceState.getBoolean("ImagePicker.crop", crop);
    }
}
