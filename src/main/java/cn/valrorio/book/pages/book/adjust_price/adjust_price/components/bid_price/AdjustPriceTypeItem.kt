package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.bid_price

// ADJUST PRICE TYPE ITEM
internal data class AdjustPriceTypeItem(

    // label 标签
    val label: String,

    // value 值
    val value: Int
)
