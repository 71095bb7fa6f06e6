/*
 * Logs a custom poster upload event with fixed labels.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.common.services.systemService

suspend fun reportPosterUpload() {
    systemService.reportBehaviorLog(
        event_type = "上传",
        event_name = "店铺自定义海报",
    )
}
