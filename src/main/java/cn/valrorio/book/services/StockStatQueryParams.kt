/*
 * Holds the filter and paging state for a stock statistics query: price range and type, several
 * person filters, string-coded option lists, a brand selection, date ranges and a vehicle
 * selection made of a select-all flag plus an ignore list of ids. Every property is a var with a
 * default, so a fresh instance starts on page 1 with no filters applied. copyData yields an
 * instance whose lists can be changed without touching the source.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

// 库存统计查询参数-专用
data class StockStatQueryParams(
    var pageIndex: Int = 1,

    // 售价类型
    var priceType: Int = 0,

    // 售价范围
    var startPrice: String = "",
    var endPrice: String = "",

    // 收车人
    var getcarPersons: List<PersonFilterRef> = listOf(),

    // 付款人
    var payPersons: List<PersonFilterRef> = listOf(),

    // 收款人
    var payeePersons: List<PersonFilterRef> = listOf(),

    // 付款人账户
    var payAccounts: List<String> = listOf(),

    // 车辆标签
    var carLabels: List<String> = listOf(),

    // 关联账本
    var links: List<LinkBookFilterRef> = listOf(),

    // 即将开票
    var kaipiaos: List<String> = listOf(),

    // 合车人
    var hechePersons: List<PersonFilterRef> = listOf(),

    // 即将出入库
    var churus: List<String> = listOf(),

    // 车辆状态
    var reports: List<String> = listOf(),

    // 利润状态
    var profits: List<String> = listOf(),

    // 账本模块
    var items: List<String> = listOf(),

    // 账本状态
    var filters: List<String> = listOf(),

    // 来源选择
    var customerSources: List<String> = listOf(),

    // 车在哪里 - 车位
    var carports: List<String> = listOf(),

    // 收车渠道
    var getcarChannels: List<String> = listOf(),

    // 销售类型
    var saletype: String = "",

    // 按揭状态
    var loan: List<String> = listOf(),

    // 品牌车系
    var brandInfo: BrandFilterInfo = BrandFilterInfo(),

    // 时间类型
    var dateType: String = "收车日期",

    // 进价-时间段-开始
    var startDate: String = "----/--/--",

    // 进价-时间段-结束
    var endDate: String = "",

    // 入库-时间段-开始
    var startInuseDate: String = "----/--",

    // 入库-时间段-结束
    var endInuseDate: String = "",

    // 选择车辆-全选
    var selectAll: Boolean = true,

    // 选择车辆-忽略
    var ignore: List<Long> = listOf(),
) {
    /**
     * The generated copy() alone is shallow and would leave both instances pointing at the same
     * lists and filter objects. Here each List is rebuilt with toList(), and each person, link and
     * brand entry gets its own copy() call. Scalar and String fields such as pageIndex, dates and
     * selectAll are immutable values, so sharing them is harmless.
     */
    fun copyData() : StockStatQueryParams {
        // Fields not named here, such as pageIndex, priceType, the price and date strings,
        // saletype and selectAll, pass through copy() unchanged.
        return this.copy(
            getcarPersons = getcarPersons.map { it.copy() },
            payPersons = payPersons.map { it.copy() },
            payeePersons = payeePersons.map { it.copy() },
            payAccounts = payAccounts.toList(),
            carLabels = carLabels.toList(),
            links = links.map { it.copy() },
            kaipiaos = kaipiaos.toList(),
            hechePersons = hechePersons.map { it.copy() },
            churus = churus.toList(),
            reports = reports.toList(),
            profits = profits.toList(),
            items = items.toList(),
            filters = filters.toList(),
            customerSources = customerSources.toList(),
            carports = carports.toList(),
            getcarChannels = getcarChannels.toList(),
            loan = loan.toList(),
            brandInfo = brandInfo.copy(),
            ignore = ignore.toList(),
        )
    }
}
