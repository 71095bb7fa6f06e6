// Stand-in for the Douyin open SDK's response base: error code (0 is success), message and extras.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public class BaseResp {

    /** The code of a request the user backed out of in the Douyin app. */
    private static final int ERROR_CANCEL = -2;

    public int errorCode;
    public String errorMsg;
    public Bundle extras;

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isCancel() {
        return errorCode == ERROR_CANCEL;
    }
}
