package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import cn.valrorio.common.services.booksetManagerService
import org.json.JSONObject

private fun Map<String, Any>.toCreateStaffFormState(): CreateStaffFormState {
    val model = this["itemObj"].asMap().orEmpty()
    val item = this["item"].asMap()
    val itemId = model["id"].asLong()
    // A positive id on "item" means editing, so the title reads, for example, "编辑职员". A missing or
    // zero id means adding.
    val editingId = item?.get("id").asLong()
    return CreateStaffFormState(
        (if (editingId > 0L) "编辑" else "新增") + model["type"].asString("职员"),
        booksetManagerService.currentBsId,
        this["event"].asString(),
        itemId,
        editingId,
        item?.get("num").asString().ifBlank { this["lastNum"].asString().ifBlank { "1" } },
        item?.get("name").asString(),
        item?.get("zjm").asString(),
        item?.get("sex").asString("男"),
        item?.get("departmentCode").asString().ifBlank {
            // Records that carry only departmentNum still fill the department code, so either key
            // works on the way in.
            item?.get("departmentNum").asString()
        },
        item?.get("departmentName").asString(),
        item?.get("job").asString(),
        item?.get("post").asString(),
        item?.get("phone").asString(),
        item?.get("birthDate").asString(),
        item?.get("inDate").asString(),
        item?.get("outDate").asString(),
        item?.get("comment").asString(),
        item?.get("isUsing").asBoolText()
    )
}

private fun CreateStaffFormState.toSavePropsJson(): String =
    JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("sex", sex)
        .put("departmentNum", departmentCode)
        .put("departmentCode", departmentCode)
        .put("departmentName", departmentName)
        .put("job", job)
        .put("post", post)
        .put("phone", phone)
        .put("birthDate", birthDate)
        .put("inDate", inDate)
        .put("outDate", outDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()

private fun CreateStaffFormState.toModifyEventData(): Map<String, Any> =
    mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "sex" to sex,
        "departmentNum" to departmentCode,
        "departmentCode" to departmentCode,
        "departmentName" to departmentName,
        "job" to job,
        "post" to post,
        "phone" to phone,
        "birthDate" to birthDate,
        "inDate" to inDate,
        "outDate" to outDate,
        "comment" to comment,
        "isUsing" to isUsing
    )

/**
 * "status" is read only when "code" is missing or not numeric. If both are absent the result is 0.
 */
private fun Map<String, Any>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())


private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> toJsonValue(opt(key)) }

private fun toJsonValue(value: Any?): Any? =
    when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        else -> value
    }

/**
 * A string that is not a valid JSON object gives null rather than throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (val source = this) {
        is Map<*, *> -> source.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> source.toMap()
        is String -> runCatching { JSONObject(source).toMap() }.getOrNull()
        else -> null
    }

/**
 * Blank strings fall back to the default, the same as null.
 */
private fun Any?.asString(default: String = ""): String =
    when (val source = this) {
        null, JSONObject.NULL -> default
        is String -> source.ifBlank { default }
        is Number, is Boolean -> source.toString()
        else -> default
    }

/**
 * Decimal strings are truncated, so "12.7" gives 12. Unparseable text gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long =
    when (val source = this) {
        is Number -> source.toLong()
        is String -> source.toLongOrNull()
            ?: source.toDoubleOrNull()?.toLong()
            ?: default
        is Boolean -> if (source) 1L else 0L
        else -> default
    }

private fun Any?.asInt(default: Int = 0): Int =
    when (val source = this) {
        is Number -> source.toInt()
        is String -> source.toIntOrNull()
            ?: source.toDoubleOrNull()?.toInt()
            ?: default
        is Boolean -> if (source) 1 else 0
        else -> default
    }

/**
 * Only the strings "true" and "1" count as true, so "TRUE" gives "false". Numbers are truncated
 * first, so 0.5 gives "false".
 */
private fun Any?.asBoolText(): String =
    when (val source = this) {
        is Boolean -> if (source) "true" else "false"
        is Number -> if (source.toInt() != 0) "true" else "false"
        is String -> if (source == "true" || source == "1") "true" else "false"
        else -> "false"
    }
