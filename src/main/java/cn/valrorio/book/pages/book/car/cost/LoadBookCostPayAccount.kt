package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

/** 加载支付账户 */
private suspend fun loadBookCostPayAccount(bookIdState: MutableState<Long>): List<CostPayAccountItem> = loadCostPayAccount(bookCarCostPageLambda34(bookIdState))
