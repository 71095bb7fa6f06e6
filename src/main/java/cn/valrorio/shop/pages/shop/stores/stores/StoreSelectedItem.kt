package cn.valrorio.shop.pages.shop.stores.stores

/**
 * 已选筛选项
 */
internal data class StoreSelectedItem(
    val type: String,
    val value: List<String>
)
