/*
 * Turns one selected exit filter into the text shown on its tag.
 */
package cn.valrorio.book.pages.book.exits

/** 出场已选条件：一种筛选 [type]，多选值在 [texts] 中，
 *  [displayText] 使用顿号拼接，去掉“只显示”，为空时显示 [type]。 */
internal data class ExitsSelectedTagItem(
    val type: String,
    val texts: List<String>,
) {
    fun displayText(): String {
        // For example, texts "A", " " and "只显示B" give "A、B". The blank entry is dropped before
        // joining, so no empty separator appears.
        val values = texts
            .filter { it.isNotBlank() }
            .joinToString("、")
            .replace("只显示", "")
        // If texts is only "只显示", the result is blank, so type is shown.
        return values.ifBlank { type }
    }
}
