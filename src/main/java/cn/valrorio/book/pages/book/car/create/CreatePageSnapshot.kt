package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem

/**
 * 新版记账页快照：保存滚动位置、顶部菜单数据等需要跨子页面保留的 UI 状态。
 */
internal data class CreatePageSnapshot(
    val currentTabIndex: Int = 1,
    val topMenus: Boolean = true,
    val routeBillId: Long = 0L,
    val targetUserId: Long = 0L,
    val isModifyBill: Boolean = false,
    val carSystemTagCarSystem: String = "",
    val carSystemTagTip: String = "",
    val carSystemTagClosed: Boolean = false,
    val topMenuData: List<List<BillMenuItem>> = emptyList(),
    val topMenuScrollOffset: Int = 0,
    val basicScrollIndex: Int = 0,
    val basicScrollOffset: Int = 0,
    val basicShowMore: Boolean = false,
    val costScrollIndex: Int = 0,
    val costScrollOffset: Int = 0,
    val saleScrollIndex: Int = 0,
    val saleScrollOffset: Int = 0
)
