package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户身份标识，包含昵称、性别、级别及图片列表。
 *
 * @param nickname 客户昵称
 * @param sex 性别
 * @param level 客户级别
 * @param imgList 图片列表
 */
data class CustomerIdentity(
    val nickname: String,
    val sex: String,
    val level: Int,
    val imgList: List<String>
)
