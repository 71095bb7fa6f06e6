package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun DefaultContractTemplateRow(
    item: DefaultContractTemplate,
    displayName: String,
    modifier: Modifier = Modifier,
    onTap: (DefaultContractTemplate) -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(5.dp))
            .clickable { onTap(item) }
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this row take only the width left after the arrow, so a long name is
        // cut with an ellipsis.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (item.isDefault) {
                Image(
                    painter = painterResource(R.drawable.success),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.5.dp, end = 5.dp)
                        .size(15.dp)
                )
                Text(
                    text = "已设为默认",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        DefaultArrow()
    }
}

@Composable
private fun DefaultArrow() {
    Icon(
        text = "\uEAC3",
        fontSize = 14f,
        tint = colorResource(R.color.color_8B8B8B)
    )
}

// Prefers a non-empty nested "data" or "params" map over the map itself.
private fun Map<String, Any?>.unwrapDefaultRouteParams(): Map<String, Any?> {
    // An empty nested map is skipped, so a payload with an empty "data" still falls through to
    // "params", then to the map itself.
    return get("data").asDefaultMap().takeIf { !it.isNullOrEmpty() }
        ?: get("params").asDefaultMap().takeIf { !it.isNullOrEmpty() }
        ?: this
}

private fun DefaultBookContext.toDefaultRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "manageContract" to manageContract,
        "contacts" to contacts
    )
}

private fun DefaultContractTemplate.toDefaultRouteMap(): Map<String, Any?> {
    // A non-empty raw map is passed on whole, so keys beyond the typed fields are kept; the
    // fallback map carries only those fields, with the flag under "default".
    if (raw.isNotEmpty()) {
        return raw.deepDefaultCopyMap()
    }
    return mapOf(
        "id" to id,
        "designId" to designId,
        "type" to type,
        "name" to name,
        "version" to version,
        "contractUrl" to contractUrl,
        "default" to isDefault
    )
}

private fun Any?.toDefaultContractTemplates(): List<DefaultContractTemplate> {
    // Entries that are not maps, or are empty maps, are dropped, so the list can be shorter than
    // the input.
    return asDefaultList().mapNotNull { item ->
        val map = item.asDefaultMap().orEmpty()
        if (map.isEmpty()) {
            null
        } else {
            DefaultContractTemplate(
                id = map["id"].asDefaultLong(),
                designId = map["designId"].asDefaultLong(),
                type = map["type"].asDefaultString(),
                name = map["name"].asDefaultString(),
                version = map["version"].asDefaultString(),
                contractUrl = map["contractUrl"].asDefaultString()
                    .takeIf { it.isNotBlank() }
                    ?: map["url"].asDefaultString(),
                isDefault = map["default"].asDefaultBoolean() ||
                    map["isDefault"].asDefaultBoolean(),
                raw = map.deepDefaultCopyMap()
            )
        }
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is read on every call and passed as the argument to the "code" conversion.
    return get("code").asDefaultInt(get("status").asDefaultInt())
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // Blank messages are skipped, so a blank "msg" falls through to "message" and then to
    // defaultValue.
    return get("msg").asDefaultString().takeIf { it.isNotBlank() }
        ?: get("message").asDefaultString().takeIf { it.isNotBlank() }
        ?: defaultValue
}
