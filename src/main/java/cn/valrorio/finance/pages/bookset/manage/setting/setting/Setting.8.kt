package cn.valrorio.finance.pages.bookset.manage.setting.setting

import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the last arguments set; setting new ones replaces them, and null means none.
 */
private val settingRouteArgumentsStore = MutableStateFlow<Map<String, Any?>?>(null)

internal fun setSettingRouteArguments(params: Map<String, Any?>?) {
    settingRouteArgumentsStore.value = params
}

internal fun getSettingRouteArguments(): Map<String, Any?>? {
    return settingRouteArgumentsStore.value
}

private suspend fun loadCurrentBooksetFromLocalDb(): Bookset? {
    val userId = getUserService().getRuntimeUserId()
    val bsId = getBooksetManagerService().getCurrentBsId()
    // A missing user or bookset id is zero or negative, and the lookup is skipped.
    if (userId <= 0L || bsId <= 0L) return null

    val entity = dbManager.listBooksetEntities().firstOrNull {
        it.userId == userId && it.bsId == bsId
    } ?: return null

    // jsonData holds the text written by toBooksetEntity. Numbers come back from the parser as
    // Long, which the asInt and asLong readers accept.
    val fromJson = asMap(entity.jsonData)?.let { toBookset(it) }
    return if (fromJson != null && fromJson.bsId > 0L) {
        fromJson
    } else {
        Bookset(
            uid = entity.uid,
            bsId = entity.bsId,
            name = entity.name,
            members = entity.members,
            role = entity.role,
            date = entity.date
        )
    }
}

private fun parseBooksetFromParams(params: Map<String, Any?>): Bookset {
    // Arguments may be wrapped under "param" as a map or as JSON text, and the bookset may sit
    // under "bookset" or be the arguments map itself.
    val arguments = asMap(params["param"]) ?: params
    return asBookset(arguments["bookset"] ?: arguments)
}

private fun asBookset(value: Any?): Bookset {
    if (value is Bookset) {
        return snapshot(value)
    }
    val map = asMap(value) ?: return Bookset()
    return toBookset(map) ?: Bookset()
}

private fun normalized(source: Bookset): Bookset {
    // Changes are made on the result of snapshot, never on source.
    val bookset = snapshot(source)
    // A zero or negative encLevel becomes 4, and an empty encoder becomes 4, 2, 2, 2.
    if (bookset.encLevel <= 0) bookset.encLevel = 4
    if (bookset.encoder.isEmpty()) bookset.encoder = listOf(4L, 2L, 2L, 2L)
    return bookset
}

private fun snapshot(bookset: Bookset): Bookset {
    // Lists are rebuilt with toList and map, and each nested object goes through copy().
    return bookset.copy(
        bookIds = bookset.bookIds.toList(),
        encoder = bookset.encoder.toList(),
        account = bookset.account.copy(),
        corp = bookset.corp.copy(),
        books = bookset.books.map { it.copy() },
        memberList = bookset.memberList.map { it.copy() },
        creator = bookset.creator.copy()
    )
}

private fun toBooksetEntity(
    bookset: Bookset,
    userId: Long
): BooksetEntity {
    return BooksetEntity(
        userId = userId,
        bsId = bookset.bsId,
        name = bookset.name,
        members = bookset.members,
        uid = bookset.uid,
        role = bookset.role,
        date = bookset.date,
        jsonData = toJsonString(bookset.toMapValue())
    )
}

private fun buildDateOptions(): List<PickerItem> {
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // Gives 51 years, from next year down to 49 years back, each with periods 1 to 12, so index 1
    // is always the current year.
    return ((currentYear + 1) downTo (currentYear - 49)).map { year ->
        PickerItem(
            label = "${year}年",
            value = year.toString(),
            children = (1..12).map { period ->
                PickerItem(
                    label = "${period}期",
                    value = period.toString()
                )
            }
        )
    }
}

private fun findDateIndexes(
    dateOptions: List<PickerItem>,
    date: String
): List<Int> {
    if (date.isBlank()) {
        // With no date, the current year at index 1 and its first period are selected.
        return listOf(if (dateOptions.size > 1) 1 else 0, 0)
    }
    val parts = date.split("-")
    val year = parts.getOrNull(0).orEmpty()
    // The period goes through Int, so "03" matches the option value "3".
    val period = parts.getOrNull(1)?.toIntOrNull()?.toString().orEmpty()

    val yearIndex = dateOptions.indexOfFirst { it.value == year }.takeIf { it >= 0 }
        ?: if (dateOptions.size > 1) 1 else 0
    val periodIndex = (dateOptions.getOrNull(yearIndex)?.children.orEmpty())
        .indexOfFirst { it.value == period }
        .coerceAtLeast(0)

    return listOf(yearIndex, periodIndex)
}

