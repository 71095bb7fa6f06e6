/*
 * Immutable value describing one bill template; equality compares all five fields.
 */
package cn.valrorio.book.pages.book.car.default_billtype

internal data class BillTemplateItem(
    val name: String,
    val carType: String,
    val billType: String,
    val iconRes: Int,
    val key: String,
)
