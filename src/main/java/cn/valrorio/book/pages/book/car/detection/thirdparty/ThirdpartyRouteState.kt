package cn.valrorio.book.pages.book.car.detection.thirdparty

/** 第三方页面的 Route 状态。 */
internal data class ThirdpartyRouteState(
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val book: ThirdpartyRouteBookRef = ThirdpartyRouteBookRef(),
    val report: ThirdpartyReport = ThirdpartyReport(),
    val pdf: ThirdpartyPdf = ThirdpartyPdf(),
    val isBind: Boolean = false,
    val modifyAuthority: Boolean = true,
    val closed: Boolean = false,
    val hasTarget: Boolean = false,
    val target: ThirdpartyRouteTargetRef = ThirdpartyRouteTargetRef(),
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val errorMessage: String = "",
) {
    /** 没有错误信息时状态有效。 */
    val valid: Boolean get() = errorMessage.isBlank()
}
