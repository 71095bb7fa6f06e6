/*
 * Holds one bookset id and suspend-loads its cost bookset name when invoked.
 */
package cn.valrorio.book.pages.book.car.cost

class BooksetNameLoader(private val selectedBsId: Long) {
    suspend operator fun invoke(): String = loadCostBooksetName(selectedBsId)
}
