/*
 * Holds one image URL plus a selection flag and two positions, which default to unselected and
 * zero.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

data class ShareModifyImageItem(val url: String,
                                val selected: Boolean = false,
                                val index: Int = 0,
                                val sortIndex: Int = 0)
