/*
 * Suspends and returns the subject list that loadCostSubjects gives for the target bookset id.
 */
package cn.valrorio.book.pages.book.car.cost

suspend fun openVoucherSendSubjectList(
    targetBooksetId: Long
): List<CostSubjectItem> = loadCostSubjects(targetBooksetId)
