// Stand-in for the Douyin open SDK's share request and response (publish to Douyin).
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.AnchorObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

public class Share {

    public static class Request {
        public String mClientKey;
        public String mCallerPackage;
        public String callerLocalEntry;
        public String mState;
        public boolean shareToPublish;
        public boolean newShare;
        public int shareToType;
        public MediaContent mMediaContent;
        public MicroAppInfo mMicroAppInfo;
        public AnchorObject mAnchorInfo;
        public ArrayList<String> mHashTagList;
        public ShareParam shareParam;
        public Bundle extras;
    }

    public static class Response extends BaseResp {
        public int subErrorCode;
        public String state;
    }
}
