/*
 * Holds the customer list page's state: a paged source keyed by customer id, and Compose state for
 * the query, conditions, selected filters, keyword, book and list data. MyPageStateStore reuses
 * one instance per user and book, so these values outlast the page's composition.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource

/**
 * 我的页面状态
 * 作用：
 * - 统一管理：筛选器、列表与分页状态
 */
class MyPageState(
    initialDataList: List<CustomerListItem> = emptyList(),
) {
    /** 平滑分页数据源 */
    internal val smoothList = SmoothPagedListDataSource<CustomerListItem>(
        10,
        true,
        true,
        { it.id },
    )
    /** 初始化标记 */
    internal val initializedState = mutableStateOf(false)
    /** 是否需要重新加载 */
    internal val needsReloadState = mutableStateOf(true)
    /** 账本信息 */
    internal val bookState = mutableStateOf(MyBookInfo())
    /** 参数集合 */
    internal val paramState = mutableStateOf(defaultParam())
    /** 条件集合 */
    internal val conditionState = mutableStateOf(MyCondition())
    /** 数据集合 */
    internal val dataListState = mutableStateOf(initialDataList)
    /** 选中筛选项 */
    internal val selectedListState = mutableStateOf(emptyList<MySelectedFilterItem>())
    /** 是否显示回到顶部 */
    internal val isShowGoTopState = mutableStateOf(false)
    /** 搜索关键字 */
    internal val keywordState = mutableStateOf("")
    /**
     * Int snapshot states starting at zero; mutableIntStateOf stores them without boxing.
     */
    internal val alarmNumState = mutableIntStateOf(0)
    internal val ordersState = mutableIntStateOf(0)
    internal val errIndexState = mutableIntStateOf(0)
    internal val barVisibleState = mutableStateOf(true)
    /** 上次访问的账本 id */
    internal val lastBookIdState = mutableStateOf(0L)
    /**
     * Plain fields, not snapshot state, so writing them triggers no recomposition; as the store
     * reuses this object, they can carry the list's first visible item and offset to the next
     * visit.
     */
    internal var firstVisibleItemIndex: Int = 0
    internal var firstVisibleItemScrollOffset: Int = 0
}
