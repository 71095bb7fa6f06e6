package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

/** 按默认账套加载费用科目 */
private suspend fun loadBookCostSubjects(defaultBooksetIdState: MutableState<Long>): List<CostSubjectItem> = loadCostSubjects(bookCarCostPageLambda164(defaultBooksetIdState))
