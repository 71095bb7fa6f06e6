package cn.valrorio.finance.pages.bookset.stat.assistcheck

/**
 * 页面状态快照
 *
 * 由 AcsubjectPageStateCache 保存在内存中，按 bsId 取回。
 */
data class AcsubjectPageSnapshot(
    val bsId: Long,
    val activeTabIndex: Int,
    val tabs: List<AcsubjectTabItem>,
    val dates: List<String>,
    val routeParam: AcsubjectParam
)
