/*
 * One picker entry: an id, a name, subtext and an untyped key-value map.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

internal data class PickerItem(
    val id: Long = 0L,
    val name: String = "",
    val subText: String = "",
    val raw: Map<String, Any?> = emptyMap()
)
