/*
 * Person on a sold record, convertible to a map payload.
 */
package cn.valrorio.book.pages.book.customer.sold_records.create

data class SoldPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * Needs both a non-positive id and a blank name.
     */
    val isEmpty: Boolean
        get() = userId <= 0L && name.isBlank()

    fun toPayload(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "portrait" to portrait
        )
    }
}
