package cn.valrorio.shop.services

/**
 * 品牌、车系、车型三级范围。
 */
data class ShopCarBrandScope(
    val pinpaiList: Set<String> = emptySet(),
    val chexiList: Set<String> = emptySet(),
    val chexingList: Set<String> = emptySet()
)
