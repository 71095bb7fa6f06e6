// Stand-in for the Douyin open SDK's video media object: the video URIs to share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject {

    public ArrayList<String> mVideoPaths;
}
