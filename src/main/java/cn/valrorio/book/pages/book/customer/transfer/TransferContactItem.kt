package cn.valrorio.book.pages.book.customer.transfer

/**
 * 可转入对象条目。
 */
data class TransferContactItem(
    /** 目标接收人 ID。 */
    val userId: Long = 0L,
    /** 接收人显示名。 */
    val name: String = "",
    /** 接收人头像 URL。 */
    val portrait: String = "",
    /** 联系方式文案。 */
    val phone: String = "",
    /** 备注文案。 */
    val remarks: String = "",
    /** 是否为总览特殊项。 */
    val overview: Boolean = false
)
