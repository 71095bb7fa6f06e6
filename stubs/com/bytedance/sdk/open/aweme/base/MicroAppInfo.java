// Stand-in for the Douyin open SDK's mini-program link attached to a share or record page. Its fields are whatever the
// JS side sends: DouYinManager builds it with fastjson's JSON.toJavaObject, which backs an interface
// with that JSON object.
package com.bytedance.sdk.open.aweme.base;

public interface MicroAppInfo {
}
