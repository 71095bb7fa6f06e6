/*
 * Holds one captured state of the balance statistics page for a single book set;
 * BalancePageStateCache stores and returns it.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

internal data class BalancePageSnapshot(
    val bsId: Long,
    val dates: List<String>,
    val balanceParam: BalanceParam,
    val subjectItems: List<SubjectOption>,
    val selectedList: List<SelectedItem>,
    val balances: List<BalanceItemData>,
)
