// Stand-in for the Douyin open SDK's media content (the SDK is not served by the registry): holds the
// one media object a share request carries (text, image, image album, video, mix or mini app).
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {

    public Object mMediaObject;

    public MediaContent() {
    }

    public MediaContent(Object mediaObject) {
        this.mMediaObject = mediaObject;
    }
}
