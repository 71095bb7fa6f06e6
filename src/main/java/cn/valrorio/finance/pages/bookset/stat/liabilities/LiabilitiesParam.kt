package cn.valrorio.finance.pages.bookset.stat.liabilities

// 负债表查询参数
internal data class LiabilitiesParam(
    val date: String = ""
)
