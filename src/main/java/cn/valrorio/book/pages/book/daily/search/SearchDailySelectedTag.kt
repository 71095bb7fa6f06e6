package cn.valrorio.book.pages.book.daily.search

/**
 * 描述： 搜索页已选筛选标签。
 */
data class SearchDailySelectedTag(
	val type: String = "",
	val texts: List<String> = emptyList()
)
