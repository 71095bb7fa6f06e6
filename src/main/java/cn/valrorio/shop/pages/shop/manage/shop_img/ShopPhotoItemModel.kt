/*
 * Immutable shop photo entry that pairs each image's identity and sort order with its upload
 * progress state.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

internal data class ShopPhotoItemModel(
    val id: Long,
    val url: String,
    val tmp: String,
    val sortIndex: Int,
    val progress: Float,
    val per: String,
    val uploading: Boolean
)
