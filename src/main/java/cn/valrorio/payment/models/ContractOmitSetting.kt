/*
 * Wraps a userId/bookId/open record read from an untyped map and keeps that whole map so it can be
 * sent back.
 */
package cn.valrorio.payment.models

data class ContractOmitSetting(
    val userId: Long = 0,
    val bookId: Long = 0,
    val open: Boolean = false,
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        userId = data["userId"].asLong(),
        bookId = data["bookId"].asLong(),
        open = data["open"].asBool(),
        rawData = data
    )

    /**
     * Under map addition the right-hand entries win, so the typed fields replace same-named raw
     * keys and other raw keys pass through.
     */
    fun toRequestMap(): Map<String, Any?> = rawData + mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "open" to open
    )
}
