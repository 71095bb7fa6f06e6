package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.R
import org.json.JSONArray
import org.json.JSONObject

data class BindBookInfo(
    val bookId: Long,
    val bookRole: String?
)

data class BindBooksetInfo(
    val bsId: Long,
    val booksetRule: Int,
    val booksetName: String?
)

data class SubjectBindItem(
    val item: String?,
    val type: Int,
    val jie: String?,
    val jieName: String?,
    val dai: String?,
    val daiName: String?
)

data class BindCustomItem(
    val itemName: String
)

data class BindSubItem(
    val name: String,
    val hint: String? = null
)

class SubjectsBindException(message: String) : Exception(message)

@Composable
private fun BoundSubjectLine(
    text: String,
    linked: Boolean,
    iconRes: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // The weighted spacer pushes the icon and text to the right edge.
        Spacer(modifier = Modifier.weight(1f))

        if (linked) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 7.5.dp)
                    .size(16.dp)
            )
        }

        Text(
            text = text,
            fontSize = displayService.getFontSize(14f).sp,
            color = colorResource(
                if (linked) R.color.color_000000 else R.color.color_8B8B8B
            ),
            textAlign = TextAlign.End,
            lineHeight = displayService.getFontSize(16f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.width(5.dp))
    }
}

private suspend fun fetchCustomItems(
    userId: Long,
    bookId: Long,
    type: String,
    status: String
): List<BindCustomItem> {
    val result = httpManager.post(
        "customItem/get/items",
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "itemType" to type,
            "parent" to ""
        )
    )

    val code = responseCode(result)
    // Any code other than 200 throws, using the server "msg" or a default text.
    if (code != 200) {
        throw SubjectsBindException(asString(result["msg"], "获取项目失败"))
    }

    val payload = resolveCustomItemsPayload(result["data"])
    return extractCustomItems(payload, status)
}

private fun buildSubs(
    rawList: List<BindCustomItem>,
    isIncome: Boolean
): List<BindSubItem> {
    // This synthetic entry always comes first, even when rawList is empty, so the result always
    // has at least one item.
    val special = BindSubItem(
        name = if (isIncome) "__所有收入项目的定金" else "__所有支出项目的定金",
        hint = if (isIncome) "即：第1笔收款金额小于收入项目总金额的账单" else "即：第1笔付款金额小于支出项目总金额的账单"
    )

    // Blank item names are skipped, and only the name is carried over.
    val others = rawList
        .mapNotNull { item ->
            item.itemName.takeIf { it.isNotBlank() }?.let {
                BindSubItem(name = it)
            }
        }

    return listOf(special) + others
}

private fun toBindBookInfo(value: Map<String, Any?>): BindBookInfo {
    return BindBookInfo(
        bookId = asLong(value["bookId"]),
        bookRole = asString(value["bookRole"])
    )
}

private fun toBindBooksetInfo(value: Map<String, Any?>): BindBooksetInfo {
    // "rule" and "name" are the fallback keys when the booksetRule and booksetName keys are
    // absent.
    return BindBooksetInfo(
        bsId = asLong(value["bsId"]),
        booksetRule = asInt(value["booksetRule"], asInt(value["rule"])),
        booksetName = asString(value["booksetName"], asString(value["name"]))
    )
}

private fun toSubjectBindItem(value: Map<String, Any?>): SubjectBindItem {
    return SubjectBindItem(
        item = asString(value["item"]),
        type = asInt(value["type"]),
        jie = asString(value["jie"]),
        jieName = asString(value["jieName"]),
        dai = asString(value["dai"]),
        daiName = asString(value["daiName"])
    )
}

private fun toBindCustomItem(value: Map<String, Any?>): BindCustomItem {
    return BindCustomItem(
        itemName = asString(value["itemName"], asString(value["name"]))
    )
}

/**
 * These keys match the primary keys that toBindBooksetInfo reads, so the map converts back into
 * the same info.
 */
private fun toRouteMap(value: BindBooksetInfo): Map<String, Any?> {
    return mapOf(
        "bsId" to value.bsId,
        "booksetRule" to value.booksetRule,
        "booksetName" to value.booksetName
    )
}

// Unwraps a nested "data" object when the payload carries one.
private fun resolveCustomItemsPayload(data: Any?): Any? {
    val map = asMap(data) ?: return data
    return map["data"] ?: data
}

/**
 * A top-level list is used as is and ignores status. Otherwise status picks the list field: "支出"
 * reads costItems, "收入" reads saleItems, and anything else reads items.
 */
private fun extractCustomItems(payload: Any?, status: String): List<BindCustomItem> {
    val list = asMapList(payload)
    if (list.isNotEmpty()) {
        return list.map { toBindCustomItem(it) }
    }

    val map = asMap(payload) ?: return emptyList()
    val source = when (status) {
        "支出" -> map["costItems"]
        "收入" -> map["saleItems"]
        else -> map["items"]
    }

    return asMapList(source).map { toBindCustomItem(it) }
}

/**
 * A null response gives 0, which callers treat as a failure because it is not 200. The "status"
 * value is passed as the fallback for "code".
 */
private fun responseCode(response: Map<String, Any?>?): Int {
    if (response == null) return 0
    val code = asLong(response["code"], asLong(response["status"]))
    return code.toInt()
}

private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?>? {
    return asMap(source[key])
}

/**
 * Map keys are turned into strings; if two keys print the same, the later entry wins. A string is
 * parsed as JSON object text, and unparsable text yields null rather than an exception.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            value.entries.associate { "${it.key}" to it.value }
        }
        is JSONObject -> {
            value.toMap()
        }
        is String -> {
            runCatching { JSONObject(value).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that cannot become maps are dropped, so the result may be shorter than the input.
 * Unparsable JSON array text yields an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        }
        is String -> {
            runCatching { asMapList(JSONArray(value)) }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(opt(index).toJsonValue())
        }
    }
}
