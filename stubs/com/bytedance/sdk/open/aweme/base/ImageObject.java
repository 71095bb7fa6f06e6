// Stand-in for the Douyin open SDK's image media object: the image URIs to share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject {

    public ArrayList<String> mImagePaths;

    public ImageObject() {
    }

    public ImageObject(ArrayList<String> imagePaths) {
        this.mImagePaths = imagePaths;
    }
}
