// Stand-in for the Kuaishou open SDK's single-picture publish request.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;

public class SinglePicturePublish {

    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
        public MiniProgramPlcBindInfo mPlcBindInfo;
    }
}
