/*
 * Decodes the image passed in through the intent into sourceBitmap, shows it in CropImageView, and
 * writes the crop to a new JPEG. onCreate cancels at once when there is no item or decoding fails.
 * Rotate changes only the view, and reset gives the view sourceBitmap again. saveCrop builds a new
 * ImageItem for the saved file and returns it under the same extra key.
 */
package cn.valrorio.common.utils.MediaPicker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import cn.valrorio.common.R;
import cn.valrorio.common.utils.MediaPicker.ImagePicker;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;
import cn.valrorio.common.utils.MediaPicker.util.Utils;
import cn.valrorio.common.utils.MediaPicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 裁剪页：收到"extra_edit_image_item"里的图片，裁剪后存成新文件，以同一个键返回新条目。
 */
public class ImageCropActivity extends ImageBaseActivity {

    private CropImageView cropImageView;
    /**
     * Kept as decoded so reset can restore the unrotated, uncropped image.
     */
    private Bitmap sourceBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        ImageItem item = getIntent().getParcelableExtra(ImagePicker.EXTRA_EDIT_IMAGE_ITEM);
        sourceBitmap = item == null ? null : decode(item);
        if (sourceBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageView = findViewById(R.id.cv_crop_image);
        cropImageView.setImageBitmap(sourceBitmap);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_crop_rotate).setOnClickListener(v -> cropImageView.rotate());
        findViewById(R.id.btn_crop_reset).setOnClickListener(v -> cropImageView.setImageBitmap(sourceBitmap));
        findViewById(R.id.btn_crop_done).setOnClickListener(v -> saveCrop());
    }

    /**
     * 按屏幕大小采样解码，避免大图占满内存。
     */
    private Bitmap decode(ImageItem item) {
        String path = item.getDisplayPath();
        Uri uri = path.startsWith("content://") || path.startsWith("file://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        DisplayMetrics dm = Utils.getScreenPix(this);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Halves the image while both sides stay at or above the screen size. For example,
            // 4000×6000 on a 1080×1920 screen gives sample size 2, a 2000×3000 bitmap. Going to 4
            // would drop the width to 1000.
            while (options.outWidth / (options.inSampleSize * 2) >= dm.widthPixels
                    && options.outHeight / (options.inSampleSize * 2) >= dm.heightPixels) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The stream is opened again because the first pass has already consumed it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void saveCrop() {
        Bitmap cropped = cropImageView.getCropBitmap();
        if (cropped == null) {
            showToast("图片裁剪失败");
            return;
        }
        // Crops go under cacheDir/ImagePicker/cropTemp with a millisecond timestamp in the name,
        // so each save makes a new file.
        File dir = new File(getCacheDir(), "ImagePicker/cropTemp");
        dir.mkdirs();
        File file = new File(dir, "image_crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95. A write failure shows the toast and keeps the page open.
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            showToast("图片裁剪失败");
            return;
        }
        // The new item's path differs from the source's, so by ImageItem.equals it is a different
        // item from the one it replaces.
        ImageItem item = new ImageItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.uri = Uri.fromFile(file).toString();
        item.size = file.length();
        item.mimeType = "image/jpeg";
        item.addTime = System.currentTimeMillis();
        item.width = cropped.getWidth();
        item.height = cropped.getHeight();
        Intent data = new Intent();
        // ImageItem is both Parcelable and Serializable, so putExtra would be ambiguous. The cast
        // picks the Parcelable overload, which getParcelableExtra on the receiving side expects.
        data.putExtra(ImagePicker.EXTRA_EDIT_IMAGE_ITEM, (Parcelable) item);
        setResult(RESULT_OK, data);
        finish();
    }
}
