package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.common.services.bookService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

/**
 * Empty notepad with id 0, attributed to the current user and dated today.
 */
private fun createDeleteResetNotepad(): NotepadData {
    return NotepadData(
        id = 0L,
        content = "",
        imgList = emptyList(),
        person = NotepadPerson(name = currentUserName(), userId = currentUserId()),
        date = todayText()
    )
}

private fun ensurePerson(notepadData: NotepadData): NotepadData {
    val currentUserId = currentUserId()
    val currentUserName = currentUserName()
    // Fills only missing fields: a blank name, a userId of 0 or less, or a blank date.
    return notepadData.copy(
        person = notepadData.person.copy(
            name = notepadData.person.name.ifBlank { currentUserName },
            userId = if (notepadData.person.userId > 0L) notepadData.person.userId else currentUserId
        ),
        date = notepadData.date.ifBlank { todayText() }
    )
}

private fun refreshPersonForSave(notepadData: NotepadData, currentUserId: Long): NotepadData {
    val currentUserName = currentUserName()
    // The current user replaces the stored person whenever an id above 0 or a non-blank name is
    // known. Otherwise the stored person is kept. A non-blank date is kept as it is.
    val person = if (currentUserId > 0L || currentUserName.isNotBlank()) {
        NotepadPerson(name = currentUserName, userId = currentUserId)
    } else {
        notepadData.person
    }
    return notepadData.copy(
        person = person,
        date = notepadData.date.ifBlank { todayText() }
    )
}

private fun toRouteMap(notepadData: NotepadData): Map<String, Any?> {
    return linkedMapOf(
        "id" to notepadData.id,
        "content" to notepadData.content,
        "imgList" to notepadData.imgList,
        "person" to linkedMapOf(
            "name" to notepadData.person.name,
            "userId" to notepadData.person.userId
        ),
        "date" to notepadData.date
    )
}

private fun toJsonString(notepadData: NotepadData): String {
    return JSONObject(
        linkedMapOf<String, Any?>(
            "id" to notepadData.id,
            "content" to notepadData.content,
            "imgList" to JSONArray(notepadData.imgList),
            "person" to JSONObject(
                linkedMapOf<String, Any?>(
                    "name" to notepadData.person.name,
                    "userId" to notepadData.person.userId
                )
            ),
            "date" to notepadData.date
        )
    ).toString()
}

private fun toNotepadPageParams(params: Map<String, Any?>): NotepadPageParams {
    // The payload may be nested under "data", "params" or "param", tried in that order, and may be
    // a JSON string. Otherwise the top-level map is used.
    val pageData = asMap(params["data"])
        ?: asMap(params["params"])
        ?: asMap(params["param"])
        ?: params
    val type = asString(pageData["type"], "common").ifBlank { "common" }
    // Any type other than "personal" or "my", including unknown values, is treated as a common
    // notepad.
    val commonType = type != "personal" && type != "my"
    val book = asMap(pageData["book"])
    val bill = asMap(pageData["bill"]).orEmpty()
    val targetMap = asMap(pageData["target"])
    // Fallback chains try page data before bill data. A billId below 1 becomes 0. bookId falls
    // back to book.bookId, then to bookService.bookId. canModifyInfo is true when the key is
    // missing or null, but an unrecognised string gives false.
    return NotepadPageParams(
        type = type,
        title = if (commonType) "公共便签" else "个人便签",
        createTipText = asString(
            pageData["createTipText"],
            if (commonType) {
                "注：公共便签仅供合伙人以上身份的成员可见，员工身份不可见！（如需给员工及所有人查看，可将内容填写在“车辆标价”的“账本内部备注”里）。"
            } else {
                "注：个人便签内容仅自己可见。"
            }
        ),
        carSystem = asString(pageData["title"], asString(pageData["carSystem"], asString(bill["carSystem"]))),
        carTitleVerticalPadding = asInt(pageData["carTitleVerticalPadding"], if (commonType) 2 else 5),
        billType = asString(pageData["billType"], asString(bill["billType"])),
        firstLicenceDate = asString(pageData["firstLicenceDate"], asString(bill["firstLicenceDate"], asString(bill["firstLicenseDate"]))),
        departureDate = asString(pageData["departureDate"], asString(bill["departureDate"])),
        carType = asString(pageData["carType"], asString(bill["carType"])),
        truckType = asString(pageData["truckType"], asString(bill["truckType"])),
        zuowei = asString(pageData["zuoweishu"], asString(pageData["zuowei"], asString(bill["zuoweishu"], asString(bill["zuowei"])))),
        // First non-blank price among the known price keys, page data before bill data.
        carPrice = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice")
            .firstNotNullOfOrNull { key ->
                asString(pageData[key], asString(bill[key])).takeIf { it.isNotBlank() }
            }
            .orEmpty(),
        billId = asLong(pageData["billId"], 0L).takeIf { it > 0L } ?: 0L,
        bookId = asLong(pageData["bookId"], asLong(book?.get("bookId"), bookService.bookId)),
        imageRowHeight = asInt(pageData["imageRowHeight"], if (commonType) 67 else 65),
        canModifyInfo = pageData["canModifyInfo"]?.let { asBoolean(it) } ?: true,
        target = asString(targetMap?.get("name"), "").takeIf { it.isNotBlank() }?.let(::NotepadTargetInfo),
        closed = asBoolean(pageData["closed"], asBoolean(bill["closed"])),
        callbackId = asString(pageData["callbackId"], asString(pageData["event"])),
        notepad = toNotepadData(pageData["notepad"])
    )
}

