// Stand-in for PhotoView's tap listener (PhotoView is not served by the registry). x and y are the
// tap position as fractions of the shown image's width and height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
