// Stand-in for the Douyin open SDK's share-to-contacts request and response.
package com.bytedance.sdk.open.douyin;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.JoinGroupObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

public class ShareToContact {

    public static class Request {
        public String mClientKey;
        public String callerPackage;
        public String callerLocalEntry;
        public String mState;
        public MediaContent mMediaContent;
        public ContactHtmlObject htmlObject;
        public JoinGroupObject mJoinGroupObject;
        public Bundle extras;
    }

    public static class Response extends BaseResp {
        public String mState;
    }
}
