package cn.valrorio.book.pages.book.statistics.profits.bills

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger

private val logger = Logger("ProfitsBillsSoldFilter")

private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)
/**
 * 检查当前用户在账本中的角色是否可修改全部利润
 * 管理员/合伙人才可修改
 */
private suspend fun canModifyAllProfit(bookId: Long): Boolean {
    // A non-positive bookId falls back to the current book. If that is also non-positive, the
    // result is false and no lookup is made.
    val id = if (bookId > 0) bookId else bookManagerService.getCurrentBookId()
    if (id <= 0) return false
    // Any lookup failure counts as "cannot modify", so the caller never sees an exception. A
    // missing book gives an empty role, which is also false.
    return try {
        val book = bookService.getBookById(id)
        val role = (book?.bookRole ?: "").trim()
        role == "管理员" || role == "合伙人"
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] canModifyAllProfit error", e.message)
        false
    }
}

/**
 * currentPage starts at 1. Every field is sent, including empty lists and blank strings.
 */
private fun SoldFilterParams.toRequestBody(
    userId: Long,
    bookId: Long,
    pageIndex: Int = 1,
    pageSize: Int = 20
): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "brandInfo" to brandInfo.toMapValue(),
        "location" to location,
        "carports" to carports,
        "getcarChannels" to getcarChannels,
        "customerSources" to customerSources,
        "getcarPersons" to getcarPersons.map { it.toMapValue() },
        "salePersons" to salePersons.map { it.toMapValue() },
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate,
        "startInuseDate" to startInuseDate,
        "endInuseDate" to endInuseDate,
        "positive" to positive,
        "filters" to filters,
        "carLabels" to carLabels,
        "links" to links.map { it.toMapValue() },
        "kaipiaos" to kaipiaos,
        "hechePersons" to hechePersons.map { it.toMapValue() },
        "churus" to churus,
        "reports" to reports,
        "items" to items,
        "payAccounts" to payAccounts,
        "saletype" to saletype,
        "loan" to loan,
        "search" to search,
        "profit" to profit,
        "currentPage" to pageIndex,
        "pageSize" to pageSize
    )
}

/**
 * 构建已选列表
 */
private fun buildSelectedList(params: SoldFilterParams): List<SoldSelectedItem> {
    val list = mutableListOf<SoldSelectedItem>()
    // The default sort is the first entry of positiveList in defaultSoldFilterCondition. It is
    // hidden here so an untouched filter shows no chip, and both strings must stay in sync.
    if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") list.add(SoldSelectedItem("排序方式", params.positive))
    if (params.getcarPersons.isNotEmpty()) list.add(SoldSelectedItem("收车人", params.getcarPersons))
    if (params.salePersons.isNotEmpty()) list.add(SoldSelectedItem("销售人", params.salePersons))
    // "全部" means no brand filter, so it is not listed as a selection.
    if (params.brand.isNotBlank() && params.brand != "全部") list.add(SoldSelectedItem("车辆品牌", params.brand))
    if (params.getcarChannels.isNotEmpty()) list.add(SoldSelectedItem("收车渠道", params.getcarChannels))
    if (params.customerSources.isNotEmpty()) list.add(SoldSelectedItem("客户来源", params.customerSources))
    if (params.carLabels.isNotEmpty()) list.add(SoldSelectedItem("车辆标签", params.carLabels))
    if (params.carports.isNotEmpty()) list.add(SoldSelectedItem("车库位置", params.carports))
    if (params.payAccounts.isNotEmpty()) list.add(SoldSelectedItem("收支账户", params.payAccounts))
    if (params.saletype.isNotBlank()) list.add(SoldSelectedItem("销售方式", params.saletype))
    if (params.churus.isNotEmpty()) list.add(SoldSelectedItem("出入库状态", params.churus))
    if (params.items.isNotEmpty()) list.add(SoldSelectedItem("收支项目", params.items))
    if (params.reports.isNotEmpty()) list.add(SoldSelectedItem("检测报告", params.reports))
    if (params.links.isNotEmpty()) list.add(SoldSelectedItem("总览关联账本", params.links))
    if (params.kaipiaos.isNotEmpty()) list.add(SoldSelectedItem("开票过户", params.kaipiaos))
    if (params.filters.isNotEmpty()) list.add(SoldSelectedItem("筛选", params.filters))
    if (params.hechePersons.isNotEmpty()) list.add(SoldSelectedItem("合车人", params.hechePersons))
    if (params.profit.isNotBlank() && params.profit != "全部") list.add(SoldSelectedItem("利润分配", params.profit))
    return list
}

