/*
 * A tab bar entry with text and normal and selected icon paths, all empty by default.
 */
package cn.valrorio.book.pages.book.car.create.components

data class BillTabbarItem(
    val text: String = "",
    val iconPath: String = "",
    val selectedIconPath: String = ""
)
