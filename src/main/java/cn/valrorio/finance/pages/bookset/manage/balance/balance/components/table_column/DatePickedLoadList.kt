/*
 * Suspending body that reloads the balance list by handing every captured field to
 * BalanceTableColumnLoadList.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body launched after a date was picked: reloads the balance list.
 */
internal class DatePickedLoadList(
    val userId: Long,
    val logger: Logger,
    val bsId: MutableState<Long>,
    val form: MutableState<TableColumnParam>,
    val typeId: MutableState<Any?>,
    val order: MutableState<String>,
    val balances: MutableState<List<TableColumnBalanceItem>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope parameter is unused. States are passed as holders, so the callee sees their
        // values at launch, not at construction.
        BalanceTableColumnLoadList(userId, logger, bsId, form, typeId, order, balances)
    }
}
