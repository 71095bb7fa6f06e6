package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.models.getMsgTypeText
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.utils.normalizeMessageConversationType
import org.json.JSONArray
import org.json.JSONObject

private fun resolveSystemAlertMessage(item: MessageDetailData): String {
    val data = item.raw
    // Top-level fields win over nested ones; item.content is tried first, and an empty or
    // all-whitespace value falls through to the next candidate.
    val direct = firstNonEmptyText(
        item.content,
        data["content"],
        data["message"],
        data["msg"],
        data["target"],
        data["title"]
    )
    if (direct.isNotBlank()) return direct

    // A string holding JSON is parsed into a map here, so a nested object is found whether the raw
    // field arrived as a map, a JSONObject or serialized text.
    val contentMap = data["content"].asMap() ?: data["content"].asJsonMap()
    if (contentMap != null) {
        val nested = firstNonEmptyText(
            contentMap["content"],
            contentMap["text"],
            contentMap["message"],
            contentMap["msg"],
            contentMap["target"],
            contentMap["title"]
        )
        if (nested.isNotBlank()) return nested
    }

    val msgMap = data["msg"].asMap() ?: data["msg"].asJsonMap()
    if (msgMap != null) {
        val nested = firstNonEmptyText(
            msgMap["content"],
            msgMap["text"],
            msgMap["message"],
            msgMap["msg"]
        )
        if (nested.isNotBlank()) return nested
    }

    // This is the fallback shown when neither the top level nor the nested "content" or "msg"
    // objects yield any text.
    return "暂无内容"
}

private fun resolveMessageTypeTitle(messageType: String): String {
    val type = messageType.trim()
    if (type.isEmpty()) return ""
    if (isApplyAgencyStoreMessage(type)) return "申请加入店铺"
    if (isPreviewNoticeMessage(type)) return "客户浏览记录"
    // Both the type's raw value and its display text count as a match, and the literal title is
    // accepted as well, so an already-translated type maps to the same heading.
    if (matchMessageType(type, MsgType.TransferStoreRoot) || type == "重要通知-店铺创建人身份转让") {
        return "重要通知-店铺创建人身份转让"
    }
    if (matchMessageType(type, MsgType.DeleteCar) || type == "店铺下架车辆") {
        return "店铺下架车辆"
    }
    return getMsgTypeText(type)
}

private fun resolveItemMessageType(item: MessageDetailData): String {
    val msgMap = item.raw["msg"].asMap() ?: item.raw["msg"].asJsonMap()
    return firstNonEmptyText(
        item.messageType,
        msgMap?.get("messageType"),
        msgMap?.get("type"),
        item.raw["messageType"],
        item.raw["type"]
    )
}

private fun matchMessageType(messageType: String, type: MsgType): Boolean {
    val raw = messageType.trim()
    if (raw.isEmpty()) return false
    // The type matches either its raw value or its display text, so callers may pass either form.
    return raw == type.value || raw == getMsgTypeText(type.value)
}

private fun matchAnyMessageType(messageType: String, types: Set<MsgType>): Boolean {
    return types.any { matchMessageType(messageType, it) }
}

private fun isApplyAgencyStoreMessage(messageType: String): Boolean {
    val raw = messageType.trim()
    return matchMessageType(raw, MsgType.ApplyAgencyStore) ||
        raw == "申请加入店铺" ||
        raw == "申请代理店铺"
}

private fun isPreviewNoticeMessage(messageType: String): Boolean {
    val raw = messageType.trim()
    return matchMessageType(raw, MsgType.PreviewNotice) ||
        raw == "客户浏览轨迹" ||
        raw == "客户浏览记录"
}

private fun hasCustomerMessageType(item: MessageDetailData): Boolean {
    val itemType = resolveItemMessageType(item)
    val itemTitle = firstNonEmptyText(item.raw["type"], item.raw["title"])
    // Preview notices are excluded first because their type text "客户浏览记录" contains "客户" and would
    // otherwise match the substring check below.
    if (isPreviewNoticeMessage(itemType) || isPreviewNoticeMessage(itemTitle)) {
        return false
    }
    return itemType.contains("客户") || itemTitle.contains("客户")
}

private fun resolveFetchTypes(state: MsgMessagePageState): List<String> {
    val types = mutableListOf<String>()
    // Order is kept and duplicates are dropped by appendFetchType, so the page's own type comes
    // first and a title equal to it is not sent twice.
    appendFetchType(types, state.msgType)
    appendFetchType(types, state.title)
    if (state.msgType.contains("系统") || state.title.contains("系统")) {
        appendFetchType(types, "系统")
        appendFetchType(types, MsgType.SysNotice.value)
    }
    if (isCustomerConversation(state)) {
        appendFetchType(types, "客户")
    }
    // "消息" is used only when neither the state nor the system or customer rules produced any type.
    if (types.isEmpty()) {
        appendFetchType(types, "消息")
    }
    return types
}

