/*
 * Turns loosely typed maps decoded from JSON into book models and database rows, and turns stored
 * rows back into Book objects. A server map goes through toBookEntity, which stores the whole map
 * as jsonData and the owner map as a separate JSON string. toBookModel later reparses both strings
 * with parseJsonMap and overlays the permission flags through applyPermissionJson. Every field is
 * read through the lenient asInt, asLong, asBoolean and asString helpers, so a missing or mistyped
 * value becomes a default rather than an exception.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.BoardInfo
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.models.OwnerInfo
import cn.valrorio.core.database.entities.BookEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Obtained once, when this file's top-level properties are initialized, and every getBookService
 * caller receives this same reference.
 */
val bookService = BookService.getInstance()
/**
 * The JvmName gives Java callers a separate static name, because the getter generated for
 * bookService already has the JVM signature getBookService().
 */
@JvmName("getBookServiceCall") fun getBookService() = bookService

/**
 * Uses "code" and falls back to "status" only when code is absent or not numeric:
 * {"code":"abc","status":200} yields 200, and with both keys missing the result is 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Both fields stay as strings, and a missing key becomes an empty string.
 */
internal fun Map<String, Any?>.toBoardInfo(): BoardInfo {
    return BoardInfo(
        content = this["content"].asString(),
        status = this["status"].asString()
    )
}

/**
 * raw keeps a reference to the source map itself, so later changes to that map show through the
 * item.
 */
internal fun Map<String, Any?>.toBookServiceBookItem(): BookService.BookServiceBookItem {
    return BookService.BookServiceBookItem(
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        bookType = this["bookType"].asString(),
        status = this["status"].asString(),
        createTime = this["createTime"].asString(),
        bookRole = this["bookRole"].asString(),
        managerRole = this["managerRole"].asBoolean(),
        roleName = this["roleName"].asString(),
        userId = this["userId"].asLong(),
        raw = this
    )
}

/**
 * A non-null fallbackStockCount replaces the map's stockCount, even when the fallback is 0.
 * Boolean flags are stored as 1 or 0 so the entity holds only ints. An absent or unreadable owner
 * is serialized as "{}". jsonData keeps the full map, which is what toBookModel reads back for
 * myName, contacts, bookset and permissions.
 */
internal fun Map<String, Any?>.toBookEntity(
    userId: Long,
    sortOrder: Int,
    fallbackStockCount: Int? = null
): BookEntity {
    return BookEntity(
        userId = userId,
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        bookType = this["bookType"].asString(),
        bookRole = this["bookRole"].asString(),
        roleName = this["roleName"].asString(),
        managerRole = if (this["managerRole"].asBoolean()) 1 else 0,
        contactCount = this["contactCount"].asInt(),
        stockCount = fallbackStockCount ?: this["stockCount"].asInt(),
        adjustPrice = if (this["adjustPrice"].asBoolean()) 1 else 0,
        owner = JSONObject(this["owner"].asMap() ?: emptyMap<String, Any?>()).toString(),
        sortOrder = sortOrder,
        jsonData = JSONObject(this).toString()
    )
}

/**
 * Scalar columns come straight from the entity. Everything else is rebuilt from the two JSON
 * strings, and unparseable text in either one gives empty maps and therefore default values.
 */
internal fun BookEntity.toBookModel(): Book {
    return Book(
        userId = userId,
        bookId = bookId,
        bookName = bookName,
        bookType = bookType,
        bookRole = bookRole,
        managerRole = managerRole == 1,
        roleName = roleName,
        contactCount = contactCount,
        stockCount = stockCount
    ).also { book ->
        val rawJson = jsonData.parseJsonMap()
        book.myName = rawJson["myName"].asString()
        book.owner = owner.parseJsonMap().toOwnerInfo()
        book.contacts = rawJson["contacts"].asList()
        // A bookset link is made only for a positive id: {"bsId":0} or a missing bsId gives null,
        // and so does a bookset value that is not an object.
        book.bookset = rawJson.mapValue("bookset")?.let { bookset ->
            val bsId = bookset["bsId"].asLong()
            if (bsId > 0L) BooksetLink(bsId, bookset["booksetName"].asString()) else null
        }
        // This also assigns myName and contacts again from the same map, so the two lines above
        // only set starting values that the overlay then keeps or replaces.
        book.applyPermissionJson(rawJson)
        // Taken from the entity's 1/0 column, because applyPermissionJson does not touch
        // adjustPrice.
        book.adjustPrice = adjustPrice == 1
    }
}

/**
 * Works as an overlay: each field keeps its current value when its key is absent or cannot be
 * converted. Applying a partial map therefore changes only the flags it mentions, e.g.
 * {"carDel":"1"} sets carDel to true and leaves the rest unchanged.
 */
