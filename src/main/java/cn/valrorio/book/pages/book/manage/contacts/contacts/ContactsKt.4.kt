package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getBookService
import cn.valrorio.core.database.entities.BookEntity

// Avatar and loading-indicator composables, the mappers that turn raw maps and
// entities into contact states, and the helpers that read typed values from maps.

@Composable
private fun LoadingState(redColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 2.dp,
            color = redColor,
        )
    }
}

@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder is always drawn first, so it shows wherever the thumbnail leaves the
        // area uncovered.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        if (url.isNotBlank()) {
            ImageThumb(
                url = url,
                modifier = Modifier.fillMaxSize(),
                width = 40.dp,
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Entity columns take precedence; the JSON blob fills blank roles and types. Manager is true if
 * either source says so.
 */
private fun BookEntity.toContactBookState(): ContactBookState {
    val map = jsonData.asMap() ?: emptyMap()
    return ContactBookState(
        bookId = bookId,
        bookRole = bookRole.ifBlank { map["bookRole"].asString() },
        isManager = managerRole > 0 ||
            map["managerRole"].asBoolean(),
        canAddMember = map.getPermValue("addMember", "isAddMember"),
        canGetDoc = map.getPermValue("getDoc", "isGetDoc"),
        canModifyDoc = map.getPermValue("modifyDoc", "isModifyDoc"),
        bookType = bookType.ifBlank { map["bookType"].asString() },
    )
}

private fun Map<String, Any?>.toContactItemState(): ContactItemState {
    val realname = text("realname", "rl")
    val nickname = text("nickname", "nk")
    val alias = text("userAlias")
    // Display name falls back in order: name, alias, real name, nickname.
    val name = text("name", "na").ifBlank {
        alias.ifBlank { realname.ifBlank { nickname } }
    }
    return ContactItemState(
        userId = value("userId").asLong(),
        name = name,
        name2 = text("name2"),
        userAlias = alias,
        nickname = nickname,
        realname = realname,
        phone = text("phone", "ph"),
        portrait = normalizePortrait(text("portrait", "pt")),
        doc = value("doc").asBoolean(),
        time = text("createTime").ifBlank { text("time") },
        role = text("role"),
        roleId = value("roleId").asLong(),
        roleName = text("roleName", "rN"),
        managerRole = value("managerRole", "mR").asBoolean(),
        startDate = text("startDate", "sD"),
        endDate = text("endDate", "eD"),
        soldStartDate = text("soldStartDate"),
        soldEndDate = text("soldEndDate"),
        dailyStartDate = text("dailyStartDate"),
        dailyEndDate = text("dailyEndDate"),
    )
}

private fun Map<String, Any?>.toContactApplyItemState(): ContactApplyItemState =
    ContactApplyItemState(
        applyId = value("id").asLong(),
        date = text("date"),
        portrait = normalizePortrait(text("portraitUrl").ifBlank { text("portrait").ifBlank { text("avatar") } }),
        name = text("name"),
        phone = text("phone"),
        bookName = text("bookName"),
    )

/**
 * A present primary key decides the result even if the fallback key is also set; if neither key
 * exists the permission is false.
 */
private fun Map<String, Any?>.getPermValue(key: String, fallbackKey: String): Boolean =
    when {
        containsKey(key) -> this[key].asBoolean()
        containsKey(fallbackKey) -> this[fallbackKey].asBoolean()
        else -> false
    }

/**
 * Reads from a nested "data" map when one exists, otherwise from this map. Prefers bookId, then
 * id, counting only values above zero, and falls back to the service's current book.
 */
private fun Map<String, Any?>.routeBookId(): Long {
    val data = this["data"].asMap() ?: this
    return data["bookId"].asLong().takeIf { it > 0 }
        ?: data["id"].asLong().takeIf { it > 0 }
        ?: getBookService().bookId
}

/**
 * "status" is used only when "code" is missing or null; a present "code" always wins.
 */
private fun Map<String, Any?>.responseCode(): Int =
    (this["code"] ?: this["status"]).asLong().toInt()

/**
 * When the alias key is present it wins, even if its value is null; the primary key is read only
 * when the alias is absent.
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? =
    if (alias != null && containsKey(alias)) this[alias] else this[primary]

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String =
    value(primary, alias).asString()

// Turns a stored portrait path into a full image URL; the default portrait file has its own location.
private fun normalizePortrait(url: String): String {
    val trimmed = url.trim()
    return when {
        // The default portrait file lives under a different base path than uploaded portraits.
        trimmed == "46aeda5af72f44ba818423c6cb54799a.png" ->
            "https://www.app-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
        trimmed.isBlank() -> ""
        // Absolute URLs pass through unchanged; any other non-blank value is treated as a relative
        // path.
        trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
        else -> "https://download.app-host.example/img/$trimmed"
    }
}
