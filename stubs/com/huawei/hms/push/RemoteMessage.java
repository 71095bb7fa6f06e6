// Stand-in for the Huawei HMS Push SDK's RemoteMessage: a data payload and an optional notification.
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;
    private final Notification notification;

    /**
     * Built from a string here; the HMS class is built from a Bundle.
     */
    public RemoteMessage(String data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public String getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
