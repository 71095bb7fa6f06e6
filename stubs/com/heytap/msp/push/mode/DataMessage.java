// Stand-in for the OPPO/HeyTap Push SDK's data message: title, content, description and extra data.
package com.heytap.msp.push.mode;

public class DataMessage {

    private final String title;
    private final String content;
    private final String description;
    private final String dataExtra;

    /**
     * Only four values here; the HeyTap class also carries message and task ids.
     */
    public DataMessage(String title, String content, String description, String dataExtra) {
        this.title = title;
        this.content = content;
        this.description = description;
        this.dataExtra = dataExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getDataExtra() {
        return dataExtra;
    }

    @Override
    public String toString() {
        return "DataMessage{title=" + title + ", content=" + content + ", description=" + description
                + ", dataExtra=" + dataExtra + "}";
    }
}
