package cn.valrorio.discover.pages.discover.wholesale.details

// 批发详情的举报/投诉入口项。
data class WholesaleReportEntry(val icon: Int, val title: String, val onClick: () -> Unit)
