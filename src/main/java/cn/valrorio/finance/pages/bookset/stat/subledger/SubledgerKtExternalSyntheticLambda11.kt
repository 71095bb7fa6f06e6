/*
 * Captures the page's shared state holders, coroutine scope, user id and logger once, so the
 * picker can be handed a plain one-argument function. Each call passes every captured value plus
 * the picker result, which may be null, on to onDatePicked.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.PickerResult
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

import kotlinx.coroutines.CoroutineScope

/**
 *  日期选择结果回调
 */
class `SubledgerKt$$ExternalSyntheticLambda11`(
    val items: List<Any>,
    val scope: CoroutineScope,
    val isLoading: MutableState<Boolean>,
    val isRefreshing: MutableState<Boolean>,
    val bsId: MutableLongState,
    val subledgers: MutableState<List<SubledgerItemData>>,
    val subledgerParam: MutableState<SubledgerParam>,
    val userId: Long,
    val logger: Logger,
    val dates: MutableState<List<String>>,
    val selection: MutableState<Any?>
) : Function1<PickerResult?, Unit> {
    override fun invoke(result: PickerResult?) {
        // The arguments are positional, so their order must match the parameter list of
        // onDatePicked.
        onDatePicked(
            items,
            scope,
            isLoading,
            isRefreshing,
            bsId,
            subledgers,
            subledgerParam,
            userId,
            logger,
            dates,
            selection,
            result
        )
    }
}
