package cn.valrorio.book.pages.book.common.search_selector

/**
 * 搜索式公共选择页路由态。
 *
 * 包含标题、回调事件、提示、当前值、字符串或对象数据源以及字段映射。
 */
data class SearchSelectorRouteState(
    val title: String = "",
    val callbackId: String = "",
    val tip: String = "",
    val keyConfig: SearchSelectorKeyConfig = SearchSelectorKeyConfig(),
    val currentValue: String = "",
    val stringItems: List<String> = emptyList(),
    val objectItems: List<SearchSelectorObjectItem> = emptyList(),
    val isObjectList: Boolean = false,
)
