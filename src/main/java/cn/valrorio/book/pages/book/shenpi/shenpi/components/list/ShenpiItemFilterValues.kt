/*
 * Holds six lists of strings, split into cost and sale lists for the plain, daily and sold cases.
 * Each list defaults to empty.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

data class ShenpiItemFilterValues(
    val costs: List<String> = emptyList(),
    val sales: List<String> = emptyList(),
    val dailyCosts: List<String> = emptyList(),
    val dailySales: List<String> = emptyList(),
    val soldCosts: List<String> = emptyList(),
    val soldSales: List<String> = emptyList(),
) {
    /**
     * Adds up the sizes of all six lists, so a single entry in any list makes isEmpty false.
     */
    val totalCount: Int
        get() = costs.size + sales.size + dailyCosts.size + dailySales.size + soldCosts.size + soldSales.size

    val isEmpty: Boolean
        get() = totalCount <= 0
}
