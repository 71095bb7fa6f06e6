/*
 * Pager adapter that shows picker items full screen, as zoomable photos or, in video mode, as
 * looping VideoViews with a media controller. Each created video page is recorded by position in
 * videoViews. currentPosition, set by setCurrentPosition or by the pager through setPrimaryItem,
 * decides which video plays. syncVideoPlayback starts that one and pauses the rest. destroyItem
 * stops playback and drops the entry, and taps on either page type go to the optional
 * PhotoViewClickListener.
 */
package cn.valrorio.common.utils.MediaPicker.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.valrorio.common.utils.MediaPicker.ImagePicker;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;
import cn.valrorio.common.utils.MediaPicker.util.Utils;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

/**
 * 用于图片/视频预览的ViewPager适配器
 */
public class ImagePageAdapter extends PagerAdapter {
    private ArrayList<ImageItem> images = new ArrayList<>();
    private Activity mActivity;
    private ImagePicker imagePicker;
    /**
     * Holds only pages created in video mode, keyed by pager position; destroyItem removes
     * entries, so it covers just the pages the pager keeps alive.
     */
    private final SparseArray<VideoView> videoViews = new SparseArray<>();
    /**
     * Position whose video should play; starts at 0 and is compared with each page's position when
     * that page is prepared and on every sync.
     */
    private int currentPosition = 0;
    public PhotoViewClickListener listener;

    private int screenWidth;
    private int screenHeight;

    public ImagePageAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.mActivity = activity;
        this.images = images;
        // Screen size is captured once here and passed to the image loader as the preview target
        // size.
        DisplayMetrics dm = Utils.getScreenPix(mActivity);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        imagePicker = ImagePicker.getInstance();
    }

    /**
     * Replaces the list without notifying the pager; getCount and instantiateItem read the new
     * list from then on.
     */
    public void setData(ArrayList<ImageItem> images) {
        this.images = images;
    }

    public void setPhotoViewClickListener(PhotoViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the playing position directly and applies it at once to the video pages that already
     * exist.
     */
    public void setCurrentPosition(int position) {
        currentPosition = position;
        syncVideoPlayback();
    }

    /**
     * Pauses every tracked video without touching currentPosition, so resumeCurrentVideo later
     * restarts the same page.
     */
    public void pauseVideoPlayback() {
        for (int i = 0; i < videoViews.size(); i++) {
            VideoView videoView = videoViews.valueAt(i);
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    public void resumeCurrentVideo() {
        syncVideoPlayback();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageItem image = images.get(position);
        // The picker's mode is checked for each page as it is created.
        if (imagePicker.isVideoMode()) {
            View videoLayout = createVideoPreviewView(image, position);
            container.addView(videoLayout);
            return videoLayout;
        }

        PhotoView photoView = new PhotoView(mActivity);
        imagePicker.getImageLoader().displayImagePreview(mActivity, image.getDisplayPath(), photoView, screenWidth, screenHeight);
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView imageView, float x, float y) {

                if (listener != null)
                    listener.OnPhotoTapListener(imageView, x, y);
            }
        });

        container.addView(photoView);
        return photoView;
    }

    private View createVideoPreviewView(ImageItem item, int position) {
        FrameLayout frameLayout = new FrameLayout(mActivity);
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        VideoView videoView = new VideoView(mActivity);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setVideoURI(toUri(item.getDisplayPath()));

        MediaController mediaController = new MediaController(mActivity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Registered before preparation so syncVideoPlayback can already reach it; the prepared
        // listener reads currentPosition only when it fires, so it uses the latest value.
        videoViews.put(position, videoView);
        videoView.setOnPreparedListener(mp -> {
            // Looping keeps the current page's video running until another page becomes current or
            // the host pauses it.
            mp.setLooping(true);
            if (position == currentPosition) {
                videoView.start();
            } else {
                videoView.pause();
            }
        });

        frameLayout.addView(videoView);
        // Taps on the video frame reach the same listener as photo taps, with a null view and 0,0
        // coordinates.
        frameLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.OnPhotoTapListener(null, 0, 0);
            }
        });
        return frameLayout;
    }

    private void syncVideoPlayback() {
        if (!imagePicker.isVideoMode()) {
            return;
        }
        for (int i = 0; i < videoViews.size(); i++) {
            int position = videoViews.keyAt(i);
            VideoView videoView = videoViews.valueAt(i);
            if (videoView == null) {
                continue;
            }
            // Only the current page is started, and others are paused only if playing; moving from
            // page 2 to page 3 pauses 2 and starts 3 when both are alive.
            if (position == currentPosition) {
                videoView.start();
            } else if (videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    private android.net.Uri toUri(String path) {
        if (path != null && (path.startsWith("content://") || path.startsWith("file://"))) {
            return android.net.Uri.parse(path);
        }
        return android.net.Uri.fromFile(new java.io.File(path));
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls this repeatedly, so the comparison limits syncing to real page changes,
        // and only in video mode.
        if (imagePicker.isVideoMode() && currentPosition != position) {
            currentPosition = position;
            syncVideoPlayback();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        // Playback is stopped before the view is detached, and the entry is removed so later syncs
        // skip the destroyed page.
        stopVideoViews(view);
        videoViews.remove(position);
        container.removeView(view);
    }

    /**
     * Walks the view tree recursively because a video page wraps its VideoView in a FrameLayout.
     */
    private void stopVideoViews(View view) {
        if (view instanceof VideoView) {
            ((VideoView) view).stopPlayback();
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                stopVideoViews(viewGroup.getChildAt(i));
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
        // so replaced data is always redrawn.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public interface PhotoViewClickListener {
        /**
         * view is the tapped ImageView, or null for video pages; the floats are PhotoView tap
         * coordinates, or 0 for video pages.
         */
        void OnPhotoTapListener(View view, float v, float v1);
    }
}
