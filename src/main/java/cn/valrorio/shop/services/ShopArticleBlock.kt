package cn.valrorio.shop.services

/**
 * 图文正文中的一个组件，type 为 "image" 时 value 是图片地址。
 */
data class ShopArticleBlock(
    val type: String = "text",
    val value: String = "",
    val width: Int = 0,
    val height: Int = 0
) {
    /**
     * Only the exact lowercase "image" counts; any other type is treated as text.
     */
    val isImage: Boolean
        get() = type == "image"
}
