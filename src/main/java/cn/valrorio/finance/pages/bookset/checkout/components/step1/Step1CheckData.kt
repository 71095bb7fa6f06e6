package cn.valrorio.finance.pages.bookset.checkout.components.step1

/**
 * 第1步：检查结果
 */
internal data class Step1CheckData(
    val items: List<Step1CheckItemData> = emptyList(),
    val lossgain: Step1CheckLossGainData = Step1CheckLossGainData(),
    val appr: Boolean = false,
    val num: Boolean = false,
    val balance: Boolean = true
) {
    /**
     * 转换为路由参数Map
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "items" to items.map { it.toRouteMap() },
        "lossgain" to lossgain.toRouteMap(),
        "appr" to appr,
        "num" to num,
        "balance" to balance
    )
}
