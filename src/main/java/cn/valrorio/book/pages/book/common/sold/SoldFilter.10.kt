package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import org.json.JSONObject

private data class BrandFlatItem(
    val label: String,
    val brand: BrandFilterInfo
)

val soldRevenueItems = listOf(
    "首次购车款",
    "二次购车款",
    "三次购车款",
    "四次购车款",
    "五次购车款",
    "邮寄补车款",
    "购车账户_购车人_收款",
    "购车账户_客户_付款",
    "收诚意金",
    "其"
)

val soldExpenseItems = listOf(
    "买车成本",
    "金融返点",
    "金融提成",
    "旧车置换成本",
    "过桥费",
    "垫付购车款",
    "金融费用",
    "付车易",
    "办证手续费",
    "补充采购",
    "购车补贴",
    "提档费",
    "其"
)

val soldBuyItems = listOf(
    "车款",
    "购置税",
    "保险费",
    "车船税",
    "新车置换",
    "家庭合车",
    "购买挂靠",
    "垫付购车款",
    "一次安装 单杠",
    "购车金补进销差价",
    "购车进销差价",
    "酷雪黑膜",
    "手续费",
    "就是这款升级工艺包",
    "渠道成本",
    "其"
)

val soldExpressItems = listOf(
    "补缴车款",
    "补缴购置税",
    "补缴保险费",
    "补缴车船税",
    "发回代收",
    "快递邮回",
    "快递领出",
    "办证手续费",
    "退佣金",
    "垫付购车款",
    "其"
)

val soldCustomerServiceItems = listOf(
    "贴险费",
    "贴保养",
    "贴代办",
    "贴金融",
    "贴所有",
    "酒店安排",
    "享实物客服津贴",
    "推荐有奖",
    "其"
)

val soldCarMaintenaceItems = listOf(
    "车辆维保",
    "保费",
    "家庭合车",
    "汽车托运",
    "汽车投保",
    "进销差价",
    "押金",
    "服务费",
    "车船税",
    "购置税",
    "更换险费",
    "报税",
    "新车置换",
    "订金",
    "安装",
    "救助",
    "购车补贴",
    "验车费",
    "加装险费",
    "展车金",
    "代办年检",
    "车险过户",
    "进销差升级",
    "车款",
    "货车年审",
    "临牌费用",
    "购车挂靠",
    "飞广百",
    "挂靠费",
    "汇款费",
    "其"
)

val soldExpenseItems2 = listOf(
    "借给他车款",
    "贴险费",
    "贴保养",
    "贴代办",
    "贴金融",
    "贴所有",
    "还房贷",
    "全权委托代办成本",
    "水电费",
    "油费",
    "人工成本",
    "广告费",
    "公账转公账",
    "手续费",
    "回收二手车车款",
    "还借他人资金",
    "分享车主积分"
)

val soldBusinessItems = listOf(
    "借他人资金",
    "借他人车款",
    "借贷款资金",
    "二手车返利",
    "过桥费返款",
    "推荐有奖款项",
    "叉车钢网款项",
    "托车付款款项"
)

private val soldSummaryItems = listOf(
    "车辆成本" to 85800.00,
    "收入" to 0.00,
    "其它成本" to 17539192.53,
    "其它回款" to 1464494.50
)

private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)

private fun SoldFilterParams.toRequestBody(
    userId: Long,
    bookId: Long,
    pageIndex: Int,
    pageSize: Int
): Map<String, Any?> {
    // Person, link and brand values are sent as plain maps, and the page index is sent under the
    // key "currentPage".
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

private fun buildSelectedList(
    params: SoldFilterParams
): List<SoldSelectedItem> {
    // Chips appear in the order of these checks, not in the order the filters were chosen.
    return buildList {
        // The first entry of defaultSoldFilterCondition's orders is treated as the default sort,
        // so a chip appears only when another order is chosen.
        if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") {
            add(SoldSelectedItem(type = "排序方式", value = params.positive))
        }
        if (params.getcarPersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "收车人", value = params.getcarPersons))
        }
        if (params.salePersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "销售人", value = params.salePersons))
        }
        // "全部" means no brand restriction and gets no chip; profit below follows the same rule.
        if (params.brand.isNotBlank() && params.brand != "全部") {
            add(SoldSelectedItem(type = "车辆品牌", value = params.brand))
        }
        if (params.getcarChannels.isNotEmpty()) {
            add(SoldSelectedItem(type = "收车渠道", value = params.getcarChannels))
        }
        if (params.customerSources.isNotEmpty()) {
            add(SoldSelectedItem(type = "客户来源", value = params.customerSources))
        }
        if (params.carLabels.isNotEmpty()) {
            add(SoldSelectedItem(type = "车辆标签", value = params.carLabels))
        }
        if (params.carports.isNotEmpty()) {
            add(SoldSelectedItem(type = "车库位置", value = params.carports))
        }
        if (params.payAccounts.isNotEmpty()) {
            add(SoldSelectedItem(type = "收支账户", value = params.payAccounts))
        }
        if (params.saletype.isNotBlank()) {
            add(SoldSelectedItem(type = "销售方式", value = params.saletype))
        }
        if (params.churus.isNotEmpty()) {
            add(SoldSelectedItem(type = "出入库状态", value = params.churus))
        }
        if (params.items.isNotEmpty()) {
            add(SoldSelectedItem(type = "收支项目", value = params.items))
        }
        if (params.reports.isNotEmpty()) {
            add(SoldSelectedItem(type = "检测报告", value = params.reports))
        }
        if (params.links.isNotEmpty()) {
            add(SoldSelectedItem(type = "总览关联账本", value = params.links))
        }
        if (params.kaipiaos.isNotEmpty()) {
            add(SoldSelectedItem(type = "开票过户", value = params.kaipiaos))
        }
        if (params.filters.isNotEmpty()) {
            add(SoldSelectedItem(type = "筛选", value = params.filters))
        }
        if (params.hechePersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "合车人", value = params.hechePersons))
        }
        if (params.profit.isNotBlank() && params.profit != "全部") {
            add(SoldSelectedItem(type = "利润分配", value = params.profit))
        }
    }
}

