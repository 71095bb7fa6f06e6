// Stand-in for the Douyin open SDK's extra share settings: stickers, title and daily H5 path.
package com.bytedance.sdk.open.aweme.base;

public class ShareParam {

    public StickersObject stickersObject;
    public TitleObject titleObject;
    public String shareDailyH5Path;
}
