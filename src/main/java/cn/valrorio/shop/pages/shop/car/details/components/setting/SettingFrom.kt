package cn.valrorio.shop.pages.shop.car.details.components.setting

// 来源
data class SettingFrom(
    val type: String = "",
    val storeId: Long = 0L, // 商城ID
    val userId: Long = 0L,  // 用户ID
    val fromShopUserId: Long = 0L, // 上级ID
    val storePortrait: String = "", // 商城头像
    val storeName: String = "", // 商城昵称
    val nickname: String = "", // 用户昵称
    val wx: String = "", // 微信号码
    val phone: String = "", // 电话号码
    val showTip: Boolean = false, // 是否展示分享提示
    val bookName: String = "", // 分享的车系名称
    val portraitUrl: String = "", // 缩略图链接
    val floorPrice: String = "",
    val salePrice: String = "", // 价格
    val sbId: Long = 0L,
    val agencyRemarks: String = "",
    val storeLocation: SettingStoreLocation = SettingStoreLocation()
)
