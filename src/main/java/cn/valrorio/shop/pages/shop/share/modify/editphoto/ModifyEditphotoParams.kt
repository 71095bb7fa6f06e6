/*
 * Carries the image, a position, an earlier point and a mirror flag; valid needs a non-blank image
 * string.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

data class ModifyEditphotoParams(
    val img: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val old: ModifyEditphotoPoint = ModifyEditphotoPoint(),
    val mirror: Boolean = false,
) {
    val valid: Boolean
        get() = img.isNotBlank()
}
