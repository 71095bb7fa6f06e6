/*
 * Holds one record's fields as an immutable value and flattens them into a string-keyed map, where
 * callers may override the closed flag and name while the three ranges serialize themselves.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

data class RecordItemState(
    val id: String = "",
    val name: String = "",
    val closed: Boolean = false,
    val date: String = "",
    val person: Map<String, Any?> = emptyMap(),
    val personName: String = "",
    val daily: RecordRange = RecordRange(),
    val stock: RecordRange = RecordRange(),
    val sold: RecordRange = RecordRange()
) {
    /**
     * Both overrides default to the current values, so toPayload(nextClosed = true) changes only
     * "closed"; personName is never written.
     */
    fun toPayload(
        nextClosed: Boolean = closed,
        nextName: String = name
    ): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to nextName,
        "closed" to nextClosed,
        "date" to date,
        "person" to person,
        "daily" to daily.toPayload(),
        "stock" to stock.toPayload(),
        "sold" to sold.toPayload()
    )
}
