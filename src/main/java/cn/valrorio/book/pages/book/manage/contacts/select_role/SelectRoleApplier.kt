/*
 * Builds an applier record from a loosely typed row, and falls back to an empty default when the
 * input isn't a map.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

internal data class SelectRoleApplier(
    val id: Long = 0L,
    val date: String = "",
    val phone: String = "",
    val portraitUrl: String = "",
    val name: String = "",
    val bookName: String = ""
) {
    companion object {
        fun from(raw: Any?): SelectRoleApplier {
            // Non-map input gives id 0 and empty strings rather than null, so callers always get
            // an object.
            val row = raw.asMap() ?: return SelectRoleApplier()
            return SelectRoleApplier(
                id = row.value("id", "applyId").asLong(),
                date = row.text("date"),
                phone = row.text("phone"),
                portraitUrl = row.text("portraitUrl", "portrait"),
                name = row.text("name"),
                bookName = row.text("bookName")
            )
        }
    }
}
