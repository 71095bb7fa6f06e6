package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import org.json.JSONArray

@Composable
private fun AskoffActionButton(text: String, background: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.height(42.dp).clip(RoundedCornerShape(21.dp)).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = colorResource(R.color.color_save_text), fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

private suspend fun ensureGroupId(routeGroupId: Long): Long {
    // A positive route group id is used as is, with no request.
    if (routeGroupId > 0L) return routeGroupId
    val userId = getUserService().user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L) return 0L
    return try {
        val response = getHttpManager().post("attendance/get/setting", mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)) as Map<String, Any?>
        if (response.responseCode() != 200) return 0L
        val data = response.responseData()
        // The group id may sit directly in the data or inside its "setting" object.
        data?.firstLong("groupId")?.takeIf { it > 0L } ?: data?.mapValue("setting")?.firstLong("groupId")?.takeIf { id -> id > 0L } ?: 0L
    } catch (e: Exception) {
        // Any failure yields 0, which the manager lookup treats as no group and answers with an
        // empty list.
        0L
    }
}

private suspend fun getManagers(groupId: Long): List<AskoffManager> {
    val userService = getUserService()
    val userId = userService.user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val result = getHttpManager().post("attendance/group/manager/list", mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId)) as Map<String, Any?>
        if (result.responseCode() != 200) return emptyList()
        // Keep only entries with a positive userId that are flagged manager or whose role is "管理员"
        // or "manager" in any case.
        result["data"].asRecordList().map { it.toAskoffManager() }.filter { it.userId > 0L && (it.manager || it.role == "管理员" || it.role.lowercase() == "manager") }
    } catch (e: Exception) {
        emptyList()
    }
}

private fun Map<String, Any?>.toAskoffRouteState(): AskoffRouteState {
    // Route arguments may be wrapped under "param"; otherwise the map itself holds them.
    val payload = this["param"].asMap() ?: this
    val askoffMap = payload["askoff"]
    val askoff = parseAskoff(askoffMap)
    // Submitted whenever a non-empty askoff record came with the route.
    return AskoffRouteState(askoff = askoff, groupId = payload["groupId"].asLong(), submitted = !askoff.isEmpty())
}

private fun parseAskoff(value: Any?): AskoffInfo {
    val map = value.unwrapData().asMap() ?: return AskoffInfo()
    return AskoffInfo(id = map.firstLong("id", "askoffId"), asker = parseUser(map["asker"]), approver = parseUser(map["approver"]), startDate = map.firstString("startDate"), endDate = map.firstString("endDate"), reason = map.firstString("reason"), remark = map.firstString("remarks", "remark"), days = map.firstDouble("days"), status = map.firstInt("status"), images = parseImageList(map["imgList"] ?: map["img"]), createTime = map.firstString("createTime"), approvalTime = map.firstString("approvalTime").ifBlank { map.firstString("approvalDate") })
}
private fun parseUser(value: Any?): AskoffUser {
    val map = value.unwrapData().asMap() ?: return AskoffUser()
    return AskoffUser(userId = map.firstLong("userId", "id"), name = map.firstString("name", "nickname", "userName"), portrait = map.firstString("portrait").ifBlank { map.firstString("portraitUrl").ifBlank { map.firstString("avatar") } }, phone = map.firstString("phone", "mobile"))
}
private fun parseImageList(value: Any?): List<String> = when (value) {
    null -> emptyList()
    is List<*> -> value.mapNotNull { resolveImageUrl(it)?.takeIf(String::isNotBlank) }.distinct()
    is JSONArray -> value.toListValue().mapNotNull { resolveImageUrl(it)?.takeIf(String::isNotBlank) }.distinct()
    is String -> {
        val trimmed = value.trim()
        when {
            trimmed.isBlank() -> emptyList()
            // A bracketed string is read as a JSON array; if that parse fails the result is empty
            // rather than falling back to comma splitting.
            trimmed.startsWith("[") && trimmed.endsWith("]") -> runCatching { parseImageList(JSONArray(trimmed)) }.getOrDefault(emptyList())
            else -> trimmed.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        }
    }
    else -> value.asMap()?.let { map ->
        when {
            // imgList wins over img; with neither key, the map itself is resolved as one image.
            map["imgList"] != null -> parseImageList(map["imgList"])
            map["img"] != null -> parseImageList(map["img"])
            else -> listOfNotNull(resolveImageUrl(map).takeIf { !it.isNullOrBlank() })
        }
    } ?: emptyList()
}
