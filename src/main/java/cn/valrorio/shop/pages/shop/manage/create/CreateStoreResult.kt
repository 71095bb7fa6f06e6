package cn.valrorio.shop.pages.shop.manage.create

/**
 * 创建门店结果
 */
data class CreateStoreResult(
    val code: Int = 0,
    val message: String = "",
    val data: Any? = null
)
