/*
 * Wraps the brand-pick flow as a no-argument function object, holding the shared filter, query,
 * navigation and subscription states so a click handler can start it without capturing them
 * itself.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** OnBrandPickAction 触发品牌选择并刷新筛选。 */
internal class OnBrandPickAction(
    private val brandSubscriptionId: MutableState<String?>,
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val carType: MutableState<String>,
) : () -> Unit {

    /** 调用 onBrandPick 处理品牌选择。 */
    override fun invoke() {
        // Every field is forwarded unchanged, with carType as the one input the location action
        // lacks. The subscription MutableState itself is passed, so any id written into it is what
        // FilterDisposeEffect later reads.
        onBrandPick(
            brandSubscriptionId = brandSubscriptionId,
            filter = filter,
            scope = scope,
            type = type,
            saleStatus = saleStatus,
            count = count,
            condition = condition,
            latestOnNavigate = latestOnNavigate,
            carType = carType,
        )
    }
}
