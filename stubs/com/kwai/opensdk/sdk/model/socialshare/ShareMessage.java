// Stand-in for the Kuaishou open SDK's share-message request (a link card sent to a chat).
package com.kwai.opensdk.sdk.model.socialshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class ShareMessage {

    public static class Req extends BaseReq {
        private static final int MAX_TITLE = 512;
        private static final int MAX_DESCRIPTION = 1024;
        private static final int MAX_THUMB_BYTES = 64 * 1024;

        public KwaiMediaMessage message;

        /** A card needs a page URL and a cover of at most 64 KiB; title and description have length limits. */
        public boolean checkArgs() {
            if (message == null || message.mediaObject == null) {
                return false;
            }
            String url = message.mediaObject.webpageUrl;
            if (url == null || url.trim().isEmpty()) {
                return false;
            }
            if (message.title != null && message.title.length() > MAX_TITLE) {
                return false;
            }
            if (message.description != null && message.description.length() > MAX_DESCRIPTION) {
                return false;
            }
            return message.thumbData != null && message.thumbData.length > 0
                    && message.thumbData.length <= MAX_THUMB_BYTES;
        }
    }
}
