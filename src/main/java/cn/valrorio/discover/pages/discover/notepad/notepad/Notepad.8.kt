package cn.valrorio.discover.pages.discover.notepad.notepad

import android.net.Uri
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList

private fun Any.toNotepadImageList(): List<String> {
    // imgList 可能是数组，也可能是逗号分隔的字符串，这里统一收成列表。
    val listValue = asStringList()
    if (listValue.isNotEmpty()) {
        return listValue
    }
    return asString()
        .split(',')
        .map(String::trim)
        .filter { it.isNotEmpty() && it != "[]" }
}

private fun List<NotepadUiItem>.mergeById(other: List<NotepadUiItem>): List<NotepadUiItem> {
    if (other.isEmpty()) return this
    val merged = toMutableList()
    other.forEach { newItem ->
        val index = merged.indexOfFirst { it.id > 0L && it.id == newItem.id }
        if (index >= 0) {
            merged[index] = newItem
        } else {
            merged.add(newItem)
        }
    }
    return merged
}

private fun NotepadUiItem.toRouteMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "name" to name,
        "date" to date,
        "dateStr" to dateStr,
        "content" to content,
        "imgList" to imgList,
        "isAlarm" to isAlarm,
        "alarmDate" to alarmDate,
        "period" to period
    )
}

internal fun NotepadUiItem.notepadPressKey(): String {
    // 有 id 时只用 id；没有 id 时用名称、日期和内容哈希拼出 key，不掺入 createDate。
    if (id > 0L) return "notepad_item_$id"
    // Fallback key for items without an id; items with equal name, date and content share a key.
    return "notepad_item_${name}_${date}_${content.hashCode()}"
}

private fun normalizeNotepadImageSrc(src: String): String {
    if (src.isBlank()) return ""
    // 对空白和中文字符做 URL 编码
    return Regex("[\\s\\u4e00-\\u9fa5]+").replace(src) { match ->
        Uri.encode(match.value)
    }
}
