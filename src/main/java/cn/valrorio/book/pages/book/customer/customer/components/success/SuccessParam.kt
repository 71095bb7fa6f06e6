package cn.valrorio.book.pages.book.customer.customer.components.success

/**
 * 成交筛选参数数据类
 */
data class SuccessParam(
    val pageIndex: Int = 1,
    val followPerson: String = "全部",
    val followPersonInfo: SuccessPersonInfo = SuccessPersonInfo(0L, "", ""),
    val positive: String = "销售日期从近到远",
    val brand: String = "全部",
    val brandInfo: SuccessBrandInfo = SuccessBrandInfo(),
    val getcarPersons: List<SuccessPersonInfo> = emptyList(),
    val salePersons: List<SuccessPersonInfo> = emptyList(),
    val dateType: String = "销售日期",
    val startDate: String = "",
    val endDate: String = "",
    val level: List<Int> = emptyList(),
    val levels: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<SuccessLinkInfo> = emptyList(),
    val search: String = ""
)