internal fun Book.applyPermissionJson(json: Map<String, Any?>) {
    myName = json["myName"].asString(myName)
    // contacts is replaced only when the key exists, so an explicit null or a non-list value there
    // clears it to an empty list.
    contacts = if (json.containsKey("contacts")) json["contacts"].asList() else contacts
    acctClosed = json["acctClosed"].asBoolean(acctClosed)
    // carAuthority, vip and finance are copied as raw values without conversion, and a null
    // (including a JSON null already mapped to null by toMap) keeps the old value.
    carAuthority = json["carAuthority"] ?: carAuthority
    authorityStatus = json["authorityStatus"].asString(authorityStatus)
    carCreate = json["carCreate"].asBoolean(carCreate)
    carProfit = json["carProfit"].asBoolean(carProfit)
    carAlarm = json["carAlarm"].asBoolean(carAlarm)
    getDoc = json["getDoc"].asBoolean(getDoc)
    addMember = json["addMember"].asBoolean(addMember)
    bookDetails = json["bookDetails"].asBoolean(bookDetails)
    roleId = json["roleId"].asLong(roleId)
    getcarModify = json["getcarModify"].asBoolean(getcarModify)
    carModify = json["carModify"].asBoolean(carModify)
    personModify = json["personModify"].asBoolean(personModify)
    carDel = json["carDel"].asBoolean(carDel)
    uptStatus = json["uptStatus"].asBoolean(uptStatus)
    living = json["living"].asBoolean(living)
    customizedDetection = json["customizedDetection"].asBoolean(customizedDetection)
    imgModify = json["imgModify"].asBoolean(imgModify)
    imgOwnerModify = json["imgOwnerModify"].asBoolean(imgOwnerModify)
    dailyCreate = json["dailyCreate"].asBoolean(dailyCreate)
    priceModify = json["priceModify"].asBoolean(priceModify)
    priceOwnerModify = json["priceOwnerModify"].asBoolean(priceOwnerModify)
    addItem = json["addItem"].asBoolean(addItem)
    addOwnerItem = json["addOwnerItem"].asBoolean(addOwnerItem)
    carItemDel = json["carItemDel"].asBoolean(carItemDel)
    carItemModify = json["carItemModify"].asBoolean(carItemModify)
    carOwnerItemModify = json["carOwnerItemModify"].asBoolean(carOwnerItemModify)
    exportCar = json["exportCar"].asBoolean(exportCar)
    exportDaily = json["exportDaily"].asBoolean(exportDaily)
    exportAppr = json["exportAppr"].asBoolean(exportAppr)
    exportInvest = json["exportInvest"].asBoolean(exportInvest)
    exportCustomer = json["exportCustomer"].asBoolean(exportCustomer)
    exportAttendance = json["exportAttendance"].asBoolean(exportAttendance)
    exportAssess = json["exportAssess"].asBoolean(exportAssess)
    vip = json["vip"] ?: vip
    vipStatus = json["vipStatus"].asString(vipStatus)
    attendance = json["attendance"].asBoolean(attendance)
    createAssess = json["createAssess"].asBoolean(createAssess)
    getAssess = json["getAssess"].asBoolean(getAssess)
    getOwnerAssess = json["getOwnerAssess"].asBoolean(getOwnerAssess)
    getStatistics = json["getStatistics"].asBoolean(getStatistics)
    dailyModify = json["dailyModify"].asBoolean(dailyModify)
    dailyModify2 = json["dailyModify2"].asBoolean(dailyModify2)
    dailyOwnerGet = json["dailyOwnerGet"].asBoolean(dailyOwnerGet)
    dailyOwnerUpt = json["dailyOwnerUpt"].asBoolean(dailyOwnerUpt)
    dailyDelete = json["dailyDelete"].asBoolean(dailyDelete)
    packagesDistribute = json["packagesDistribute"].asBoolean(packagesDistribute)
    packagesCheck = json["packagesCheck"].asBoolean(packagesCheck)
    annualInspection = json["annualInspection"].asBoolean(annualInspection)
    compulsoryInsurance = json["compulsoryInsurance"].asBoolean(compulsoryInsurance)
    commercialInsurance = json["commercialInsurance"].asBoolean(commercialInsurance)
    procedureMat = json["procedureMat"].asBoolean(procedureMat)
    memberProfit = json["memberProfit"].asBoolean(memberProfit)
    getCustomer = json["getCustomer"].asBoolean(getCustomer)
    customerDel = json["customerDel"].asBoolean(customerDel)
    customerFail = json["customerFail"].asBoolean(customerFail)
    customerSearch = json["customerSearch"].asBoolean(customerSearch)
    getMycustomer = json["getMycustomer"].asBoolean(getMycustomer)
    customerApprover = json["customerApprover"].asBoolean(customerApprover)
    useContract = json["useContract"].asBoolean(useContract)
    contractModel1 = json["contractModel1"].asBoolean(contractModel1)
    contractModel2 = json["contractModel2"].asBoolean(contractModel2)
    contractModel3 = json["contractModel3"].asBoolean(contractModel3)
    contractCustom = json["contractCustom"].asBoolean(contractCustom)
    manageContract = json["manageContract"].asBoolean(manageContract)
    attendanceStatus = json["attendanceStatus"].asBoolean(attendanceStatus)
    syncShopOwner = json["syncShopOwner"].asBoolean(syncShopOwner)
    uncleared = json["uncleared"].asBoolean(uncleared)
    customItem = json["customItem"].asBoolean(customItem)
    sendAssess = json["sendAssess"].asBoolean(sendAssess)
    modifyDoc = json["modifyDoc"].asBoolean(modifyDoc)
    roleModify = json["roleModify"].asBoolean(roleModify)
    uptAppr = json["uptAppr"].asBoolean(uptAppr)
    makeSg = json["makeSg"].asBoolean(makeSg)
    makeXs = json["makeXs"].asBoolean(makeXs)
    makeZzs = json["makeZzs"].asBoolean(makeZzs)
    makeOw = json["makeOw"].asBoolean(makeOw)
    getSg = json["getSg"].asBoolean(getSg)
    getXs = json["getXs"].asBoolean(getXs)
    getZzs = json["getZzs"].asBoolean(getZzs)
    getOw = json["getOw"].asBoolean(getOw)
    cancelFp = json["cancelFp"].asBoolean(cancelFp)
    printFp = json["printFp"].asBoolean(printFp)
    detectSort = json["detectSort"].asBoolean(detectSort)
    showChuru = json["showChuru"].asBoolean(showChuru)
    showFinance = json["showFinance"].asBoolean(showFinance)
    finance = json["finance"] ?: finance
    customizedImg = json["customizedImg"].asBoolean(customizedImg)
    citywideReview = json["citywideReview"].asBoolean(citywideReview)
    citywideHandle = json["citywideHandle"].asBoolean(citywideHandle)
    needGhgsh = json["needGhgsh"].asBoolean(needGhgsh)
}

