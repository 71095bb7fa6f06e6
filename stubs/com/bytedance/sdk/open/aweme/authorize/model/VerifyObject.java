// Stand-in for the Douyin open SDK's verification data of a sign-in request.
package com.bytedance.sdk.open.aweme.authorize.model;

public class VerifyObject {

    public final String verifyScope;
    public final String verifyTic;
    public final String verifyOpenId;

    public VerifyObject(String verifyScope, String verifyTic, String verifyOpenId) {
        this.verifyScope = verifyScope;
        this.verifyTic = verifyTic;
        this.verifyOpenId = verifyOpenId;
    }
}
