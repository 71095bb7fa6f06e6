// Stand-in for the Douyin open SDK's text media object.
package com.bytedance.sdk.open.aweme.base;

public class TextObject {

    public String text;
}
