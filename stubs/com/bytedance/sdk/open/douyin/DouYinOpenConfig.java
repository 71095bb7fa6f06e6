// Stand-in for the Douyin open SDK's config: the app's client key.
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {

    final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
