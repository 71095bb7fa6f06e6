package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil

private const val CONTACT_INFO_RECORD_KEY = "contact-info.record"

/**
 * Derived keys share one prefix, giving "contact-info.record.doc", ".userId" and ".bookId".
 */
private const val CONTACT_INFO_RECORD_DOC_KEY = "$CONTACT_INFO_RECORD_KEY.doc"

private const val CONTACT_INFO_RECORD_USER_ID_KEY = "$CONTACT_INFO_RECORD_KEY.userId"

private const val CONTACT_INFO_RECORD_BOOK_ID_KEY = "$CONTACT_INFO_RECORD_KEY.bookId"

@Composable
private fun ContactInfoSettingRow(
    title: String,
    value: String,
    valueColor: Color,
    titleColor: Color,
    dividerColor: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background comes before the divider so the line draws over it. Padding is applied last so
    // the background, divider and click area span the full width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .borderBottom(dividerColor)
            .clickable { onClick() }
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weighted title gets the width left after the value row is measured, so a long title
        // ellipsizes first.
        Text(
            modifier = Modifier.weight(1f),
            color = titleColor,
            fontSize = displayService.getFontSize(15f).sp,
            text = title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                text = value,
                modifier = Modifier,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                "\uEAC3",
                fontSize = 14f,
                color = colorResource(R.color.color_8B8B8B),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

private fun Modifier.borderBottom(color: Color): Modifier {
    return this.drawBehind {
        drawLine(
            color = color,
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height),
            strokeWidth = 0.5.dp.toPx()
        )
    }
}

// Unwraps the nested "data" payload when present.
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    return this["data"].asMap() ?: this
}

private fun Map<String, Any?>.toContactInfoData(): ContactInfoData {
    val alias = text("userAlias")
    val realname = text("realname", "rl")
    val nickname = text("nickname", "nk")
    // Display name falls back from "name" to alias, then realname, then nickname; a blank value
    // counts as missing at each step.
    val routeName = text("name", "na").ifBlank {
        alias.ifBlank { realname.ifBlank { nickname } }
    }
    return ContactInfoData(
        userId = value("userId", "uid").asLong(),
        phone = text("phone", "ph"),
        name = routeName,
        role = text("role"),
        roleId = value("roleId").asLong(),
        roleName = text("roleName", "rN"),
        portrait = text("portrait", "pt").normalizePortrait(),
        nickname = nickname,
        realname = realname,
        alias = alias,
        startDate = text("startDate"),
        endDate = text("endDate"),
        soldStartDate = text("soldStartDate"),
        soldEndDate = text("soldEndDate"),
        dailyStartDate = text("dailyStartDate"),
        dailyEndDate = text("dailyEndDate"),
        source = this,
    )
}

private fun Map<String, Any?>.toContactBookInfo(): ContactBookInfo {
    // Missing or non-map owner and jsonData become empty maps, so later lookups give null instead
    // of failing.
    val owner = value("owner").asMap() ?: emptyMap()
    val jsonData = value("jsonData").asMap() ?: emptyMap()
    return ContactBookInfo(
        bookId = value("bookId", "id").asLong(),
        bookRole = text("bookRole"),
        isGetDoc = value("getDoc").asBoolean(jsonData["getDoc"].asBoolean(value("isGetDoc").asBoolean())),
        isModifyDoc = value("modifyDoc").asBoolean(
            jsonData["modifyDoc"].asBoolean(value("isModifyDoc").asBoolean())
        ),
        bookType = text("bookType"),
        managerRole = value("managerRole").asBoolean(),
        givePhone = owner["phone"].asString(),
        source = this,
    )
}

private fun Map<String, Any?>.toDocInfo(): ContactDocInfo {
    return ContactDocInfo(
        id = value("id", "docId").asLong(),
        realname = text("realname").ifBlank { text("name") },
        source = this,
    )
}

/**
 * Returns true when a positive id is present or any scalar field is non-blank. Only when every
 * scalar is blank do the list fields decide, so an empty map gives false.
 */
private fun Map<String, Any?>.hasRecordDocPayload(): Boolean {
    if (value("id", "docId").asLong() > 0L) return true
    if (
        text("realname").isBlank() &&
        text("name").isBlank() &&
        text("avatar").isBlank() &&
        text("phone").isBlank() &&
        text("idcard").isBlank() &&
        text("department").isBlank() &&
        text("address").isBlank() &&
        text("birthday").isBlank()
    ) {
        // Both spellings and both singular and plural names are checked, so either key form counts
        // as content.
        val listFields = listOf(
            "idcardImgs", "idCardImgs",
            "drivingLicenceImgs", "drivingLicenseImgs",
            "acImgs",
            "contractFile", "contractFiles",
            "resumeFile", "resumeFiles",
            "offFile", "offFiles",
            "imgs", "files"
        )
        return listFields.any { this[it].asListValue().isNotEmpty() }
    }
    return true
}

/**
 * Resets the entries to an empty string and 0 rather than removing them. runCatching swallows
 * storage errors, so clearing is best effort.
 */
private fun clearRecordDocCache() {
    runCatching {
        StorageUtil.getInstance().apply {
            put(CONTACT_INFO_RECORD_DOC_KEY, "")
            put(CONTACT_INFO_RECORD_USER_ID_KEY, 0L)
            put(CONTACT_INFO_RECORD_BOOK_ID_KEY, 0L)
        }
    }
}
