/*
 * Models one liabilities row and turns it into the rendering item model through toItemData.
 */
package cn.valrorio.finance.pages.bookset.stat.liabilities

import cn.valrorio.finance.pages.bookset.stat.liabilities.components.item.LiabilitiesItemData

/**
 * Level, amount and total stay untyped and pass through unchanged; toItemData leaves out second.
 */
internal data class LiabilitiesNode(
    val title: String = "",
    val level: Any? = 0,
    val amount: Any? = "",
    val total: Any? = "",
    val second: LiabilitiesNode? = null,
) {
    /**
     * 生成用于渲染条目的数据模型。
     */
    fun toItemData(): LiabilitiesItemData = LiabilitiesItemData(
        title = title,
        level = level,
        amount = amount,
        total = total
    )
}
