// Stand-in for the Douyin open SDK's sign-in (authorization) request and response.
package com.bytedance.sdk.open.aweme.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {

    public static class Request {
        public String clientKey;
        public String callerLocalEntry;
        public String scope;
        public String state;
        public String redirectUri;
        public String optionalScope0;
        public String optionalScope1;
        public VerifyObject verifyObject;
        public String authTicket;
        public String maskPhoneNumber;
        public String commentId;
        public Bundle extras;
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String state;
        public String grantedPermissions;
    }
}
