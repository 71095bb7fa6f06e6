/*
 * Shows the media of one folder in a four-column grid. Tapping a cell toggles it in ImagePicker's
 * shared selection, and the camera cell opens the camera. onCreate wires the views and then either
 * starts ImageDataSource or asks for the read permission. The folders come back through
 * onImagesLoaded, which shows the first one. Every tap changes the shared selection, then
 * refreshes the buttons and the whole adapter. An edit or a camera photo returns through
 * onActivityResult, and a camera photo ends the page at once with the selection.
 */
package cn.valrorio.common.utils.MediaPicker.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valrorio.common.R;
import cn.valrorio.common.utils.MediaPicker.ImageDataSource;
import cn.valrorio.common.utils.MediaPicker.ImagePicker;
import cn.valrorio.common.utils.MediaPicker.UniChooseImage;
import cn.valrorio.common.utils.MediaPicker.bean.ImageFolder;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;
import cn.valrorio.common.utils.MediaPicker.loader.VideoThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 图片/视频网格：按文件夹列出媒体，勾选（不超过选择上限）、编辑所选图片，
 * 完成时以RESULT_CODE_ITEMS返回所选条目，返回键以RESULT_CODE_BACK关闭。
 */
public class ImageGridActivity extends ImageBaseActivity implements ImageDataSource.OnImagesLoadedListener {

    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 1006;
    private static final int COLUMNS = 4;

