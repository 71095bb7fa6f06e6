package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

/** 加载支付方式列表 */
private suspend fun loadBookCostPayTypeItems(
    bookIdState: MutableState<Long>
): List<CostPayAccountItem> = loadCostPayTypeItems(bookCarCostPageLambda34(bookIdState))