private fun String.toPeriodText(): String {
    if (trim().isEmpty()) return ""
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val period = parts.getOrNull(1)?.toIntOrNull() ?: 0
    // A blank year, or a period that is missing, not a number, or not positive, gives empty text;
    // a period "03" is shown as 第3期.
    if (year.isBlank() || period <= 0) return ""
    return "${year}年第${period}期"
}

private fun toBookset(map: Map<String, Any?>): Bookset? {
    val bsId = map["bsId"].asLong()
    // Without a positive bsId the map is not taken as a bookset, and callers use their own
    // fallback.
    if (bsId <= 0L) return null
    return Bookset(
        uid = map["uid"].asLong(),
        bsId = bsId,
        name = map["name"].asString(),
        sname = map["sname"].asString(),
        date = map["date"].asString(),
        rule = map["rule"].asInt(),
        type = map["type"].asInt(),
        uptAuth = map["uptAuth"].asBoolean(),
        isAppr = map["isAppr"].asBoolean(),
        useCar = map["useCar"].asBoolean(),
        bookIds = map["bookIds"].asLongList(),
        role = map["role"].asString(),
        roleId = map["roleId"].asLong(),
        pwd = map["pwd"].asString(),
        encLevel = map["encLevel"].asInt(),
        encoder = map["encoder"].asLongList(),
        account = asMap(map["account"])?.let { toBooksetAccount(it) }
            ?: BooksetAccount(),
        corp = asMap(map["corp"])?.let { toBooksetCorp(it) }
            ?: BooksetCorp(),
        books = asMapList(map["books"]).map { toBookLink(it) },
        members = map["members"].asInt(),
        memberList = asMapList(map["memberList"]).map { toBooksetMember(it) },
        creator = asMap(map["creator"])?.let { toBooksetCreator(it) }
            ?: BooksetCreator()
    )
}

private fun toBooksetAccount(map: Map<String, Any?>): BooksetAccount {
    return BooksetAccount(
        taxNum = map["taxNum"].asString(),
        taxPwd = map["taxPwd"].asString(),
        address = map["address"].asString(),
        name = map["name"].asString(),
        phone = map["phone"].asString(),
        pwd = map["pwd"].asString()
    )
}

private fun BooksetAccount.toMapValue(): Map<String, Any?> = mapOf(
    "taxNum" to taxNum,
    "taxPwd" to taxPwd,
    "address" to address,
    "name" to name,
    "phone" to phone,
    "pwd" to pwd
)

private fun toBooksetCorp(map: Map<String, Any?>): BooksetCorp {
    return BooksetCorp(
        code = map["code"].asString(),
        legalPerson = map["legalPerson"].asString(),
        legalPhone = map["legalPhone"].asString(),
        person = map["person"].asString(),
        phone = map["phone"].asString(),
        address = map["address"].asString(),
        email = map["email"].asString(),
        number = map["number"].asString()
    )
}

private fun BooksetCorp.toMapValue(): Map<String, Any?> = mapOf(
    "code" to code,
    "legalPerson" to legalPerson,
    "legalPhone" to legalPhone,
    "person" to person,
    "phone" to phone,
    "address" to address,
    "email" to email,
    "number" to number
)

private fun toBooksetCreator(map: Map<String, Any?>): BooksetCreator {
    return BooksetCreator(
        uid = map["uid"].asLong(),
        name = map["name"].asString(),
        phone = map["phone"].asString(),
        avatar = map["avatar"].asString()
    )
}

private fun toBooksetMember(map: Map<String, Any?>): BooksetMember {
    return BooksetMember(
        id = map["id"].asLong(),
        bsId = map["bsId"].asLong(),
        uid = map["uid"].asLong(),
        name = map["name"].asString(),
        alias = map["alias"].asString(),
        phone = map["phone"].asString(),
        avatar = map["avatar"].asString(),
        role = map["role"].asString(),
        roleId = map["roleId"].asLong(),
        uptAuth = map["uptAuth"].asBoolean(),
        master = map["master"].asBoolean()
    )
}

private fun toBookLink(map: Map<String, Any?>): BookLink {
    return BookLink(
        bsId = map["bsId"].asLong(),
        bookId = map["bookId"].asLong(),
        bookName = map["bookName"].asString(),
        booksetName = map["booksetName"].asString()
    )
}

private fun Bookset.toMapValue(): Map<String, Any?> = mapOf(
    "uid" to uid,
    "bsId" to bsId,
    "name" to name,
    "sname" to sname,
    "date" to date,
    "rule" to rule,
    "type" to type,
    "uptAuth" to uptAuth,
    "isAppr" to isAppr,
    "useCar" to useCar,
    "bookIds" to bookIds,
    "role" to role,
    "roleId" to roleId,
    "pwd" to pwd,
    "encLevel" to encLevel,
    "encoder" to encoder,
    "account" to account.toMapValue(),
    "corp" to corp.toMapValue(),
    "books" to books.map { it.toMapValue() },
    "members" to members,
    "memberList" to memberList.map { it.toMapValue() },
    "creator" to creator.toMapValue()
)

