package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon

@Composable
private fun SettingChoiceRow(
    title: String,
    sectionBackground: Color,
    lineColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    height: Int = 50,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(sectionBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) keeps the fixed-height row above the divider, pinning the divider to the
        // bottom.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.padding(start = 15.dp),
                text = title,
                color = textColor,
                fontSize = 14.sp
            )
            // Pushes the trailing content to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                content = { content() }
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
    }
}

@Composable
private fun ArrowRight() {
    Icon(
        name = "\ueac3",
        size = 14f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = Modifier.padding(start = 10.dp, end = 15.dp)
    )
}

private fun Map<String, Any?>.toUnclearedSettingRouteState(): UnclearedSettingRouteState {
    val param = get("param")
    // A "param" entry that is present but not a map carries no usable state.
    if (param != null && param.asMap() == null) return UnclearedSettingRouteState(loading = false)
    // Accepts both shapes: values wrapped in a "param" map, or given directly at the top level. An
    // optional nested "data" map is used when present.
    val root = param.asMap() ?: this
    val data = root["data"].asMap() ?: root
    return UnclearedSettingRouteState(
        type = if (data["type"].asInt() == 1) 1 else 0,
        total = data["total"].asInt(),
        amountText = data["amount"].parseAmountText(),
        status = data["status"].asString(),
        item = data["item"].asString(),
        person = data["person"].asContactChoice(),
        startDate = data["startDate"].asString(),
        endDate = data["endDate"].asString(),
        callbackId = data["callbackId"].asString().trim().ifBlank { data["event"].asString().trim() },
        payer = data["payer"].asContactChoice(),
        payDate = data["payDate"].asString()
    )
}

/**
 * Identity prefers callbackId. Otherwise it joins the filter fields, e.g. type 1, total 3,
 * amountText "12.50", status "a", item "b", startDate "s", endDate "e" gives "1_3_12.50_a_b_s_e".
 * person, payer and payDate are not part of it, so states that differ only in those share a key.
 */
private fun UnclearedSettingRouteState.toCacheKey(bookId: Long): String {
    val identity = callbackId.ifBlank {
        listOf(type, total, amountText, status, item, startDate, endDate).joinToString("_")
    }
    return "uncleared_setting_${bookId}_$identity"
}
