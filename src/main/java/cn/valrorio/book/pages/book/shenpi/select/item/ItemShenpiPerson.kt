/*
 * Immutable person record: numeric user id defaulting to 0L, plus name and portrait strings.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

data class ItemShenpiPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
)
