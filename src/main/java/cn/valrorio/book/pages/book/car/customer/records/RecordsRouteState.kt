package cn.valrorio.book.pages.book.car.customer.records

/**
 * 往来记录页面路由状态
 */
internal data class RecordsRouteState(
    val billId: Long = 0L,
    val customerId: Long = 0L,
    val index: Int = -1,
    val type: String = "新增",
    val book: RecordsBookInfo = RecordsBookInfo(),
    val target: RecordsTargetInfo? = null,
    val closed: Boolean = false,
    val overviewBookAuth: Boolean? = null,
    val canModifyInfo: Boolean = true,
    val callbackId: String = "",
    val carCustomerRecords: Boolean = true,
    val follow: RecordsFollowData = RecordsFollowData()
)
