/*
 * Turns raw server replies, held as maps of string keys, into the list result, condition,
 * statistics and delete-filter types, and turns filter objects back into maps or JSON text for
 * requests. A page reply flows through toStockBillListResult or toSoldBillListResult, which read
 * "pageInfo", map each entry of "bills" to a Bill and parse "condition". The condition parsers all
 * go through toAllCondition, which uses the private persons, texts and flag readers; these accept
 * a null map. The copyParams and copyCondition functions rebuild list fields before the result is
 * edited, and no state is kept between calls. The file name given here is the class Java callers
 * use to reach these functions.
 */
@file:JvmName("BillListServicesKt")

package cn.valrorio.book.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.common.models.StockStatisticsTotalData
import cn.valrorio.common.services.toBill
import org.json.JSONObject
import java.util.Calendar

// Converters and copies shared by the bill list services (stock, sold, assess, all, complex,
// history and the statistics lists): the server's list pages carry "bills", "pageInfo" and
// "condition", and the filters send people, links and brand as plain maps.

internal fun toBill(map: Map<*, *>): Bill = (map as Map<String, Any?>).toBill()

/** "yyyy-MM-dd" of the calendar's day. */
internal fun Calendar.toDateText(): String =
    "%04d-%02d-%02d".format(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))

/**
 * Without this name, the extension above and this function would both compile to a static
 * toDateText(Calendar) and clash on the JVM. Calendar.MONTH counts from 0, so a MONTH of 0 prints
 * as "01", and a day of 7 prints as "07".
 */
@JvmName("toDateTextOf")
internal fun toDateText(calendar: Calendar): String = calendar.toDateText()

/** "yyyy-MM" of the calendar's month. */
internal fun Calendar.toYearMonthText(): String = "%04d-%02d".format(get(Calendar.YEAR), get(Calendar.MONTH) + 1)

/**
 * The same clash as toDateText: the extension and this function share one JVM signature, so this
 * one is renamed for Java callers.
 */
@JvmName("toYearMonthTextOf")
internal fun toYearMonthText(calendar: Calendar): String = calendar.toYearMonthText()

/** First day of the current month, "yyyy-MM-dd". */
internal fun monthStartDate(): String = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.toDateText()

/** Last day of the current month, "yyyy-MM-dd". */
internal fun monthEndDate(): String =
    Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }.toDateText()

/**
 * Only name and userId go into the map, so portrait, noMember, remarks and overview, which
 * toPersonFilterRef reads, are left out of what is sent.
 */
internal fun PersonFilterRef.toMap(): Map<String, Any?> = mapOf("name" to name, "userId" to userId)

/**
 * Keys are bookId and name, and these two fields are all the map holds.
 */
internal fun LinkBookFilterRef.toMap(): Map<String, Any?> = mapOf("bookId" to bookId, "name" to name)

/**
 * Renamed because PersonFilterRef.toMapValue() further down compiles to the same static
 * toMapValue(PersonFilterRef).
 */
@JvmName("toMapValueOfPerson")
internal fun toMapValue(person: PersonFilterRef): Map<String, Any?> = person.toMap()

/**
 * Renamed for the same reason, against LinkBookFilterRef.toMapValue().
 */
@JvmName("toMapValueOfLink")
internal fun toMapValue(link: LinkBookFilterRef): Map<String, Any?> = link.toMap()

/**
 * The map the brand JSON text is built from, with brand and series names next to their ids; the
 * extension brandToMapValue forwards here.
 */
internal fun toMapValue(brand: BrandFilterInfo): Map<String, Any?> = mapOf(
    "brand" to brand.brand,
    "carBrandId" to brand.carBrandId,
    "series" to brand.series,
    "carSeriesId" to brand.carSeriesId,
)

/** The brand filter as JSON text, the form the stock and sold lists send it in. */
internal fun BrandFilterInfo.toJSONObjectString(): String = JSONObject(toMapValue(this)).toString()

/**
 * Renamed so the JVM keeps it apart from the extension above, which takes the same single
 * BrandFilterInfo argument.
 */
@JvmName("toJSONObjectStringOf")
internal fun toJSONObjectString(brand: BrandFilterInfo): String = brand.toJSONObjectString()