private fun getSelectedText(
    item: SoldSelectedItem,
    currentLoan: List<String>
): String {
    val text = when (item.type) {
        "收车人", "销售人", "合车人" -> {
            // Person chips show names only, joined with "、"; user ids are dropped from the
            // display.
            item.value.toPersonFilterRefList().joinToString("、") { it.name }
        }
        "总览关联账本" -> {
            item.value.toLinkBookFilterRefList().joinToString("、") { it.name }
        }
        "收支项目" -> {
            // Item names carry a two-character prefix that is not shown
            item.value.asStringList().joinToString("、") { if (it.length > 2) it.substring(2) else it }
        }
        else -> when (val value = item.value) {
            is List<*> -> value.joinToString("、") { it?.toString().orEmpty().replace("只显示", "") }
            else -> value?.toString().orEmpty().replace("只显示", "")
        }
    }
    // The loan detail is appended only when the sale type shown is exactly "贷款" and at least one
    // loan value is set; otherwise the joined text is returned unchanged.
    return if (item.type == "销售方式" && text == "贷款" && currentLoan.isNotEmpty()) {
        "$text ${currentLoan.joinToString("、")}"
    } else {
        text
    }
}

private fun resolveDateType(sourceDateType: String): String {
    val trimmed = sourceDateType.trim()
    // Blank or unrecognised date types fall back to "销售日期", so callers always get one of the three
    // options.
    return soldDateTypeOptions.firstOrNull { it == trimmed } ?: "销售日期"
}

private fun getDisplayStartDate(params: SoldFilterParams): String {
    // "上牌日期" reads the separate in-use date fields; every other type shares startDate and endDate.
    return if (resolveDateType(params.dateType) == "上牌日期") {
        params.startInuseDate
    } else {
        params.startDate
    }
}

private fun getDisplayEndDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") {
        params.endInuseDate
    } else {
        params.endDate
    }
}

private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    // Slashes become dashes, so both separators reach the picker in the same form.
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    // Any text containing "----" is treated like empty input and replaced by the fallback.
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

private fun isYearMonthDateType(dateType: String): Boolean = dateType == "上牌日期"

private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // Text shorter than seven characters is returned as is; otherwise a yyyy-MM-dd text keeps its
    // first seven characters, yyyy-MM.
    if (normalized.length < 7) return normalized
    return normalized.substring(0, 7)
}

private fun getComparableDateText(dateText: String, dateType: String): String {
    val normalized = dateText.trim().replace("/", "-")
    return if (isYearMonthDateType(dateType)) {
        "${toYearMonthText(normalized)}-01"
    } else {
        normalized
    }
}

/**
 * For "上牌日期" the base text is padded to a first-of-month date before getMonthSEDate and the result
 * is cut back to year-month form; other types pass the raw text straight in.
 */
private fun buildRangeStartDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType)).start
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).start
    }
}

/**
 * Mirrors buildRangeStartDateByType but takes the end of the range, so both bounds use the same
 * date format for a given type.
 */
private fun buildRangeEndDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType)).end
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }
}

/**
 * The first order here must match the default that buildSelectedList hides.
 */
private fun defaultSoldFilterCondition(): SoldCondition {
    return SoldCondition(
        orders = listOf(
            "销售日期从近到远",
            "销售日期从远到近",
            "收车日期从近到远",
            "收车日期从远到近",
            "利润从高到低",
            "利润从低到高"
        ),
        clearStatusCond = listOf("未结清", "已结清")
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
        name = asString(this["name"]),
        userId = asLong(this["userId"])
    )
}

private fun Map<String, Any?>.toSoldHechePersonRef(): SoldHechePersonRef {
    return SoldHechePersonRef(
        name = asString(this["name"]),
        userId = asLong(this["userId"]),
        portrait = asString(this["portrait"])
    )
}

/**
 * Each field is read as a string list under its own key, so the map's keys must match these names
 * exactly.
 */
private fun Map<String, Any?>.toSoldDelFilters(): SoldDelFilters {
    return SoldDelFilters(
        carport = listStringValue("carport"),
        getcarChannel = listStringValue("getcarChannel"),
        customerSource = listStringValue("customerSource"),
        carLabel = listStringValue("carLabel"),
        payAccounts = listStringValue("payAccounts")
    )
}

// Accepts a map, a JSONObject or a JSON object string; anything else yields null
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    // The map cast does not check that the keys are strings, and a string that fails to parse as
    // JSON yields null instead of throwing.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

private fun Map<String, Any?>.listStringValue(key: String): List<String> {
    return this[key].asStringList()
}
