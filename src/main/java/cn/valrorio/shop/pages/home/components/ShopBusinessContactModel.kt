package cn.valrorio.shop.pages.home.components

/**
 * 商务业务经理联系信息数据模型
 *
 * @property userId 商务userId
 * @property nickname 商务昵称
 * @property portrait 商务用户头像
 * @property phone 商务电话
 * @property wx 商务微信
 * @property customers 客户数
 * @property isBusinessOff 商务休假状态
 * @property isBusinessShow 商务是否展示
 */
data class ShopBusinessContactModel(
    val userId: Long = 0,
    val nickname: String = "",
    val portrait: String = "",
    val phone: String = "",
    val wx: String = "",
    val customers: Int = 0,
    val isBusinessOff: Boolean = false,
    val isBusinessShow: Boolean = true,
)
