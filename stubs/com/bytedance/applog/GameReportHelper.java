// Stand-in for ByteDance AppLog's event helper (not served by the registry): there is no analytics
// service here, so the events go nowhere.
package com.bytedance.applog;

public class GameReportHelper {

    private GameReportHelper() {
    }

    public static void onEventRegister(String method, boolean success) {
    }

    public static void onEventPurchase(String type, String name, String id, int count, String channel,
                                       String currency, boolean success, int amount) {
    }
}
