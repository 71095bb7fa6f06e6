package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

/**
 * AllFilterPanel 对外展示的参数
 */
data class AllFilterPanelParamView(
	val startDate:String="----/--/--",
	val endDate:String="----/--/--",
	val selectAll:Boolean=false,
	val startPrice:String="",
	val endPrice:String="",
)