/**
 * Yields a BrandFilterInfo built with all of its default values, used where no brand is chosen.
 */
internal fun createEmptyBrandInfo(): BrandFilterInfo = BrandFilterInfo()

/**
 * Reads all six person fields, a wider set than toMap writes back (only name and userId).
 */
internal fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef = PersonFilterRef(
    name = this["name"].asString(),
    userId = this["userId"].asLong(),
    portrait = this["portrait"].asString(),
    noMember = this["noMember"].asBoolean(),
    remarks = this["remarks"].asString(),
    overview = this["overview"].asBoolean(),
)

/**
 * The unchecked cast assumes every key is a String; after erasure this and the extension share one
 * JVM signature, hence the rename.
 */
@JvmName("toPersonFilterRefOf")
internal fun toPersonFilterRef(map: Map<*, *>): PersonFilterRef = (map as Map<String, Any?>).toPersonFilterRef()

/** A list of texts under [key]; items that are not text are written as text, blanks dropped. */
internal fun Map<String, Any?>.listStringValue(key: String): List<String> = when (val value = this[key]) {
    is Collection<*> -> value.mapNotNull { item -> item?.toString()?.takeIf { it.isNotBlank() } }
    else -> value.asStringList()
}

/**
 * Renamed because the extension listStringValue compiles to the same static (Map, String)
 * signature.
 */
@JvmName("listStringValueOf")
internal fun listStringValue(map: Map<String, Any?>, key: String): List<String> = map.listStringValue(key)

/** The reply's "data" map when its code is 200, else null. */
internal fun Map<String, Any?>.successDataOrNull(): Map<String, Any?>? =
    if (responseCode() == 200) mapValue("data") ?: emptyMap() else null

/** The reply's message, or [fallback] when it has none. */
internal fun Map<String, Any?>.apiMessage(fallback: String): String =
    this["msg"].asString().ifBlank { this["message"].asString() }.ifBlank { fallback }

/**
 * A null map or a null list gives an empty list through orEmpty; each item of the list is read as
 * a person map.
 */
private fun Map<String, Any?>?.persons(key: String): List<PersonFilterRef> =
    this?.listValue(key)?.map { it.toPersonFilterRef() }.orEmpty()

/**
 * A null map gives an empty list; otherwise the blank-dropping rules of listStringValue apply.
 */
private fun Map<String, Any?>?.texts(key: String): List<String> = this?.listStringValue(key).orEmpty()

/**
 * A null map hands null to asBoolean instead of looking up the key.
 */
private fun Map<String, Any?>?.flag(key: String): Boolean = this?.get(key).asBoolean()

/**
 * A condition with every field at its default, for use before any reply has arrived.
 */
internal fun createDefaultCondition(): AllCondition = AllCondition()

/**
 * Works on a null map too: every person and text list then comes out empty, since persons and
 * texts both end in orEmpty.
 */
internal fun toAllCondition(map: Map<String, Any?>?): AllCondition = AllCondition(
    getcarPerson = map.persons("getcarPerson"),
    salePerson = map.persons("salePerson"),
    payPerson = map.persons("payPerson"),
    payeePerson = map.persons("payeePerson"),
    filter = map.texts("filter"),
    getcarChannel = map.texts("getcarChannel"),
    carLabel = map.texts("carLabel"),
    carport = map.texts("carport"),
    customerSource = map.texts("customerSource"),
    brand = map.texts("brand"),
    loan = map.texts("loan"),
    nomoreInDate = map.flag("nomoreInDate"),
)

/**
 * Reuses toAllCondition for the twelve shared fields and adds lastPage, which AllCondition does
 * not hold, read from the same raw map.
 */
internal fun toComplexCondition(map: Map<String, Any?>?): ComplexCondition = toAllCondition(map).let {
    // The arguments are positional and most have the same list type, so reordering the
    // ComplexCondition constructor would place lists in the wrong fields without a compile error.
    ComplexCondition(
        it.getcarPerson, it.salePerson, it.payPerson, it.payeePerson, it.filter, it.getcarChannel, it.carLabel,
        it.carport, it.customerSource, it.brand, it.loan, it.nomoreInDate, map.flag("lastPage"),
    )
}

