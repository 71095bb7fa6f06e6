/*
 * Packages the detection flags, a CoroutineScope, the BillService and Compose state holders into a
 * no-argument callback whose invocation hands all of them to openDetectionReport. Passing
 * latestOnNavigate and latestOnDetectReportClick as State holders lets the callee use whichever
 * lambdas they hold at call time.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope

internal class OpenDetectionReportCallback(
    private val showDetection: Boolean,
    private val getDetection: Boolean,
    private val scope: CoroutineScope,
    private val billService: BillService,
    private val overviewAuth: Boolean,
    private val refreshVersion: MutableIntState,
    private val isZhongyunchuang: Boolean,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    private val latestOnDetectReportClick: State<(Map<String, Any>) -> Unit>,
) : () -> Unit {
    /**
     * showDetection and getDetection are both Boolean and come first, so swapping them would still
     * compile; keep them in openDetectionReport's order.
     */
    override fun invoke() {
        return openDetectionReport(
        showDetection,
        getDetection,
        scope,
        billService,
        overviewAuth,
        refreshVersion,
        isZhongyunchuang,
        latestOnNavigate,
        latestOnDetectReportClick,
    )
    }
}
