// Stand-in for the uni-app host's callback into JS (not served by the registry).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