private fun toNotepadData(value: Any?): NotepadData {
    // For non-map input, blank yields a fresh notepad for the current user dated today. Any other
    // text or number becomes the content, with the other fields at their defaults.
    val notepad = asMap(value)
        ?: return if (asString(value).isBlank()) createDeleteResetNotepad() else NotepadData(content = asString(value))
    val person = asMap(notepad["person"])
    return NotepadData(
        id = asLong(notepad["id"]),
        content = asString(notepad["content"]),
        imgList = asStringList(notepad["imgList"]),
        person = NotepadPerson(
            name = asString(person?.get("name")),
            userId = asLong(person?.get("userId"))
        ),
        date = asString(notepad["date"])
    )
}

private fun responseCode(responseMap: Map<String, Any?>): Int {
    // "code" wins. "status" is read only when "code" is absent or not numeric, and the result is 0
    // when neither is usable.
    return asInt(responseMap["code"], asInt(responseMap["status"]))
}

private fun asMap(value: Any?): Map<String, Any?>? {
    // Maps are cast without checking key types. Strings are parsed as JSON objects, and text that
    // does not parse gives null.
    return when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun asStringList(value: Any?): List<String> {
    // Entries are trimmed and blank ones dropped. Nested maps or lists become "" and are dropped
    // too.
    return when (value) {
        is List<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asString(value.opt(index)).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        is String -> {
            val text = value.trim()
            // Text starting with "[" is parsed as a JSON array, and a parse failure gives an empty
            // list rather than one entry. Other non-blank text becomes a single entry.
            if (text.startsWith("[")) {
                runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
            } else {
                listOf(text).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    // Maps, lists and JSONObject.NULL fall back to the default instead of being stringified.
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    // Fractions are truncated, so 12.9 gives 12, but the string "12.9" fails to parse and gives
    // the default.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // Numbers go through toInt, so 0.5 counts as false. Strings outside the listed words give the
    // default.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Nested JSON values become plain maps and lists, and JSONObject.NULL becomes null.
            put(key, normalizeJsonValue(opt(key)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

// Estimates the text area height: CJK characters count as full width, all others as half width.
private fun calculateTextAreaHeight(value: String): Int {
    val lineHeight = 28
    val lineSpace = 5
    val paddingHeight = 50
    val charsPerLine = 22
    val lineCount = value.split('\n').sumOf { line ->
        val effectiveLength = line.sumOf { char ->
            if (char in '\u4E00'..'\u9FA5') 1.0 else 0.5
        }
        // An empty line still takes one row. 23 CJK characters weigh 23.0 and take 2 rows, while
        // 44 Latin characters weigh 22.0 and take only 1.
        if (effectiveLength == 0.0) 1 else kotlin.math.ceil(effectiveLength / charsPerLine).toInt()
    }
    // Returns half the summed pixel height, never below 150. 10 lines give (280 + 45 + 50) / 2 =
    // 187, while 7 lines give only 138 and stay at 150.
    return max((lineCount * lineHeight + (lineCount - 1) * lineSpace + paddingHeight) / 2, 150)
}
