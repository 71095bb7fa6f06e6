/*
 * Supplies the fixed four-entry list of adjust-price options, each a label with an integer code.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components

/**
 * Values run 0 to 3 in list order, so each value equals its index in types.
 */
object Data {

    // Adjust Price Type
    val types = listOf<AdjustPriceTypeItem>(
        AdjustPriceTypeItem(
            label = "固定额降价",
            value = 0
        ),

        AdjustPriceTypeItem(
            label = "固定额加价",
            value = 1
        ),

        AdjustPriceTypeItem(
            label = "百分比降价",
            value = 2
        ),

        AdjustPriceTypeItem(
            label = "百分比加价",
            value = 3
        )
    )
}
