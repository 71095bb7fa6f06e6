/*
 * Builds the no-argument callback that calls onColorPick with the same filter, color subscription,
 * count, condition and navigate holders as ColorPickCancel. Only the final flag differs. Because
 * holders are stored rather than their values, the navigate lambda and the filter are whatever
 * those holders contain when invoke runs.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：颜色选择（参数为 true）
 */
internal class ColorPickConfirm(
    private val filterDelegate: MutableState<CommonFilterState>,
    private val outColorSubscriptionIdDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
    private val innerColorSubscriptionIdDelegate: MutableState<String>,
    private val latestOnNavigateDelegate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match onColorPick's parameters. The closing true is what
        // separates this confirm path from the cancel path, which passes false.
        onColorPick(
            filterDelegate,
            outColorSubscriptionIdDelegate,
            scope,
            typeDelegate,
            saleStatusDelegate,
            countDelegate,
            conditionDelegate,
            innerColorSubscriptionIdDelegate,
            latestOnNavigateDelegate,
            true
        )
    }
}