private fun appendFetchType(types: MutableList<String>, rawType: String) {
    val type = rawType.trim()
    if (type.isNotEmpty() && !types.contains(type)) {
        types.add(type)
    }
}

private fun isCustomerConversation(state: MsgMessagePageState): Boolean {
    return normalizeMessageConversationType(state.msgType, state.title) == "客户"
}

private fun Map<String, Any?>.toMessageDetailData(): MessageDetailData {
    val msgOwner = this["msgOwner"].asMap()
    val msgContent = this["msg"].asMap() ?: this["msg"].asJsonMap()
    return MessageDetailData(
        messageId = this["messageId"].asLong(
            this["id"].asLong()
        ),
        messageType = firstNonEmptyText(
            msgContent?.get("messageType"),
            msgContent?.get("type"),
            this["messageType"],
            this["type"]
        ),
        content = firstNonEmptyText(
            this["content"],
            msgContent?.get("content"),
            this["message"],
            this["msg"]
        ),
        date = this["date"].asText(),
        status = this["status"].asText(),
        target = firstNonEmptyText(
            this["target"],
            msgContent?.get("target")
        ),
        portrait = msgOwner?.get("portrait").asText().ifBlank {
            firstNonEmptyText(
                this["portrait"],
                msgContent?.get("portrait")
            )
        },
        raw = this
    )
}

private fun resolveMessageIdValue(route: Map<String, Any?>): String {
    val numericId = route["id"].asLong()
    // Only a positive numeric id is taken; 0 or a negative id falls through to idText, then to the
    // id as text (skipping "0"), then to messageId.
    if (numericId > 0L) return numericId.toString()

    val idText = route["idText"].asText().trim()
    if (idText.isNotEmpty()) return idText

    val id = route["id"].asText().trim()
    // The literal "0" is excluded so that a default zero id never counts as a real identifier.
    if (id.isNotEmpty() && id != "0") return id

    return route["messageId"].asText().trim()
}

private fun normalizeRouteType(rawType: String, rawTitle: String): String {
    return normalizeMessageConversationType(rawType, rawTitle)
}

private fun normalizeRoutePath(route: String): String {
    var path = route.trim()
    // The query is cut before the fragment, so "/a/b?x=1#y" becomes "a/b"; every leading slash is
    // then removed.
    val queryIndex = path.indexOf('?')
    if (queryIndex >= 0) {
        path = path.substring(0, queryIndex)
    }
    val hashIndex = path.indexOf('#')
    if (hashIndex >= 0) {
        path = path.substring(0, hashIndex)
    }
    while (path.startsWith("/")) {
        path = path.substring(1)
    }
    return path.trim()
}

private fun Map<String, Any?>.toStableRouteKey(): String {
    val parts = listOf(
        this["id"].asText(),
        this["idText"].asText(),
        this["messageId"].asText(),
        this["type"].asText(),
        this["title"].asText()
    )
    // Missing fields become empty strings, so keys keep the same number of "|" separators; for
    // example id 5 with only type "客户" gives "5||||客户" plus an empty title.
    return parts.joinToString("|")
}

private fun firstNonEmptyText(vararg values: Any?): String {
    for (value in values) {
        val text = value.asText().trim()
        if (text.isNotEmpty()) return text
    }
    return ""
}

private fun firstNonZeroLong(vararg values: Any?): Long {
    for (value in values) {
        val number = value.asLong()
        if (number > 0L) return number
    }
    return 0L
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> this.asJsonMap()

        else -> null
    }
}

private fun Any?.asJsonMap(): Map<String, Any?>? {
    if (this !is String) return null
    val text: String = this
    return runCatching {
        JSONObject(text).toMap()
    }.getOrNull()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = this.opt(key).normalizeJsonValue()
    }
    return map
}

private fun Any?.normalizeJsonValue(): Any? {
    val value = this
    return when (value) {
        // JSONObject.NULL is turned into a real null so callers can test values with plain null
        // checks.
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> List(value.length()) { index ->
            value.opt(index).normalizeJsonValue()
        }

        else -> value
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    val value = this
    // Types other than String, Number and Boolean, such as maps or lists, give defaultValue rather
    // than their toString form.
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    val value = this
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    val value = this
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "on" -> true
            "false", "0", "no", "off" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
