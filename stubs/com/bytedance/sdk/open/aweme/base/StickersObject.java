// Stand-in for the Douyin open SDK's sticker list (hashtag, mention and custom stickers, in order).
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;
import java.util.List;

public class StickersObject {

    private final List<Object> stickers = new ArrayList<>();

    public void addSticker(Object sticker) {
        stickers.add(sticker);
    }
}
