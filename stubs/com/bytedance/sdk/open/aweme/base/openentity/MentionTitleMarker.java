// Stand-in for the Douyin open SDK's MentionTitleMarker (share sticker/title entity). Its fields are whatever the
// JS side sends: DouYinManager builds it with fastjson's JSON.toJavaObject, which backs an interface
// with that JSON object.
package com.bytedance.sdk.open.aweme.base.openentity;

public interface MentionTitleMarker {
}
