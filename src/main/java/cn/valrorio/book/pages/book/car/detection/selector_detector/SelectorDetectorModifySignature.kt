/*
 * Posts userId and signature to user/modify/signature and returns the response map, suspending
 * until it completes.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

import cn.valrorio.core.services.httpManager

internal suspend fun modifySignature(userId: Long, signature: String): Map<String, Any?> =
    httpManager.post("user/modify/signature", mapOf("userId" to userId, "signature" to signature))
