package cn.valrorio.finance.pages.bookset.stat.liabilities

// 日期选择结果数据结构
internal data class LiabilitiesPickedDate(
    val yearText: String,
    val monthNum: Int
)
