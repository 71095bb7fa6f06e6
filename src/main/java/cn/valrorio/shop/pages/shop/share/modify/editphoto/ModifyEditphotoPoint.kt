/*
 * Holds a float x and y point, defaulting to the origin.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

data class ModifyEditphotoPoint(
    val x: Float = 0f,
    val y: Float = 0f,
)
