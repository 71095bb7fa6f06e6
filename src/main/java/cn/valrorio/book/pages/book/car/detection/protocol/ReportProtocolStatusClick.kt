/*
 * Logs a behavior event with the caller's status and a fixed second string.
 */
package cn.valrorio.book.pages.book.car.detection.protocol

import cn.valrorio.common.services.getSystemService

suspend fun reportProtocolStatusClick(status: String) {
    getSystemService().reportBehaviorLog(
        status,
        "车商记独立第三方车况检测系统免责声明"
    )
}
