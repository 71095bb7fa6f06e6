// Stand-in for the Douyin open SDK's open-record-page request and response.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

public class OpenRecord {

    public static class Request {
        public String mClientKey;
        public String callerLocalEntry;
        public String mState;
        public int mTargetSceneType;
        public MicroAppInfo mMicroAppInfo;
        public ArrayList<String> mHashTagList;
        public Bundle extras;
    }

    public static class Response extends BaseResp {
        public String state;
    }
}
