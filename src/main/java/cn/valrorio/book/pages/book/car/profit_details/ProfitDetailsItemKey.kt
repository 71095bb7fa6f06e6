/*
 * Builds each list key by calling the given key function with the index and its row.
 */
package cn.valrorio.book.pages.book.car.profit_details

class ProfitDetailsItemKey(
    private val key: (Int, MemberRow) -> String,
    private val rows: List<MemberRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, rows[index])
}
