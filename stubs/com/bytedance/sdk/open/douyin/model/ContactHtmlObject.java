// Stand-in for the Douyin open SDK's web page card sent to contacts. Its fields are whatever the JS
// side sends: DouYinManager builds it with fastjson's JSON.toJavaObject, which backs an interface
// with that JSON object.
package com.bytedance.sdk.open.douyin.model;

public interface ContactHtmlObject {
}
