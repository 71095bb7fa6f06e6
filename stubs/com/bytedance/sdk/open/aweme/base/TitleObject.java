// Stand-in for the Douyin open SDK's share title with its hashtag and mention markers, in order.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;
import java.util.List;

public class TitleObject {

    public String title;
    private final List<Object> markers = new ArrayList<>();

    public void addMarker(Object marker) {
        markers.add(marker);
    }
}
