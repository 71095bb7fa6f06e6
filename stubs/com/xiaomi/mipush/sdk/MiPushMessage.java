// Stand-in for the Xiaomi MiPush SDK's message (pass-through or clicked notification).
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * Four fixed fields; the SDK's message also has setters and an id.
 */
public class MiPushMessage {

    private final String title;
    private final String description;
    private final String content;
    private final Map<String, String> extra;

    public MiPushMessage(String title, String description, String content, Map<String, String> extra) {
        this.title = title;
        this.description = description;
        this.content = content;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
