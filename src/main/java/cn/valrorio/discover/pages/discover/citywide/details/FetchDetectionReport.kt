/*
 * Posts the token, with check set true, to the detection report endpoint and returns its map.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.core.services.httpManager

suspend fun fetchDetectionReport(token: String): Map<String, Any> {
    return httpManager.post(
        "bill/get/detectionReport",
        mapOf("token" to token, "check" to true),
    )
}
