package cn.valrorio.shop.services

/**
 * 文章修改操作的结果及提示信息。
 */
data class ShopArticleMutationResult(
    val success: Boolean,
    val message: String = ""
)