private fun BooksetMember.toMapValue(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "uid" to uid,
    "name" to name,
    "alias" to alias,
    "phone" to phone,
    "avatar" to avatar,
    "role" to role,
    "roleId" to roleId,
    "uptAuth" to uptAuth,
    "master" to master
)

private fun BooksetCreator.toMapValue(): Map<String, Any?> = mapOf(
    "uid" to uid,
    "name" to name,
    "phone" to phone,
    "avatar" to avatar
)

private fun BookLink.toMapValue(): Map<String, Any?> = mapOf(
    "bsId" to bsId,
    "bookId" to bookId,
    "bookName" to bookName,
    "booksetName" to booksetName
)

// JSON 文本先解析再按 Map 读取。
private fun asMap(value: Any?): Map<String, Any?>? {
    // JSON text is parsed first, so a nested object stored as a string is still read as a map.
    if (value is String) return asMap(parseJsonValue(value))
    return value as? Map<String, Any?>
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    // Entries that are not maps are dropped.
    return (value as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }
}

private fun Any?.asLongList(): List<Long> {
    // asLong never returns null, so no entry is dropped here; non-numeric entries become 0.
    return (this as? List<*>).orEmpty().mapNotNull { it.asLong() }
}

// JSON 配置中的数字没有固定类型，统一转换能避免 Int/Long 读取异常。
private fun Any?.asLong(default: Long = 0L): Long {
    return (this as? Number)?.toLong()
        ?: (this as? String)?.toLongOrNull()
        ?: default
}

private fun Any?.asInt(default: Int = 0): Int {
    return (this as? Number)?.toInt()
        ?: (this as? String)?.toIntOrNull()
        ?: default
}

private fun Any?.asString(default: String = ""): String {
    // Only real strings are kept; a number gives the default, not its digits.
    return (this as? String) ?: default
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    // Only a real Boolean counts, so the string "true" reads as false.
    return this as? Boolean ?: default
}

private fun openAuthRestrictedSetting(target: Class<*>) {
    // Does nothing when no callback instance is registered.
    val callback = SettingRenderCallback.currentInstance ?: return
    if (!isAuthenticated) {
        callback.showToast("未登录，无法使用")
        return
    }
    if (currentRole < SettingRoleAdmin) {
        callback.showToast("权限不足，无法使用")
        return
    }
    // This check runs after the admin check above, and also blocks a normal role whose level is 1
    // or higher.
    if (currentRole == SettingRoleNormal && currentLevel >= 1) {
        callback.showToast("权限不足，无法使用")
        return
    }
    callback.openPage(
        target,
        mapOf(
            "roleId" to currentRole,
            "roleName" to currentUser.roleName,
            "booksetStatus" to currentUser.booksetStatus,
            "pwdStatus" to "",
            "pwdUptDate" to "",
            "RoleLevel" to currentLevel,
            "Role" to currentUser.role
        )
    )
}

private fun toJsonString(value: Any?): String {
    // Map keys are written with toString, and any value that is not null, a string, a number, a
    // boolean, a map or a list is written as its quoted toString.
    return when (value) {
        null -> "null"
        is String -> "\"${value.escapeJsonText()}\""
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { (key, item) ->
            "\"${key.toString().escapeJsonText()}\":${toJsonString(item)}"
        }
        is List<*> -> value.joinToString(prefix = "[", postfix = "]") { toJsonString(it) }
        else -> "\"${value.toString().escapeJsonText()}\""
    }
}

private fun parseJsonValue(jsonText: String): Any? {
    val index = jsonIndex(jsonText).index
    val result = parseJsonAt(jsonText, index)
    return result.value
}

private data class JsonParseResult(val value: Any?, val nextIndex: Int)

/**
 * Returns the index of the first non-whitespace character at or after index, or the text length
 * when only whitespace is left.
 */
private tailrec fun jsonIndex(jsonText: String, index: Int = 0): IndexHolder {
    if (index >= jsonText.length || !jsonText[index].isWhitespace()) {
        return IndexHolder(index)
    }
    return jsonIndex(jsonText, index + 1)
}

private data class IndexHolder(val index: Int)

