/*
 * Holds the image and content sizes, in dp, used to lay out the photo editor.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

data class ModifyEditphotoLayout(
    val imageWidthDp: Float = 0f,
    val imageHeightDp: Float = 0f,
    val contentHeightDp: Float = 0f,
) {
    /**
     * Content height plays no part here; a zero image width or height makes the layout invalid.
     */
    val valid: Boolean
        get() = imageWidthDp > 0f && imageHeightDp > 0f
}
