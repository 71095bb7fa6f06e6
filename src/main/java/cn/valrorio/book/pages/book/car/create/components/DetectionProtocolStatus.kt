/*
 * A suspending call that posts the runtime user ID to the detection protocol status endpoint and
 * returns the response map.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun detectionProtocolStatus(): Map<String, Any> {
    return httpManager.post("bill/get/detectionProtocolStatus", mapOf("userId" to userService.getRuntimeUserId()))
}
