/*
 * Holds an image's integer width and height, defaulting to 1080 by 1920.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

data class ModifyImageInfo(
    val width: Int = 1080,
    val height: Int = 1920,
)
