/*
 * Each grid cell is either an indexed image or the single Add slot.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

sealed class ShareModifyImageGridItem {

    data class Image(val item: ShareModifyImageItem, val index: Int) : ShareModifyImageGridItem()

    data object Add : ShareModifyImageGridItem()

}
