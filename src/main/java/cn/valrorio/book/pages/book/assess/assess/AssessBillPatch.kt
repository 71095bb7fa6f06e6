/*
 * Immutable record pairing a bill and book with their assessment values.
 */
package cn.valrorio.book.pages.book.assess.assess

/**
 * Prices and date are strings; data-class equality compares all seven fields.
 */
internal data class AssessBillPatch(
    val billId: Long,
    val bookId: Long,
    val estPrice: String,
    val servCosts: Int,
    val assessPrice: String,
    val assessDate: String,
    val assessStatus: Boolean
)