/**
 * A missing userId gives 0, and the other fields become empty strings.
 */
internal fun Map<String, Any?>.toOwnerInfo(): OwnerInfo {
    return OwnerInfo(
        phone = this["phone"].asString(),
        nickname = this["nickname"].asString(),
        vip = this["vip"].asString(),
        userId = this["userId"].asLong()
    )
}

/**
 * A blank name falls back to nickname. If both are missing, the result is an empty string.
 */
internal fun Map<String, Any?>.displayName(): String {
    return this["name"].asString().ifBlank { this["nickname"].asString() }
}

/**
 * Falls back to portraitUrl when portrait is blank.
 */
internal fun Map<String, Any?>.portraitText(): String {
    return this["portrait"].asString().ifBlank { this["portraitUrl"].asString() }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = this[key].asMapList()

/**
 * The Map branch casts without checking key types. A String is treated as serialized JSON, so an
 * owner or bookset stored as text still becomes a map.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            this as Map<String, Any?>
        }
        is JSONObject -> this.toMap()
        // Strings are parsed as JSON objects; unparseable text yields null
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that are not objects are dropped, so a mixed array yields only its object entries.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until this.length()).mapNotNull { index -> this.opt(index).asMap() }
        else -> emptyList()
    }
}

/**
 * Drops null and JSONObject.NULL elements. Nested JSONObject items are returned unconverted. The
 * JSONArray branch matters because toMap leaves arrays as JSONArray.
 */
private fun Any?.asList(): List<Any> {
    return when (this) {
        is List<*> -> mapNotNull { it }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            when (val item = opt(index)) {
                null, JSONObject.NULL -> null
                else -> item
            }
        }
        else -> emptyList()
    }
}

/**
 * Blank input, invalid text and valid JSON that is not an object (such as "[1,2]") all give an
 * empty map.
 */
internal fun String.parseJsonMap(): Map<String, Any?> {
    if (isBlank()) return emptyMap()
    return runCatching { JSONObject(this).toMap() }.getOrDefault(emptyMap())
}

/**
 * Recurses into nested objects but leaves arrays as JSONArray. JSON null becomes Kotlin null, so
 * callers can use plain null checks. The linked map keeps the key order that keys() returned.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = when (val raw = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> raw.toMap()
            else -> raw
        }
        map[key] = value
    }
    return map
}

/**
 * Numbers are truncated toward zero (3.9 gives 3), while the string "3.9" fails toIntOrNull and
 * yields defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Like asInt but 64-bit, so string ids such as "123" parse, and empty or non-numeric text gives
 * the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any number whose integer part is not 0 is true, so 0.5 truncates to 0 and is false. Strings are
 * trimmed and lowercased, so " TRUE " is true, while "yes" falls back to defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Other types go through toString, so 12 becomes "12" and 12.0 becomes "12.0". Null and JSON null
 * use the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        null, JSONObject.NULL -> defaultValue
        else -> this.toString()
    }
}
