// Stand-in for the Douyin open SDK's image album media object: image URIs, shown as an album or not.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageAlbumObject {

    public ArrayList<String> mImagePaths;
    private boolean imageAlbum;

    public void setImageAlbum(boolean imageAlbum) {
        this.imageAlbum = imageAlbum;
    }
}
