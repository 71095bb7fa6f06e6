/*
 * Converts a loosely typed map, such as decoded JSON, into a Book, and fills blank filter dates
 * with defaults. toBook reads each key through the private as* helpers, which never throw. Missing
 * or mistyped values become 0, "", false, an empty list or null. Sold and daily date ranges are
 * also copied into the Book's soldParams and dailyParams filters. ensureHomeDateDefaults can run
 * afterwards to fill any filter dates still blank.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.models.DateRange
import cn.valrorio.common.models.OwnerInfo

/**
 * Resolved once, when the file's facade class is first loaded, so every caller shares the same
 * instance.
 */
val bookManagerService: BookManagerService = BookManagerService.getInstance()
/**
 * The top-level val already compiles to a static getBookManagerService(), so this function needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("getBookManagerServiceCall") fun getBookManagerService() = bookManagerService

/**
 * userId comes from the caller, not from the map. Keys that are absent fall back to the helper
 * defaults rather than failing.
 */
fun Map<String, Any?>.toBook(userId: Long): Book = Book().apply {
    this.userId = userId
    // Accepts a number or a numeric string: "42" gives 42, while "abc" or a missing key gives 0.
    bookId = asLong(this@toBook["bookId"])
    bookName = asString(this@toBook["bookName"])
    bookType = asString(this@toBook["bookType"])
    bookRole = asString(this@toBook["bookRole"])
    managerRole = asBoolean(this@toBook["managerRole"])
    roleName = asString(this@toBook["roleName"])
    myName = asString(this@toBook["myName"])
    // A floating value is truncated, so 3.7 gives 3.
    contactCount = asInt(this@toBook["contactCount"])
    stockCount = asInt(this@toBook["stockCount"])
    // Any non-list value, including null, becomes an empty list. Element types are not checked.
    contacts = asList(this@toBook["contacts"])
    val owner = asMap(this@toBook["owner"])
    // owner stays null unless the "owner" entry is itself a map. Its inner fields use the same
    // lenient conversions.
    this.owner = owner?.let {
        OwnerInfo(
            phone = asString(it["phone"]),
            nickname = asString(it["nickname"]),
            vip = asString(it["vip"]),
            userId = asLong(it["userId"]),
        )
    }
    acctClosed = asBoolean(this@toBook["acctClosed"])
    // The raw value is stored unconverted and only null is replaced by false, so a string "1"
    // stays a string here, unlike the asBoolean fields.
    carAuthority = this@toBook["carAuthority"] ?: false
    authorityStatus = asString(this@toBook["authorityStatus"])
    carCreate = asBoolean(this@toBook["carCreate"])
    carProfit = asBoolean(this@toBook["carProfit"])
    carAlarm = asBoolean(this@toBook["carAlarm"])
    getDoc = asBoolean(this@toBook["getDoc"])
    addMember = asBoolean(this@toBook["addMember"])
    bookDetails = asBoolean(this@toBook["bookDetails"])
    roleId = asLong(this@toBook["roleId"])
    getcarModify = asBoolean(this@toBook["getcarModify"])
    carModify = asBoolean(this@toBook["carModify"])
    personModify = asBoolean(this@toBook["personModify"])
    carDel = asBoolean(this@toBook["carDel"])
    uptStatus = asBoolean(this@toBook["uptStatus"])
    living = asBoolean(this@toBook["living"])
    customizedDetection = asBoolean(this@toBook["customizedDetection"])
    imgModify = asBoolean(this@toBook["imgModify"])
    imgOwnerModify = asBoolean(this@toBook["imgOwnerModify"])
    dailyCreate = asBoolean(this@toBook["dailyCreate"])
    exportCar = asBoolean(this@toBook["exportCar"])
    exportDaily = asBoolean(this@toBook["exportDaily"])
    exportAppr = asBoolean(this@toBook["exportAppr"])
    exportInvest = asBoolean(this@toBook["exportInvest"])
    exportCustomer = asBoolean(this@toBook["exportCustomer"])
    exportAttendance = asBoolean(this@toBook["exportAttendance"])
    exportAssess = asBoolean(this@toBook["exportAssess"])
    adjustPrice = asBoolean(this@toBook["adjustPrice"])
    // Stored as the raw map value, with no conversion and no default.
    vip = this@toBook["vip"]
    vipStatus = asString(this@toBook["vipStatus"])
    attendance = asBoolean(this@toBook["attendance"])
    createAssess = asBoolean(this@toBook["createAssess"])
    getAssess = asBoolean(this@toBook["getAssess"])
    getOwnerAssess = asBoolean(this@toBook["getOwnerAssess"])
    getStatistics = asBoolean(this@toBook["getStatistics"])
    dailyModify = asBoolean(this@toBook["dailyModify"])
    dailyModify2 = asBoolean(this@toBook["dailyModify2"])
    dailyOwnerGet = asBoolean(this@toBook["dailyOwnerGet"])
    dailyOwnerUpt = asBoolean(this@toBook["dailyOwnerUpt"])
    dailyDelete = asBoolean(this@toBook["dailyDelete"])
    packagesDistribute = asBoolean(this@toBook["packagesDistribute"])
    packagesCheck = asBoolean(this@toBook["packagesCheck"])
    annualInspection = asBoolean(this@toBook["annualInspection"])
    compulsoryInsurance = asBoolean(this@toBook["compulsoryInsurance"])
    commercialInsurance = asBoolean(this@toBook["commercialInsurance"])
    procedureMat = asBoolean(this@toBook["procedureMat"])
    memberProfit = asBoolean(this@toBook["memberProfit"])
    getCustomer = asBoolean(this@toBook["getCustomer"])
    customerDel = asBoolean(this@toBook["customerDel"])
    customerFail = asBoolean(this@toBook["customerFail"])
    customerSearch = asBoolean(this@toBook["customerSearch"])
    getMycustomer = asBoolean(this@toBook["getMycustomer"])
    customerApprover = asBoolean(this@toBook["customerApprover"])
    useContract = asBoolean(this@toBook["useContract"])
    contractModel1 = asBoolean(this@toBook["contractModel1"])
    contractModel2 = asBoolean(this@toBook["contractModel2"])
    contractModel3 = asBoolean(this@toBook["contractModel3"])
    contractCustom = asBoolean(this@toBook["contractCustom"])
    manageContract = asBoolean(this@toBook["manageContract"])
    attendanceStatus = asBoolean(this@toBook["attendanceStatus"])
    syncShopOwner = asBoolean(this@toBook["syncShopOwner"])
    uncleared = asBoolean(this@toBook["uncleared"])
    customItem = asBoolean(this@toBook["customItem"])
    sendAssess = asBoolean(this@toBook["sendAssess"])
    modifyDoc = asBoolean(this@toBook["modifyDoc"])
    roleModify = asBoolean(this@toBook["roleModify"])
    uptAppr = asBoolean(this@toBook["uptAppr"])
    makeSg = asBoolean(this@toBook["makeSg"])
    makeXs = asBoolean(this@toBook["makeXs"])
    makeZzs = asBoolean(this@toBook["makeZzs"])
    makeOw = asBoolean(this@toBook["makeOw"])
    getSg = asBoolean(this@toBook["getSg"])
    getXs = asBoolean(this@toBook["getXs"])
    getZzs = asBoolean(this@toBook["getZzs"])
    getOw = asBoolean(this@toBook["getOw"])
    cancelFp = asBoolean(this@toBook["cancelFp"])
    printFp = asBoolean(this@toBook["printFp"])
    detectSort = asBoolean(this@toBook["detectSort"])
    showChuru = asBoolean(this@toBook["showChuru"])
    showFinance = asBoolean(this@toBook["showFinance"])
    // Like vip, this is the raw value; null stays null.
    finance = this@toBook["finance"]
    customizedImg = asBoolean(this@toBook["customizedImg"])
    citywideReview = asBoolean(this@toBook["citywideReview"])
    citywideHandle = asBoolean(this@toBook["citywideHandle"])
    needGhgsh = asBoolean(this@toBook["needGhgsh"])
    priceModify = asBoolean(this@toBook["priceModify"])
    priceOwnerModify = asBoolean(this@toBook["priceOwnerModify"])
    addItem = asBoolean(this@toBook["addItem"])
    addOwnerItem = asBoolean(this@toBook["addOwnerItem"])
    carItemDel = asBoolean(this@toBook["carItemDel"])
    carItemModify = asBoolean(this@toBook["carItemModify"])
    carOwnerItemModify = asBoolean(this@toBook["carOwnerItemModify"])
    val booksetMap = asMap(this@toBook["bookset"])
    bookset = booksetMap?.let {
        val bsId = asLong(it["bsId"])
        // A bsId of 0, a negative id, or an unparsable id drops the link entirely, leaving bookset
        // null even when the map is present.
        if (bsId > 0) {
            BooksetLink(
                bsId = bsId,
                booksetName = asString(it["booksetName"]),
            )
        } else {
            null
        }
    }
    // Ignore ranges that are blank or carry the "----/--/--" placeholder
    val soldDate = asDateRange(this@toBook["soldDate"])
        ?.takeIf { it.startDate.isNotBlank() && it.endDate.isNotBlank() && it.startDate != "----/--/--" && it.endDate != "----/--/--" }
    // When the range is rejected, soldDate and soldParams keep whatever the new Book started with.
    if (soldDate != null) {
        this.soldDate = soldDate
        soldParams.startDate = soldDate.startDate
        soldParams.endDate = soldDate.endDate
    }
    // Unlike soldDate, dailyDate is assigned even for blank or placeholder ranges. Only the
    // dailyParams filter dates are guarded by the validity check.
    asDateRange(this@toBook["dailyDate"])?.let {
        dailyDate = it
        if (it.startDate.isNotBlank() && it.endDate.isNotBlank() && it.startDate != "----/--/--" && it.endDate != "----/--/--") {
            dailyParams.startDate = it.startDate
            dailyParams.endDate = it.endDate
        }
    }
}