private fun getSelectedText(item: SoldSelectedItem, currentLoan: List<String>): String {
    val raw = item.value
    val textList = when {
        item.type == "收车人" || item.type == "销售人" || item.type == "合车人" ->
            raw.toPersonFilterRefList().map { it.name }
        item.type == "总览关联账本" ->
            raw.toLinkBookFilterRefList().map { it.name }
        item.type == "收支项目" ->
            raw.asStringList().map { if (it.length > 2) it.substring(2) else it }
        // The "只显示" prefix is stripped so the preview shows only the option itself.
        raw is List<*> -> raw.map { it?.toString().orEmpty().replace("只显示", "").trim() }
        else -> listOf(raw?.toString().orEmpty().replace("只显示", "").trim())
    }
    val baseText = buildSelectedPreviewText(textList)
    // Loan sub-options are appended only when the sale type text is exactly "贷款".
    if (item.type == "销售方式" && baseText == "贷款" && currentLoan.isNotEmpty()) {
        return "$baseText ${buildSelectedPreviewText(currentLoan)}"
    }
    return baseText
}

/**
 * Blank values are dropped before counting. For example, ["A", " ", "B", "C"] gives "A、B 等3项", and
 * two or fewer values are joined with no count.
 */
private fun buildSelectedPreviewText(values: List<String>): String {
    val valid = values.map { it.trim() }.filter { it.isNotBlank() }
    val preview = valid.take(2).joinToString("、")
    return if (valid.size > 2) "$preview 等${valid.size}项" else preview
}

/**
 * 将日期类型规范为筛选页下拉选项之一，未匹配时默认为销售日期。
 */
private fun resolveDateType(sourceDateType: String): String {
    val normalized = sourceDateType.trim()
    // This is an exact match after trimming. Any other text, including empty, resolves to "销售日期".
    return soldDateTypeOptions.firstOrNull { it == normalized } ?: "销售日期"
}

/**
 * 根据日期类型返回对应的起始日期。
 */
private fun getDisplayStartDate(params: SoldFilterParams): String {
    // Only "上牌日期" reads the in-use dates. "收车日期" shares startDate with "销售日期".
    return if (resolveDateType(params.dateType) == "上牌日期") params.startInuseDate else params.startDate
}

/**
 * 根据日期类型返回对应的结束日期。
 */
private fun getDisplayEndDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") params.endInuseDate else params.endDate
}

/**
 * 规范日期分隔符，空值或占位文本时返回备用日期。
 */
private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    // Slashes become dashes, so the picker receives one separator style.
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    // A run of four dashes is treated as a placeholder, not a date.
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

/**
 * 判断日期类型是否按年月选择（上牌日期）。
 */
private fun isYearMonthDateType(dateType: String): Boolean {
    // This is an exact comparison with no trimming, unlike resolveDateType.
    return dateType == "上牌日期"
}

/**
 * 将日期字符串截取前7位作为年月文本。
 */
private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // The first seven characters of a "YYYY-MM-DD" text give "YYYY-MM". Shorter input is returned
    // unchanged.
    return if (normalized.length >= 7) normalized.substring(0, 7) else normalized
}

private fun defaultSoldFilterCondition(): SoldCondition {
    return SoldCondition(
        positiveList = listOf(
            "销售日期从近到远",
            "销售日期从远到近",
            "收车日期从近到远",
            "收车日期从远到近",
            "利润从高到低",
            "利润从低到高"
        ),
        settleList = listOf(
            "未结清",
            "已结清"
        )
    )
}

private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef {
    return PersonFilterRef(
        name = this["name"].asString(),
        userId = this["userId"].asLong()
    )
}

private fun Map<String, Any?>.toSoldHechePersonRef(): SoldHechePersonRef {
    return SoldHechePersonRef(
        name = this["name"].asString(),
        userId = this["userId"].asLong(),
        portrait = this["portrait"].asString()
    )
}

private fun Map<String, Any?>.toSoldDelFilters(): SoldDelFilters {
    return SoldDelFilters(
        carport = listStringValue("carport"),
        getcarChannel = listStringValue("getcarChannel"),
        customerSource = listStringValue("customerSource"),
        carLabel = listStringValue("carLabel"),
        payAccounts = listStringValue("payAccounts")
    )
}