private fun parseJsonAt(jsonText: String, startIndex: Int): JsonParseResult {
    if (startIndex >= jsonText.length) {
        return JsonParseResult(null, startIndex)
    }
    return when (jsonText[startIndex]) {
        '{' -> parseJsonObject(jsonText, startIndex)
        '[' -> parseJsonArray(jsonText, startIndex)
        '"' -> parseJsonString(jsonText, startIndex)
        'n' -> JsonParseResult(null, startIndex + 4)
        't' -> JsonParseResult(true, startIndex + 4)
        'f' -> JsonParseResult(false, startIndex + 5)
        else -> parseJsonNumber(jsonText, startIndex)
    }
}

private fun parseJsonObject(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val result = mutableMapOf<String, Any?>()
    var nextIndex = jsonIndex(jsonText, startIndex + 1).index

    while (nextIndex < jsonText.length && jsonText[nextIndex] != '}') {
        val keyResult = parseJsonString(jsonText, nextIndex)
        nextIndex = jsonIndex(jsonText, keyResult.nextIndex).index
        // Steps over one character, the ':' after the key, without checking what it is.
        nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        val valueResult = parseJsonAt(jsonText, nextIndex)
        // A repeated key keeps the value that appears last.
        result[keyResult.value.toString()] = valueResult.value
        nextIndex = jsonIndex(jsonText, valueResult.nextIndex).index
        // A comma between members is optional, so "{\"a\":1 \"b\":2}" is read as two entries.
        if (jsonText.getOrNull(nextIndex) == ',') {
            nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        }
    }

    // The +1 moves past the closing brace.
    return JsonParseResult(result, nextIndex + 1)
}

private fun parseJsonArray(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val result = mutableListOf<Any?>()
    var nextIndex = jsonIndex(jsonText, startIndex + 1).index

    while (nextIndex < jsonText.length && jsonText[nextIndex] != ']') {
        val valueResult = parseJsonAt(jsonText, nextIndex)
        result += valueResult.value
        nextIndex = jsonIndex(jsonText, valueResult.nextIndex).index
        if (jsonText.getOrNull(nextIndex) == ',') {
            nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        }
    }

    return JsonParseResult(result, nextIndex + 1)
}

private fun parseJsonString(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val builder = StringBuilder()
    var nextIndex = startIndex + 1

    while (nextIndex < jsonText.length) {
        val current = jsonText[nextIndex]
        if (current == '"') {
            return JsonParseResult(builder.toString(), nextIndex + 1)
        }
        builder.append(
            if (current == '\\') {
                val replacement = when (jsonText.getOrNull(nextIndex + 1)) {
                    'r' -> '\r'
                    'n' -> '\n'
                    't' -> '\t'
                    'b' -> '\u0008'
                    'u' -> {
                        val code = jsonText.substring(nextIndex + 2, nextIndex + 6).toInt(16).toChar()
                        nextIndex += 4
                        code
                    }
                    '\\' -> '\\'
                    '/' -> '/'
                    '"' -> '"'
                    else -> jsonText.getOrElse(nextIndex + 1) { '\\' }
                }
                nextIndex += 1
                replacement
            } else {
                current
            }
        )
        nextIndex += 1
    }

    // A string with no closing quote returns everything read so far and ends at the end of the
    // text.
    return JsonParseResult(builder.toString(), nextIndex)
}

private fun parseJsonNumber(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val endIndex = generateSequence(startIndex) {
        it + 1
    }.firstOrNull {
        it >= jsonText.length || jsonText[it] !in "+-.0123456789eE"
    } ?: jsonText.length

    val text = jsonText.substring(startIndex, endIndex)
    // Whole numbers stay Long, others become Double, and text that is neither is kept as a String:
    // "12" gives 12L, "1.5" gives 1.5.
    val value = text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    return JsonParseResult(value, endIndex)
}

// JSON 中的特殊字符在序列化前需要转义。
private fun String.escapeJsonText(): String {
    val builder = StringBuilder(length + 8)
    this.forEach { char ->
        when (char) {
            '\\' -> builder.append("\\\\")
            '"' -> builder.append("\\\"")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '\t' -> builder.append("\\t")
            else -> builder.append(char)
        }
    }
    return builder.toString()
}

private fun isAllInternalSettingsDisabled(): Boolean {
    val public_uids = listOf(SETTING_UID_CAROWNER, SETTING_UID_APPROVERS, SETTING_UID_VOUCHER_APPROVERS)
    val flowSettings = listOf(
        SETTING_CAPTION_FEE_FLOW,
        SETTING_CAPTION_FOREL_FLOW,
        SETTING_CAPTION_CERT_FLOW,
        SETTING_CAPTION_DUTY_FLOW,
        SETTING_CAPTION_FILE_FLOW
    )
    // True when at least one entry of SettingDisabled or uids is neither a public uid nor a flow
    // caption.
    return (SettingDisabled + uids - public_uids.toSet() - flowSettings.toSet()).isNotEmpty()
}
