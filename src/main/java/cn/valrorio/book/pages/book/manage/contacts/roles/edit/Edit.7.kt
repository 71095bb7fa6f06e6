package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R as BookR
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService

import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun RolesEditFooter(
    modifier: Modifier,
    cardBg: Color,
    lineColor: Color,
    primaryColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DividerLine(color = lineColor)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(primaryColor)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = BookR.drawable.add_item),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 7.5.dp)
                    .size(21.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
            Text(
                text = "新增自定义身份",
                color = Color.White,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

// Resolves the book id from the route params first, then from the book service.
private fun buildInitialState(params: Map<String, Any?>): RolesEditInitialState {
    val source = params.routeSource()
    // Four sources in order, each used only when positive: route "bookId", then "bookId" or "id"
    // inside a route "book" map, then bookService.getBookId(), then the service's current book;
    // the chain ends at 0 when none has one.
    val bookId = source["bookId"].asLong().takeIf { it > 0L }
        ?: source["book"].asMap()?.let { book -> book.value("bookId", "id").asLong() }.orZero().takeIf { it > 0L }
        ?: bookService.getBookId().takeIf { it > 0L }
        ?: bookService.getBook()?.bookId.orZero()
    // The second value is true only when some source gave a positive id, so callers can tell a
    // missing book from a real one.
    return RolesEditInitialState(
        bookId,
        bookId > 0L
    )
}

private fun parseSortPayload(raw: Any?): RolesSortPayload? {
    val map = raw.asMap() ?: return null
    val rows = map["list"].toRoleList()
    // A payload with no valid rows gives null, so a missing "data" or "frontData" alone never
    // produces a payload.
    if (rows.isEmpty()) return null
    return RolesSortPayload(
        rows,
        map["data"].toRole(),
        map["frontData"].toRole()
    )
}

private fun Any?.toRoleList(): List<EditCustomRole> {
    val source = this
    if (source == null || source == JSONObject.NULL) return emptyList()
    if (source is List<*>) return source.mapNotNull { it.toRole() }
    if (source is JSONArray) return source.toListValue().mapNotNull { it.toRole() }
    if (source is String) {
        return runCatching { JSONArray(source).toListValue().mapNotNull { it.toRole() } }
            .getOrElse {
                // A string that is not a JSON array may be an object wrapping "list", such as
                // {"list":[...]}; anything else yields an empty list.
                source.asMap()?.let { nested -> nested["list"].toRoleList() }.orEmpty()
            }
    }
    val map = source.asMap()
    // A map holding "list" is treated as a wrapper and unwrapped recursively rather than read as a
    // single role.
    if (map != null && map.containsKey("list")) {
        return map["list"].toRoleList()
    }
    return map?.let { listOfNotNull(it.toRole()) } ?: emptyList()
}

private fun Any?.toRole(): EditCustomRole? {
    val map = asMap() ?: return null
    val id = map["id"].asLong()
    val role = map["role"].asString().trim()
    // Rows with id 0 or less, or a blank role after trimming, are dropped, so lists never hold
    // unsaved or nameless entries.
    if (id <= 0L || role.isBlank()) return null
    return EditCustomRole(
        id,
        role,
        map["index"].asInt()
    )
}

private fun sanitizeRoleText(value: String): String {
    // Strips other-symbol (emoji-like) and unassigned code points, then trims; "😀Boss " becomes
    // "Boss".
    return value.replace(Regex("[\\p{So}\\p{Cn}]"), "").trim()
}

private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    // "param" wins over "data"; when neither is a map the whole params map is read directly.
    return this["param"].asMap() ?: this["data"].asMap() ?: this
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is read first; when it is absent, the "status" value is used instead.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A present but blank "msg" or "message" still falls back to the default.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * When the alias key is present it wins even if its value is null; the primary key is read only
 * when the alias is absent.
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    return if (alias != null && containsKey(alias)) this[alias] else this[primary]
}

private fun Long?.orZero(): Long = this ?: 0L
