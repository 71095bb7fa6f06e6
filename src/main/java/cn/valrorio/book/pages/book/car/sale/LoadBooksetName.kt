/*
 * Delegates to loadSaleBooksetName and returns the name for the given bookset id unchanged.
 */
package cn.valrorio.book.pages.book.car.sale

suspend fun loadBooksetName(
    selectedBsId: Long
): String {
    return loadSaleBooksetName(selectedBsId)
}