/**
 * The receiver may be null; flag("lastPage") reads the same receiver that toAllCondition was
 * given.
 */
internal fun Map<String, Any?>?.toHistoryCondition(): HistoryCondition = toAllCondition(this).let {
    // Positional like ComplexCondition, with lastPage in the thirteenth place.
    HistoryCondition(
        it.getcarPerson, it.salePerson, it.payPerson, it.payeePerson, it.filter, it.getcarChannel, it.carLabel,
        it.carport, it.customerSource, it.brand, it.loan, it.nomoreInDate, flag("lastPage"),
    )
}

/**
 * The sold statistics condition takes the twelve shared fields and no lastPage.
 */
internal fun Map<String, Any?>?.toSoldStatCondition(): SoldStatCondition = toAllCondition(this).let {
    // Twelve positional arguments in AllCondition order, ending with nomoreInDate.
    SoldStatCondition(
        it.getcarPerson, it.salePerson, it.payPerson, it.payeePerson, it.filter, it.getcarChannel, it.carLabel,
        it.carport, it.customerSource, it.brand, it.loan, it.nomoreInDate,
    )
}

/**
 * Same shape as toComplexCondition: the shared fields plus lastPage taken from the raw map.
 */
internal fun toStockStatCondition(map: Map<String, Any?>?): StockStatCondition = toAllCondition(map).let {
    // The thirteenth argument is the lastPage flag; the rest follow AllCondition order.
    StockStatCondition(
        it.getcarPerson, it.salePerson, it.payPerson, it.payeePerson, it.filter, it.getcarChannel, it.carLabel,
        it.carport, it.customerSource, it.brand, it.loan, it.nomoreInDate, map.flag("lastPage"),
    )
}

/** Stock list condition: the people come as names. */
private fun Map<String, Any?>?.toStockCondition(): StockCondition = StockCondition(
    filter = texts("filter"),
    positive = texts("positive"),
    brand = texts("brand"),
    location = texts("location"),
    carport = texts("carport"),
    getcarChannel = texts("getcarChannel"),
    getcarPerson = persons("getcarPerson").map { it.name }.filter { it.isNotBlank() },
    salePerson = persons("salePerson").map { it.name }.filter { it.isNotBlank() },
    carLabel = texts("carLabel"),
    loan = texts("loan"),
    isLastPage = flag("lastPage"),
    nomoreInDate = flag("nomoreInDate"),
)

/**
 * Money amounts and ratios are kept as text and given "0" as the asString argument, while car and
 * approval counts are read as Int.
 */
internal fun Map<String, Any?>.toStockStatisticsData(): StockStatisticsData {
    // A reply without "totalData" reads its eight totals from an empty map rather than skipping
    // the nested object.
    val total = mapValue("totalData").orEmpty()
    // allApprovalText is read with the integer allApproval, turned to text, as its argument, so an
    // allApproval of 3 passes "3".
    return StockStatisticsData(
        allMoney = this["allMoney"].asString("0"),
        perCost = this["perCost"].asString("0"),
        surplusCost = this["surplusCost"].asString("0"),
        surplusSale = this["surplusSale"].asString("0"),
        hecheCost = this["hecheCost"].asString("0"),
        noHecheCost = this["noHecheCost"].asString("0"),
        cars = this["cars"].asInt(),
        myCars = this["myCars"].asInt(),
        per = this["per"].asString("0"),
        allApproval = this["allApproval"].asInt(),
        allApprovalText = this["allApprovalText"].asString(this["allApproval"].asInt().toString()),
        totalData = StockStatisticsTotalData(
            todayGetCars = total["todayGetCars"].asInt(),
            todayAllCost = total["todayAllCost"].asString("0"),
            monthGetCars = total["monthGetCars"].asInt(),
            monthAllCost = total["monthAllCost"].asString("0"),
            todaySoldCars = total["todaySoldCars"].asInt(),
            todayAllProfit = total["todayAllProfit"].asString("0"),
            monySoldCars = total["monySoldCars"].asInt(),
            monthAllProfit = total["monthAllProfit"].asString("0"),
        ),
    )
}