    private ImagePicker imagePicker;
    /**
     * Items of the folder now on screen. The adapter indexes into this list, shifted by one when
     * the camera cell is shown.
     */
    private final ArrayList<ImageItem> images = new ArrayList<>();
    private List<ImageFolder> folders = new ArrayList<>();
    /**
     * Position in the shared selection of the item sent to the edit page, or -1 before any edit.
     */
    private int editIndex = -1;
    private GridAdapter adapter;
    private TextView btnOk;
    private TextView btnEdit;
    private TextView tvDir;
    private CheckBox cbOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        imagePicker = ImagePicker.getInstance();
        applyTopBarWindowInsets(findViewById(R.id.top_bar));
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> finishWithSelection());
        btnEdit = findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(v -> editLastSelected());
        tvDir = findViewById(R.id.tv_dir);
        tvDir.setOnClickListener(v -> chooseFolder());
        cbOrigin = findViewById(R.id.cb_origin);
        // 视频没有原图/压缩之分，也不能编辑
        cbOrigin.setVisibility(imagePicker.isVideoMode() ? View.GONE : View.VISIBLE);
        btnEdit.setVisibility(imagePicker.isVideoMode() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_permission_settings).setOnClickListener(v -> startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        adapter = new GridAdapter();
        recycler.setAdapter(adapter);
        // The buttons start disabled when nothing is selected, since the shared selection can
        // carry items over from an earlier use of the picker.
        updateButtons();

        String permission = readPermission();
        if (checkPermission(permission)) {
            // The folders come back through onImagesLoaded, which this activity implements.
            new ImageDataSource(this, null, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    private String readPermission() {
        // On Android 13 (API 33) and later, images and videos need separate read permissions.
        // Older versions use the single external storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return imagePicker.isVideoMode() ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // Only one permission was requested, so the first result decides.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.permission_guide).setVisibility(View.GONE);
            new ImageDataSource(this, null, this);
        } else {
            // 调用方传来的用途说明（PERMISSION_PURPOSE）告诉用户为什么要读相册
            String purpose = getIntent().getStringExtra("PERMISSION_PURPOSE");
            ((TextView) findViewById(R.id.tv_permission_message)).setText(
                    purpose != null ? purpose : "需要相册权限才能选择" + (imagePicker.isVideoMode() ? "视频" : "图片"));
            findViewById(R.id.permission_guide).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImagesLoaded(List<ImageFolder> imageFolders) {
        folders = imageFolders;
        // With no folders the grid stays empty, and the title shows the "all images" or "all
        // videos" label.
        showFolder(folders.isEmpty() ? null : folders.get(0));
    }

    private void showFolder(ImageFolder folder) {
        images.clear();
        if (folder != null) {
            images.addAll(folder.images);
            tvDir.setText(folder.name);
        } else {
            tvDir.setText(imagePicker.isVideoMode() ? R.string.ip_all_videos : R.string.ip_all_images);
        }
        adapter.notifyDataSetChanged();
    }

    private void chooseFolder() {
        if (folders.isEmpty()) {
            return;
        }
        // Each entry shows the folder name followed by its item count, in image or video wording.
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++) {
            ImageFolder folder = folders.get(i);
            names[i] = folder.name + "  " + getString(imagePicker.isVideoMode()
                    ? R.string.ip_folder_video_count : R.string.ip_folder_image_count, folder.images.size());
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> showFolder(folders.get(which)))
                .show();
    }

    private void toggle(ImageItem item) {
        ArrayList<ImageItem> selected = imagePicker.getSelectedImages();
        // remove matches by path through ImageItem.equals, so a selected copy restored from saved
        // state is still found.
        if (selected.remove(item)) {
            updateButtons();
            adapter.notifyDataSetChanged();
            return;
        }
        int limit = imagePicker.getSelectLimit();
        // With a limit of 9 and 9 selected, a tenth tap only shows the limit toast.
        if (selected.size() >= limit) {
            showToast(getString(imagePicker.isVideoMode() ? R.string.ip_select_video_limit : R.string.ip_select_limit, limit));
            return;
        }
        selected.add(item);
        if (!imagePicker.isVideoMode()) {
            // Prefetch happens only for images; selected videos are not prefetched.
            UniChooseImage.INSTANCE.prefetchSelectedImage(this, item);
        }
        // In single mode the first successful tap returns right away.
        if (!imagePicker.isMultiMode()) {
            finishWithSelection();
            return;
        }
        updateButtons();
        adapter.notifyDataSetChanged();
    }

    private void updateButtons() {
        int count = imagePicker.getSelectedImages().size();
        btnOk.setEnabled(count > 0);
        btnOk.setText(count > 0
                ? getString(R.string.ip_select_complete, count, imagePicker.getSelectLimit())
                : getString(R.string.ip_complete));
        btnEdit.setEnabled(count > 0);
        btnEdit.setAlpha(count > 0 ? 1f : 0.4f);
    }

    /**
     * 编辑最后勾选的那张图，编辑结果替换它在已选列表中的位置。
     */
    private void editLastSelected() {
        ArrayList<ImageItem> selected = imagePicker.getSelectedImages();
        if (selected.isEmpty()) {
            return;
        }
        // The last entry in the selection is the item picked most recently.
        editIndex = selected.size() - 1;
        Intent intent = new Intent(this, ImageEditActivity.class);
        // ImageItem is both Parcelable and Serializable, so the cast chooses which putExtra
        // overload is used.
        intent.putExtra(ImagePicker.EXTRA_EDIT_IMAGE_ITEM, (Parcelable) selected.get(editIndex));
        startActivityForResult(intent, ImagePicker.REQUEST_CODE_EDIT);
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        // Passes a copy of the shared list as a Serializable ArrayList, so later changes to the
        // selection do not touch the result.
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, new ArrayList<>(imagePicker.getSelectedImages()));
        // Also read in video mode, where the checkbox is hidden.
        data.putExtra(ImagePicker.EXTRA_IS_ORIGIN, cbOrigin.isChecked());
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Closes without data. The shared selection is left as it is.
        setResult(ImagePicker.RESULT_CODE_BACK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageItem> selected = imagePicker.getSelectedImages();
        if (requestCode == ImagePicker.REQUEST_CODE_EDIT && resultCode == RESULT_OK && data != null) {
            ImageItem edited = data.getParcelableExtra(ImagePicker.EXTRA_EDIT_IMAGE_ITEM);
            // Skips the replacement when editIndex no longer points into the selection.
            if (edited != null && editIndex >= 0 && editIndex < selected.size()) {
                selected.set(editIndex, edited);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == ImagePicker.REQUEST_CODE_TAKE && resultCode == RESULT_OK) {
            // 网格里拍的照片直接作为一张已选图片返回
            File file = imagePicker.getTakeImageFile();
            // A cancelled or empty capture leaves an absent or zero-length file, and then nothing
            // is added.
            if (file != null && file.exists() && file.length() > 0) {
                ImageItem item = new ImageItem();
                item.name = file.getName();
                item.path = file.getAbsolutePath();
                item.size = file.length();
                item.mimeType = "image/jpeg";
                item.addTime = System.currentTimeMillis();
                // When the selection is full, the most recent pick gives way. For example, with
                // limit 9 and 9 selected, the ninth is replaced by the photo and 9 items return.
                if (selected.size() >= imagePicker.getSelectLimit()) {
                    selected.remove(selected.size() - 1);
                }
                selected.add(item);
                finishWithSelection();
            }
        }
    }

    private static String formatDuration(long durationMs) {
        // Whole seconds as minutes:seconds, with minutes not capped. For example, 125000 ms gives
        // "02:05", and 3725 s gives "62:05".
        long seconds = durationMs / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_CAMERA = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * The camera cell appears only in image mode and only when ImagePicker allows it.
         */
        private boolean showCamera() {
            return imagePicker.isShowCamera() && !imagePicker.isVideoMode();
        }

        @Override
        public int getItemViewType(int position) {
            return showCamera() && position == 0 ? TYPE_CAMERA : TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Adds one slot for the camera cell, which always sits at position 0.
            return images.size() + (showCamera() ? 1 : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_CAMERA
                    ? R.layout.adapter_camera_item : R.layout.adapter_image_list_item, parent, false);
            // 正方形格子
            view.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / COLUMNS;
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            if (getItemViewType(position) == TYPE_CAMERA) {
                view.setOnClickListener(v -> imagePicker.takePicture(ImageGridActivity.this, ImagePicker.REQUEST_CODE_TAKE));
                return;
            }
            // Removes the camera cell's offset to find the item's index in images.
            ImageItem item = images.get(position - (showCamera() ? 1 : 0));
            int size = view.getLayoutParams().height;
            ImageView thumb = view.findViewById(R.id.iv_thumb);
            TextView duration = view.findViewById(R.id.tv_video_duration);
            if (imagePicker.isVideoMode()) {
                VideoThumbnailLoader.display(ImageGridActivity.this, item.getDisplayPath(), thumb, size, size);
                duration.setVisibility(View.VISIBLE);
                duration.setText(formatDuration(item.duration));
            } else {
                imagePicker.getImageLoader().displayImage(ImageGridActivity.this, item.getDisplayPath(), thumb, size, size);
                duration.setVisibility(View.GONE);
            }
            // The badge shows the 1-based pick order. indexOf matches by path, so an edited copy
            // of an item is not counted as selected.
            int index = imagePicker.getSelectedImages().indexOf(item);
            TextView selectedIndex = view.findViewById(R.id.tv_selected_index);
            selectedIndex.setSelected(index >= 0);
            selectedIndex.setText(index >= 0 ? String.valueOf(index + 1) : "");
            view.findViewById(R.id.mask).setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            view.setOnClickListener(v -> toggle(item));
        }
    }
}
