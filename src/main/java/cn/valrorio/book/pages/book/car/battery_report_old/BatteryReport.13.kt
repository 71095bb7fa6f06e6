package cn.valrorio.book.pages.book.car.battery_report_old

import android.graphics.Color
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import org.json.JSONArray
import org.json.JSONObject

internal const val BATTERY_REPORT_TYPE_QUERY = "查看"

@Composable
private fun BatteryReportBottomBar(
    isQueryMode: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // In query mode only the save button is shown, so it takes 92% of the width instead of
        // about 57%.
        val saveWidth = if (isQueryMode) maxWidth * 0.92f else maxWidth * 0.5667f
        val dividerColor = colorResource(id = R.color.color_DCDCDC)
        HorizontalDivider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 0.5.dp,
            color = dividerColor
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = if (isQueryMode) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!isQueryMode) {
                BatteryReportButton(
                    text = "取消",
                    color = colorResource(id = R.color.color_A9A9A9),
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .width(112.5.dp),
                    onClick = onCancel
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            BatteryReportButton(
                text = "保存",
                color = colorResource(id = R.color.color_C40000),
                modifier = Modifier
                    .then(if (isQueryMode) Modifier.width(saveWidth) else Modifier.padding(end = 20.dp).width(saveWidth)),
                onClick = onSave
            )
        }
    }
}

@Composable
private fun BatteryReportButton(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun WebView.setBatteryReportBackground(isDarkMode: Boolean) {
    setBackgroundColor(
        if (isDarkMode) Color.rgb(39, 39, 39) else Color.WHITE
    )
}

private fun WebView.configureBatteryReportForceDark(isDarkMode: Boolean) {
    // WebSettings.forceDark exists only from API 29 (Q); older devices rely on the background
    // colour alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

private fun defaultShareItems(): List<String> = listOf("电池报告")

private fun shareSelectorItems(): List<ShareSelectorItem> = listOf(
    ShareSelectorItem("电池报告", true),
    ShareSelectorItem("出险记录"),
    ShareSelectorItem("维保记录"),
    ShareSelectorItem("里程记录"),
    ShareSelectorItem("检测报告")
)

private fun Map<String, Any?>.toBatteryReportRouteState(): BatteryReportRouteState {
    // Route arguments may arrive nested under "data" or "params"; if neither is a map, the
    // top-level map itself is read.
    val params = get("data").asMap() ?: get("params").asMap() ?: this
    val target = params["target"].asMap()
    return BatteryReportRouteState(
        params["type"].asString(BATTERY_REPORT_TYPE_QUERY),
        params["billId"].asLong(),
        params["bookId"].asLong(),
        params["carSystem"].asString(),
        params["isXny"].asBoolean(),
        resolveBatteryReport(
            params["batteryReport"] ?: params["battery_report"] ?: params["report"]
        ),
        if (params.containsKey("canModifyInfo")) {
            params["canModifyInfo"].asBoolean()
        } else {
            true
        },
        if (params.containsKey("modifyMaintenance")) {
            params["modifyMaintenance"].asBoolean()
        } else {
            true
        },
        params["event"].asString(params["callbackId"].asString()),
        target?.get("name").asString(),
        target != null,
        params["closed"].asBoolean()
    )
}

// Accepts a JSON string, a map with "name"/"value" entries or a plain http URL.
private fun resolveBatteryReport(rawValue: Any?): BatteryReportData {
    val normalizedRaw = when (rawValue) {
        null, JSONObject.NULL -> return BatteryReportData()
        is String -> {
            val text = rawValue.trim()
            if (text.isBlank()) return BatteryReportData()
            // Text is tried as a JSON object, then as a JSON array; if both fail, the raw text is
            // kept so it can still be checked as a URL.
            runCatching { JSONObject(text) }
                .recoverCatching { JSONArray(text) }
                .getOrElse { text }
        }

        else -> rawValue
    }
    val resolved = normalizedRaw.asMap()
    if (resolved != null) {
        // Any "name" other than "link", including a missing one, is treated as an image report.
        val type = if (resolved["name"].asString() == "link") "link" else "img"
        val values = resolved["value"].asStringList()
        val first = values.firstOrNull().orEmpty()
        // An empty list or a blank first entry yields empty report data, even if later entries are
        // filled.
        return if (first.isBlank()) BatteryReportData() else BatteryReportData(type, values)
    }
    val url = normalizedRaw.asString().trim()
    // Non-map input becomes a link report only when it passes the http check; anything else gives
    // empty data.
    return if (url.isHttpUrl()) BatteryReportData("link", listOf(url)) else BatteryReportData()
}
