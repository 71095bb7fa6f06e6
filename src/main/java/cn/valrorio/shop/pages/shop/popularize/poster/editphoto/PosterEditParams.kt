/*
 * Immutable parameters for editing a poster photo: image address, x/y offset, last operated point,
 * mirror flag and store id, all defaulted so an empty instance can be built.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

/**
 * @Title: PosterEditParams.kt
 */
internal data class PosterEditParams(
    val img: String = "", // 图片地址
    val x: Float = 0f, // x值
    val y: Float = 0f, // y值
    val old: PosterEditPoint = PosterEditPoint(), // 最后操作位置
    val mirror: Boolean = false, // 图片镜像
    val storeId: Long = 0L
) {
    /**
     * Recomputed on each read; true only when img contains a non-whitespace character, so a
     * default-constructed instance is invalid.
     */
    val valid: Boolean
        get() = img.isNotBlank()
}