/**
 * Each field is read straight from the top of the given map, the same way as the stock statistics
 * with "0" for amounts and an Int for counts, plus profit as a Boolean.
 */
internal fun toSoldData(map: Map<String, Any?>): SoldData = SoldData(
    allMoney = map["allMoney"].asString("0"),
    myMoney = map["myMoney"].asString("0"),
    allMonthMoney = map["allMonthMoney"].asString("0"),
    myMonthMoney = map["myMonthMoney"].asString("0"),
    per = map["per"].asString("0"),
    remainProfit = map["remainProfit"].asString("0"),
    surplusCost = map["surplusCost"].asString("0"),
    surplusSale = map["surplusSale"].asString("0"),
    allCars = map["allCars"].asInt(),
    getCars = map["getCars"].asInt(),
    soldCars = map["soldCars"].asInt(),
    perDays = map["perDays"].asString("0"),
    allApproval = map["allApproval"].asInt(),
    allApprovalText = map["allApprovalText"].asString(map["allApproval"].asInt().toString()),
    profit = map["profit"].asBoolean(),
)

/** One page of the stock list; the statistics, when the reply nests them, are read by the caller. */
internal fun Map<String, Any?>.toStockBillListResult(pageIndex: Int, pageSize: Int): StockBillListResult {
    // A missing "pageInfo" becomes an empty map, so total, lastPage and totalPage are then read
    // from nothing.
    val pageInfo = mapValue("pageInfo").orEmpty()
    // The condition is parsed once and its nomoreInDate is copied to the top of the result as
    // well.
    val condition = mapValue("condition").toStockCondition()
    // pageNum and pageSize are read with the request's pageIndex and pageSize as the asInt
    // argument.
    return StockBillListResult(
        list = listValue("bills").map { it.toBill() },
        total = pageInfo["total"].asInt(),
        pageNum = pageInfo["pageNum"].asInt(pageIndex),
        pageSize = pageInfo["pageSize"].asInt(pageSize),
        lastPage = pageInfo["lastPage"].asBoolean(),
        totalPage = pageInfo["totalPage"].asInt(),
        nomoreInDate = condition.nomoreInDate,
        condition = condition,
    )
}

/**
 * Unlike the stock result, the raw condition map is kept here and read field by field through the
 * null-accepting readers.
 */
internal fun toSoldBillListResult(map: Map<String, Any?>, pageIndex: Int, pageSize: Int): SoldBillListResult {
    // An absent "pageInfo" turns into an empty map, as in the stock reader.
    val pageInfo = map.mapValue("pageInfo").orEmpty()
    // May be null; texts and flag below accept a null map.
    val condition = map.mapValue("condition")
    // isLastPage inside the sold condition is taken from pageInfo's lastPage, whereas the stock
    // condition reads lastPage from the condition map.
    return SoldBillListResult(
        list = map.listValue("bills").map { it.toBill() },
        total = pageInfo["total"].asInt(),
        pageNum = pageInfo["pageNum"].asInt(pageIndex),
        pageSize = pageInfo["pageSize"].asInt(pageSize),
        lastPage = pageInfo["lastPage"].asBoolean(),
        totalPage = pageInfo["totalPage"].asInt(),
        nomoreInDate = condition.flag("nomoreInDate"),
        condition = SoldCondition(
            filter = condition.texts("filter"),
            positive = condition.texts("positive"),
            brand = condition.texts("brand"),
            location = condition.texts("location"),
            carport = condition.texts("carport"),
            getcarChannel = condition.texts("getcarChannel"),
            customerSource = condition.texts("customerSource"),
            carLabel = condition.texts("carLabel"),
            loan = condition.texts("loan"),
            isLastPage = pageInfo["lastPage"].asBoolean(),
            nomoreInDate = condition.flag("nomoreInDate"),
        ),
    )
}

/**
 * Every list goes through listStringValue, so blank entries in a collection are dropped.
 */
internal fun Map<String, Any?>.toStockDelFilters(): StockDelFilters = StockDelFilters(
    carport = listStringValue("carport"),
    getcarChannel = listStringValue("getcarChannel"),
    carLabel = listStringValue("carLabel"),
    payAccounts = listStringValue("payAccounts"),
)

