/*
 * Binds a bill, a coroutine scope and a navigation callback so that a call with no arguments
 * forwards them, in that order, to openDetectionReport.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

import kotlinx.coroutines.CoroutineScope

class InfoOpenDetectionReport(
    private val bill: InfoBill,
    private val scope: CoroutineScope,
    private val onNavigate: (route: String, params: Map<String, Any>?) -> Unit
) : () -> Unit {

    /** 打开检测报告 */
    override fun invoke() {
        openDetectionReport(bill, scope, onNavigate)
    }
}
