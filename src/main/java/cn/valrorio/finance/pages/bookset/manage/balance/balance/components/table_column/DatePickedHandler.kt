package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.PickerResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the date picker result, together with the captured page state,
 * to the date picker handler of the balance table column.
 */
internal class DatePickedHandler(
    val list: List<*>,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val userId: Long,
    val logger: Logger,
    val bsId: MutableState<Long>,
    val form: MutableState<TableColumnParam>,
    val typeId: MutableState<Any?>,
    val order: MutableState<String>,
) : (PickerResult) -> Any? {

    /**
     * The handler only captures page state; each picker result is passed straight through with
     * everything captured here, and its return value is given back unchanged.
     */
    override fun invoke(result: PickerResult): Any? {
        // Argument order must match the parameter order of BalanceTableColumnOnDatePicked, since
        // several arguments share the MutableState type.
        return BalanceTableColumnOnDatePicked(list, scope, firstState, secondState, userId, logger, bsId, form, typeId, order, result)
    }
}
