/*
 * Posts the given token with a fixed check flag of true to the detection report endpoint and
 * returns the response as a map.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.core.services.httpManager

suspend fun fetchDetectionReport(token: String): Map<String, Any?> =
    httpManager.post(
        "bill/get/detectionReport",
        mapOf(
            "token" to token,
            "check" to true
        )
    )
