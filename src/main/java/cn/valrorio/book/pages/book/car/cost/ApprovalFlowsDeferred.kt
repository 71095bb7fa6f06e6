/*
 * Returns the approval flow options from loadCostApprovalFlows for the given book, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun loadApprovalFlowsDeferredImpl(bookId: Long): List<CostApprovalFlowOption> {
    return loadCostApprovalFlows(bookId)
}
