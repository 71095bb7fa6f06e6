package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

/** 判断是否显示账本余额 */
private suspend fun loadBookCostShowBalance(bookDetails: Boolean, bookIdState: MutableState<Long>, showBalanceState: MutableState<Boolean>): Boolean = loadCostShowBalance(bookCarCostPageLambda34(bookIdState), bookDetails, bookCarCostPageLambda158(showBalanceState))
