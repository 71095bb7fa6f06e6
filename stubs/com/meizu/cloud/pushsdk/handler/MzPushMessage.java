// Stand-in for the Meizu Push SDK's notification message: title, content and the app's own content.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {

    private final String title;
    private final String content;
    private final String selfDefineContentString;

    /**
     * Three values only; the Meizu class also carries notify and task ids.
     */
    public MzPushMessage(String title, String content, String selfDefineContentString) {
        this.title = title;
        this.content = content;
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ", content=" + content
                + ", selfDefineContentString=" + selfDefineContentString + "}";
    }
}
