/*
 * Logs a view of the comparison detection report result to the behavior log.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

import cn.valrorio.common.services.getSystemService

suspend fun reportCompareResultView(){
    // 行为日志上报
    getSystemService().reportBehaviorLog("查看","对比检测报告结果")
}
