/*
 * Click callback for a single row that ignores the display data it receives and reports the
 * captured row instead.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.SubjectsItemData

// 行点击闭包：将 item 捕获为字段
internal class RowClickHandler(
    private val onRowClick: (PropertyDetailRow) -> Unit,
    private val item: PropertyDetailRow
) : (SubjectsItemData) -> Unit {
    override fun invoke(subject: SubjectsItemData) {
        onRowClick(item)
    }
}