/**
 * The sold set has customerSource in addition to the four lists the stock and assess sets hold.
 */
internal fun toSoldDelFilters(map: Map<String, Any?>): SoldDelFilters = SoldDelFilters(
    carport = map.listStringValue("carport"),
    getcarChannel = map.listStringValue("getcarChannel"),
    customerSource = map.listStringValue("customerSource"),
    carLabel = map.listStringValue("carLabel"),
    payAccounts = map.listStringValue("payAccounts"),
)

/**
 * Holds the same four keys as the stock delete filters.
 */
internal fun Map<String, Any?>.toAssessDelFiltersResponse(): AssessDelFiltersResponse = AssessDelFiltersResponse(
    carport = listStringValue("carport"),
    getcarChannel = listStringValue("getcarChannel"),
    carLabel = listStringValue("carLabel"),
    payAccounts = listStringValue("payAccounts"),
)

/**
 * Reads only name, userId and portrait, the three fields these references hold.
 */
internal fun Map<String, Any?>.toHechePersonRef(): HechePersonRef =
    HechePersonRef(this["name"].asString(), this["userId"].asLong(), this["portrait"].asString())

/**
 * Reads the same three fields as the other person reference.
 */
internal fun toSoldHechePersonRef(map: Map<String, Any?>): SoldHechePersonRef =
    SoldHechePersonRef(map["name"].asString(), map["userId"].asLong(), map["portrait"].asString())

/**
 * Builds a new list in which each entry is a data-class copy, so changing a field on a copied
 * entry leaves the source entry as it was.
 */
private fun List<PersonFilterRef>.copies(): List<PersonFilterRef> = map { it.copy() }

/** Copies of the filters whose lists and entries are fresh, so editing the copy leaves the stored one as it was. */
internal fun copyParams(params: AllQueryParams): AllQueryParams = params.copy(
    getcarPersons = params.getcarPersons.copies(),
    salePersons = params.salePersons.copies(),
    payPersons = params.payPersons.copies(),
    payeePersons = params.payeePersons.copies(),
    payAccounts = params.payAccounts.toList(),
    carLabels = params.carLabels.toList(),
    links = params.links.map { it.copy() },
    kaipiaos = params.kaipiaos.toList(),
    hechePersons = params.hechePersons.copies(),
    churus = params.churus.toList(),
    reports = params.reports.toList(),
    profits = params.profits.toList(),
    items = params.items.toList(),
    filters = params.filters.toList(),
    customerSources = params.customerSources.toList(),
    carports = params.carports.toList(),
    getcarChannels = params.getcarChannels.toList(),
    loan = params.loan.toList(),
    brandInfo = params.brandInfo.copy(),
    ignore = params.ignore.toList(),
)

/**
 * Matches the AllQueryParams copy, plus dateRange passed through its own copy.
 */
internal fun copyParams(params: ComplexQueryParams): ComplexQueryParams = params.copy(
    getcarPersons = params.getcarPersons.copies(),
    salePersons = params.salePersons.copies(),
    payPersons = params.payPersons.copies(),
    payeePersons = params.payeePersons.copies(),
    payAccounts = params.payAccounts.toList(),
    carLabels = params.carLabels.toList(),
    links = params.links.map { it.copy() },
    kaipiaos = params.kaipiaos.toList(),
    hechePersons = params.hechePersons.copies(),
    churus = params.churus.toList(),
    reports = params.reports.toList(),
    profits = params.profits.toList(),
    items = params.items.toList(),
    filters = params.filters.toList(),
    customerSources = params.customerSources.toList(),
    carports = params.carports.toList(),
    getcarChannels = params.getcarChannels.toList(),
    loan = params.loan.toList(),
    brandInfo = params.brandInfo.copy(),
    dateRange = params.dateRange.copy(),
    ignore = params.ignore.toList(),
)

/**
 * Extension form with the same fields as the AllQueryParams copy; fields not named here are
 * carried over by copy.
 */
