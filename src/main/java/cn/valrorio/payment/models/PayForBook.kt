/*
 * A book owned by a pay-for account, read from a server map.
 */
package cn.valrorio.payment.models

data class PayForBook(
    val bookId: Long = 0L,
    val bookName: String = ""
) {
    /**
     * bookId falls back to "id", and bookName to "name".
     */
    constructor(data: Map<String, Any?>) : this(
        bookId = data["bookId"].asLong(data["id"].asLong()),
        bookName = data["bookName"].asText(data["name"].asText())
    )
}
