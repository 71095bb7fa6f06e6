/*
 * Suspending pass-through returning loadSaleApprovalFlows's result for the given book id.
 */
package cn.valrorio.book.pages.book.car.sale

internal suspend fun approvalFlowsDeferred(bookId: Long): List<SaleApprovalFlowOption> {
    return loadSaleApprovalFlows(bookId)
}
