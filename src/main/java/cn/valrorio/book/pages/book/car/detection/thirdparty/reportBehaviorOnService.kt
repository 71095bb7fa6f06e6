/*
 * Forwards a behavior log entry with the given type and content to the system service.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.common.services.systemService

internal suspend fun reportBehaviorOnService(
    type: String,
    content: String,
) {
    systemService.reportBehaviorLog(type = type, content = content)
}
