package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

/**
 * 剩余天数提示，例如 "（剩余3天）"；缺少 "天" 时自动补上，空白或为 "0" 时返回空串。
 */
private fun buildDaysTip(daysText: String): String {
    val trimmed = daysText.trim()
    // Trimmed first, so " 0 " also gives "".
    if (trimmed.isNotBlank() && trimmed != "0") {
        // Both "3" and "3天" yield "（剩余3天）".
        return "（剩余" + (if (!trimmed.endsWith("天")) trimmed + "天" else trimmed) + "）"
    }
    return ""
}