// Fills blank filter dates with the defaults of a freshly created Book
fun Book.ensureHomeDateDefaults(): Book {
    // A fresh Book supplies the defaults, so the values match whatever Book's initialisers produce
    // on each call.
    val defaults = Book()
    // The params object is mutated in place, so the change is visible through the Book itself.
    val stockParams = stockParams
    if (stockParams.startDate.isBlank()) stockParams.startDate = defaults.stockParams.startDate
    if (stockParams.endDate.isBlank()) stockParams.endDate = defaults.stockParams.endDate
    if (stockParams.startInuseDate.isBlank()) stockParams.startInuseDate = defaults.stockParams.startInuseDate
    if (stockParams.endInuseDate.isBlank()) stockParams.endInuseDate = defaults.stockParams.endInuseDate
    val soldParams = soldParams
    if (soldParams.startDate.isBlank()) soldParams.startDate = defaults.soldParams.startDate
    if (soldParams.endDate.isBlank()) soldParams.endDate = defaults.soldParams.endDate
    if (soldParams.startInuseDate.isBlank()) soldParams.startInuseDate = defaults.soldParams.startInuseDate
    if (soldParams.endInuseDate.isBlank()) soldParams.endInuseDate = defaults.soldParams.endInuseDate
    // Daily filters carry only a start and end date, with no in-use dates.
    val dailyParams = dailyParams
    if (dailyParams.startDate.isBlank()) dailyParams.startDate = defaults.dailyParams.startDate
    if (dailyParams.endDate.isBlank()) dailyParams.endDate = defaults.dailyParams.endDate
    // Returns the same instance so the call can be chained after toBook.
    return this
}

/**
 * null gives "", and any other type uses toString, so 5 gives "5".
 */
private fun asString(value: Any?): String = when (value) {
    is String -> value
    null -> ""
    else -> value.toString()
}

/**
 * Numbers are narrowed with toLong, so 2.9 gives 2. The string "2.9" fails toLongOrNull and yields
 * the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Same rules as asLong at Int width. A Long outside the Int range wraps rather than clamping.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    else -> default
}

/**
 * Numbers are truncated before the test, so 0.5 counts as false. Strings must be exactly "true" or
 * "1", so "TRUE" or "yes" give false.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> default
}

/**
 * Only checks that the value is a Map. Key and value types are not verified, so a non-String key
 * surfaces only when it is used.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
private fun asList(value: Any?): List<Any> = value as? List<Any> ?: emptyList()

/**
 * Returns null only when the value is not a map. A map without the keys still yields a range of
 * two empty strings, which toBook then filters.
 */
private fun asDateRange(value: Any?): DateRange? {
    val map = asMap(value) ?: return null
    return DateRange(
        startDate = asString(map["startDate"]),
        endDate = asString(map["endDate"]),
    )
}
