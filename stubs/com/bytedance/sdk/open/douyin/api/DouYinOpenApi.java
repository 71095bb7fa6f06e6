// Stand-in for the Douyin open SDK's API (the SDK is not served by the registry). It answers as when
// the Douyin app is not installed: nothing is supported, no request is sent, no result intent is
// recognised.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.model.OpenRecord;

public class DouYinOpenApi {

    public DouYinOpenApi(Activity activity) {
    }

    public boolean isAppInstalled() {
        return false;
    }

    public boolean isAppSupportAuthorization() {
        return false;
    }

    public boolean isAppSupportShare() {
        return false;
    }

    public boolean isAppSupportShareToPublish() {
        return false;
    }

    public boolean isAppSupportMixShare() {
        return false;
    }

    public boolean isAppSupportShareToContacts() {
        return false;
    }

    public boolean isSupportOpenRecordPage() {
        return false;
    }

    public boolean authorize(Authorization.Request request) {
        return false;
    }

    public boolean share(Share.Request request) {
        return false;
    }

    public boolean shareToContacts(ShareToContact.Request request) {
        return false;
    }

    public boolean openRecordPage(OpenRecord.Request request) {
        return false;
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        return false;
    }
}