internal fun HistoryQueryParams.copyParams(): HistoryQueryParams = copy(
    getcarPersons = getcarPersons.copies(),
    salePersons = salePersons.copies(),
    payPersons = payPersons.copies(),
    payeePersons = payeePersons.copies(),
    payAccounts = payAccounts.toList(),
    carLabels = carLabels.toList(),
    links = links.map { it.copy() },
    kaipiaos = kaipiaos.toList(),
    hechePersons = hechePersons.copies(),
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

/**
 * Copies the single getcarPerson as well as the person lists; the other list fields go through
 * toList, and links are copied entry by entry.
 */
internal fun StockFilterParams.copyParams(): StockFilterParams = copy(
    brandInfo = brandInfo.copy(),
    carports = carports.toList(),
    getcarChannels = getcarChannels.toList(),
    customerSources = customerSources.toList(),
    payAccounts = payAccounts.toList(),
    items = items.toList(),
    filters = filters.toList(),
    getcarPerson = getcarPerson.copy(),
    getcarPersons = getcarPersons.copies(),
    hechePersons = hechePersons.copies(),
    churus = churus.toList(),
    reports = reports.toList(),
    profits = profits.toList(),
    carLabels = carLabels.toList(),
    loan = loan.toList(),
    links = links.map { it.copy() },
    kaipiaos = kaipiaos.toList(),
)

/**
 * Only the four person lists get new entries; the text lists are carried over by copy as they are.
 */
internal fun copyCondition(condition: AllCondition): AllCondition = condition.copy(
    getcarPerson = condition.getcarPerson.copies(),
    salePerson = condition.salePerson.copies(),
    payPerson = condition.payPerson.copies(),
    payeePerson = condition.payeePerson.copies(),
)

/**
 * Same rule as the AllCondition copy: fresh person entries, with the other fields passed through
 * unchanged.
 */
internal fun copyCondition(condition: ComplexCondition): ComplexCondition = condition.copy(
    getcarPerson = condition.getcarPerson.copies(),
    salePerson = condition.salePerson.copies(),
    payPerson = condition.payPerson.copies(),
    payeePerson = condition.payeePerson.copies(),
)

/**
 * Extension form of the same person-list copy.
 */
internal fun HistoryCondition.copyCondition(): HistoryCondition = copy(
    getcarPerson = getcarPerson.copies(),
    salePerson = salePerson.copies(),
    payPerson = payPerson.copies(),
    payeePerson = payeePerson.copies(),
)

/**
 * A plain copy is enough here because this condition holds the people as names, so it has no
 * person entries to rebuild.
 */
internal fun StockCondition.copyCondition(): StockCondition = copy()

/**
 * Rebuilds the four person lists and carries the rest over unchanged.
 */
internal fun SoldStatCondition.copyData(): SoldStatCondition = copy(
    getcarPerson = getcarPerson.copies(),
    salePerson = salePerson.copies(),
    payPerson = payPerson.copies(),
    payeePerson = payeePerson.copies(),
)

/**
 * Same person-list copy as the sold statistics condition.
 */
internal fun StockStatCondition.copyData(): StockStatCondition = copy(
    getcarPerson = getcarPerson.copies(),
    salePerson = salePerson.copies(),
    payPerson = payPerson.copies(),
    payeePerson = payeePerson.copies(),
)

/**
 * Forwards to toMap, so only name and userId are written.
 */
internal fun PersonFilterRef.toMapValue(): Map<String, Any?> = toMap()

/**
 * Forwards to toMap, giving bookId and name.
 */
internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> = toMap()

/**
 * Renamed because toMapValue(brand) above has the same JVM signature; toMapValue(this) takes one
 * argument, so it resolves to that function and not back to this extension.
 */
@JvmName("brandToMapValue")
internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> = toMapValue(this)

/**
 * Each of stock, sold and daily becomes its own nested map holding type and calc.
 */
internal fun toMapValue(range: ComplexDateRange): Map<String, Any?> = mapOf(
    "stock" to mapOf("type" to range.stock.type, "calc" to range.stock.calc),
    "sold" to mapOf("type" to range.sold.type, "calc" to range.sold.calc),
    "daily" to mapOf("type" to range.daily.type, "calc" to range.daily.calc),
)
