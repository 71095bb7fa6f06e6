package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState

/** 加载审批流程列表 */
private suspend fun loadBookCostApprovalFlows(
    bookIdState: MutableState<Long>,
): List<CostApprovalFlowOption> = loadCostApprovalFlows(bookCarCostPageLambda34(bookIdState))
