/*
 * Holds one book entry for the manage screen: its id, name, role fields, a selected flag and type.
 * Every field has a default.
 */
package cn.valrorio.shop.pages.shop.manage.books

internal data class ShopManageBookItem(
    val bookId: Long = 0L,
    val name: String = "",
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val roleName: String = "",
    val selected: Boolean = false,
    val type: String = "",
)
