package cn.valrorio.user.pages.user.course.add

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asMapListValue
import cn.valrorio.user.pages.user.asTextListValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.toMapValue
import org.json.JSONObject

// Helpers for the add-course screen: they normalise course payloads, convert JSON to maps,
// pick thumbnail URLs for media, and read or write form state.

private fun normalizeCourse(raw: Map<String, Any?>): Map<String, Any?> {
    // Falls back to splitting the single "type" text when no "types" list is given
    val types = asTextListValue(raw["types"]).ifEmpty {
        // Splitting on both separators leaves empty pieces, which the filter drops; for example
        // "A, B" splits to "A", "", "B" and becomes ["A", "B"].
        asTextValue(raw["type"]).split(" ", ",").map { it.trim() }.filter { it.isNotBlank() }
    }
    // Each answer keeps only its content and image list; other keys are dropped.
    val answers = asMapListValue(raw["answers"]).map {
        mapOf(
            "content" to asTextValue(it["content"]),
            "imgList" to asTextListValue(it["imgList"]),
        )
    }
    // The result always has these five keys, whatever the input holds.
    return mapOf(
        "id" to asLongValue(raw["id"]),
        "types" to types,
        "title" to asTextValue(raw["title"]),
        "tags" to asTextListValue(raw["tags"]),
        "answers" to answers,
    )
}

private fun JSONObject.toMap(): Map<String, Any?> = toMapValue(this)

private fun isImageUrl(url: String): Boolean {
    val lower = url.lowercase()
    // Matches the extension anywhere in the URL, ignoring case, so "a.PNG" and a ".jpg" inside a
    // query string both count as images.
    return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png") || lower.contains(".webp")
}

// Images get the thumbnail style, anything else is treated as video and gets a snapshot frame
private fun thumbnail(url: String): String =
    if (isImageUrl(url)) "$url?x-oss-process=style/suoluetu"
    else "$url?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

private fun MutableState<String>.setText(value: String) {
    this.value = value
}

private fun State<Boolean>.rowFlag(): Boolean = this.value

private fun State<Boolean>.addRowFlag(): Boolean = this.value

private fun State<Boolean>.editorFlag(): Boolean = this.value
