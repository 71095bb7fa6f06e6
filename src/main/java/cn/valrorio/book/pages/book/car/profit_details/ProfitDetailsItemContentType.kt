/*
 * Gives every list index a null content type; reading rows[index] still throws for an index
 * outside the list.
 */
package cn.valrorio.book.pages.book.car.profit_details

@Suppress("unused")
class ProfitDetailsItemContentType(
    private val rows: List<MemberRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE") val marker = rows[index]
        return null
    }
}
