/*
 * Suspends and returns the name that loadCostBooksetName gives for the target bookset id.
 */
package cn.valrorio.book.pages.book.car.cost

suspend fun openVoucherSendBooksetName(
    targetBooksetId: Long
): String = loadCostBooksetName(targetBooksetId)
