/*
 * One price record: six prices kept as strings, each with its own Int type code; every field
 * defaults to an empty string or 0, so PriceRecordData() builds a blank record.
 */
package cn.valrorio.book.pages.book.car.price_records

internal data class PriceRecordData(
    val name: String = "",
    val date: String = "",
    val shopPrice: String = "",
    val shopPriceType: Int = 0,
    val hallPrice: String = "",
    val hallPriceType: Int = 0,
    val shopFloorPrice: String = "",
    val shopFloorPriceType: Int = 0,
    val staffPrice: String = "",
    val staffPriceType: Int = 0,
    val marketPrice: String = "",
    val marketPriceType: Int = 0,
    val wholesalePrice: String = "",
    val wholesalePriceType: Int = 0
)
