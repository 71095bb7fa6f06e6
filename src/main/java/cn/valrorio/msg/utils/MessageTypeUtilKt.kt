/*
 * Maps free-form message type and title values onto a fixed set of Chinese conversation
 * categories, then derives display titles and category checks from them.
 * normalizeMessageConversationType passes text from messageText into canonicalMessageType and
 * falls back to the title only when the type is empty. The other public functions build on that
 * normalized result.
 */
package cn.valrorio.msg.utils

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.models.getMsgTypeText

fun normalizeMessageConversationType(
    rawType: Any?,
    rawTitle: Any? = null,
): String {
    val typeCandidate = rawType.messageText().trim()
    canonicalMessageType(typeCandidate)?.let { return it }
    // An unrecognised non-empty type is returned unchanged, so the title is not consulted in that
    // case.
    if (typeCandidate.isNotEmpty()) return typeCandidate

    val titleCandidate = rawTitle.messageText().trim()
    return canonicalMessageType(titleCandidate).orEmpty()
}

fun resolveMessageConversationTitle(
    rawTitle: Any?,
    normalizedType: String,
): String {
    val title = rawTitle.messageText().trim()
    if (title.isNotEmpty()) return title

    // Re-normalizing maps aliases, e.g. "system_notice" folds to "系统" and yields "系统通知"; unknown
    // types fall through as themselves.
    return when (normalizeMessageConversationType(normalizedType)) {
        "客户" -> "客户消息"
        "客服" -> "车商记客服"
        "微店" -> "店铺消息"
        "系统" -> "系统通知"
        else -> normalizedType.ifBlank { "消息" }
    }
}

fun isMessageRecordConversationType(rawType: String): Boolean =
    when (normalizeMessageConversationType(rawType)) {
        "客户",
        "微店",
        "批发",
        "系统",
        "账套",
        "账本",
        "车商内网",
        -> true

        else -> false
    }

fun isSystemMessageConversation(
    rawType: String,
    rawTitle: String = "",
): Boolean = normalizeMessageConversationType(
    rawType = rawType,
    rawTitle = rawTitle,
) == "系统"

private fun canonicalMessageType(text: String): String? {
    if (text.isBlank()) return null

    // Spaces, underscores and hyphens are stripped and case is folded, so "Shop-Msg" becomes
    // "shopmsg" and matches 微店.
    val key = text
        .replace(" ", "")
        .replace("_", "")
        .replace("-", "")
        .lowercase()

    return when {
        // The raw text, not the folded key, is compared against the SysNotice value and its
        // display text.
        text == MsgType.SysNotice.value ||
            text == getMsgTypeText(MsgType.SysNotice.value) ||
            key in setOf("系统", "系统通知", "系统消息", "sysnotice", "sysnoticemsg", "sysnoticemessage", "system", "systemnotice", "systemnotification", "systemmsg", "systemmessage") ->
            "系统"
        key in setOf("客户", "客户消息", "customer", "customermsg", "customermessage") ->
            "客户"
        key in setOf("客服", "咨询客服", "客服消息", "车商记客服", "我的客服", "service", "servicemsg", "servicemessage") ->
            "客服"
        key in setOf("账本", "账本消息", "账本通知", "book", "bookmsg", "bookmessage") ->
            "账本"
        key in setOf("账套", "账套消息", "账套通知", "bookset", "booksetmsg", "booksetmessage") ->
            "账套"
        key in setOf("微店", "店铺", "店铺消息", "店铺通知", "shop", "shopmsg", "shopmessage", "store", "storemsg", "storemessage") ->
            "微店"
        key in setOf("批发", "批发消息", "批发通知", "wholesale", "wholesalemsg", "wholesalemessage") ->
            "批发"
        key in setOf("聊天", "聊天消息", "chat", "chatmsg", "chatmessage") ->
            "聊天"
        key in setOf("车商内网", "同行内网", "内网消息", "citywide", "colleaguemsg", "colleaguemessage") ->
            "车商内网"
        else -> null
    }
}

/**
 * Other object types, including maps, read as empty rather than as their toString.
 */
private fun Any?.messageText(): String = when (this) {
    null -> ""
    is String -> this
    is Number, is Boolean -> toString()
    else -> ""
}
