/*
 * Records a behaviour log entry with a fixed action label and the given content as its
 * description.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import cn.valrorio.common.services.systemService

/*
    行为日志记录
 */
internal suspend fun reportToggle(content: String) {
    systemService.reportBehaviorLog(
        behaviorLog = "修改",
        description = content,
    )
}
