// Stand-in for the Douyin open SDK's mixed media object: image and video URIs in one list.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class MixObject {

    public ArrayList<String> mMediaPaths;
}
