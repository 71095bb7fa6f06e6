/*
 * Suspends while logging a view behavior event with two fixed strings through the system service.
 */
package cn.valrorio.book.pages.book.car.detection.protocol

import cn.valrorio.common.services.getSystemService

suspend fun reportDisclaimerViewLog() {
    getSystemService().reportBehaviorLog(
        "查看",
        "车商记独立第三方车况检测系统免责声明"
    )
}
