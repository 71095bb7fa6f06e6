package cn.valrorio.book.pages.book.car.battery_report

import android.graphics.Color as AndroidColor
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import org.json.JSONArray
import org.json.JSONObject

private const val BatteryReportBridgeName = "cefQuery"
private const val BatteryReportType = "电池报告"
private const val FindSettingAllAddress = "/components/FindSetting/123456"
private const val FindSettingPageAddress = "/pages/FindSetting/123456"
private const val WebPageDir = "web"

private val BatteryReportBackgroundColor = Color(0xFFFFFEF6)

private data class BatteryReportRouteState(
    val type: String = BatteryReportType,
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val isXny: Boolean = false,
    val batteryReport: BatteryReportData = BatteryReportData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val event: String = "",
    val selectedShareItem: String = "",
    val hasSelectedShareItem: Boolean = false,
    val closed: Boolean = false
)

private data class BatteryReportData(
    val name: String = "",
    val value: List<String> = emptyList()
)

private data class BatteryReportResult(
    val value: BatteryReportData = BatteryReportData(),
    val current: List<String> = emptyList(),
    val targetName: String = BatteryReportType
)

private data class BatteryReportBridgeMessage(
    val msgType: String,
    val data: Any,
    val messageId: String? = null
)

private data class BatteryReportUpdatePayload(
    val type: String,
    val data: Any,
    val callbackId: String? = null
)

private data class ShareSelectorItem(
    val name: String,
    val isOnly: Boolean = false
)

// 底部栏：canModifyInfo 为 true 时只显示“保存”，否则显示“取消”和“保存”。
@Composable
private fun BoxWithConstraintsScope.BatteryReportBottomBarContent(
    canModifyInfo: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // These widths are fractions of the bar width; for example, at 360dp the single save button is
    // 331.2dp and the paired one is about 204dp.
    val saveWidth = maxWidth * 0.92f
    val hybridSaveWidth = maxWidth * 0.5667f
    HorizontalDivider(
        modifier = Modifier.align(Alignment.TopCenter),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = if (canModifyInfo) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!canModifyInfo) {
            BatteryReportButton(
                text = "取消",
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier
                    .padding(start = 20.dp)
                    .width(width = 112.5.dp),
                onClick = onCancel
            )
            // The weighted spacer pushes the save button to the end edge.
            Spacer(modifier = Modifier.weight(1f))
        }
        BatteryReportButton(
            text = "保存",
            color = colorResource(R.color.color_C40000),
            modifier = if (canModifyInfo) {
                Modifier.width(width = saveWidth)
            } else {
                Modifier
                    .padding(end = 20.dp)
                    .width(width = hybridSaveWidth)
            },
            onClick = onSave
        )
    }
}

@Composable
private fun BatteryReportButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun WebView.setBatteryReportBackground(isDarkMode: Boolean) {
    setBackgroundColor(if (isDarkMode) AndroidColor.rgb(39, 39, 39) else AndroidColor.WHITE)
}

private fun WebView.configureBatteryReportForceDark(isDarkMode: Boolean) {
    // WebSettings.forceDark exists only from API 29, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

private fun defaultShareItems(): List<String> {
    return listOf(BatteryReportType)
}

private fun shareSelectorItems(): List<ShareSelectorItem> {
    return listOf(
        ShareSelectorItem(BatteryReportType, isOnly = true),
        ShareSelectorItem("出险记录"),
        ShareSelectorItem("维保记录"),
        ShareSelectorItem("里程记录"),
        ShareSelectorItem("检测报告")
    )
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toBatteryReportRouteState(): BatteryReportRouteState {
    // The route fields may be nested under "data" or under "params"; "data" wins when both exist,
    // and a flat map is read as is.
    val routeMap = this["data"].asMap()
        ?: this["params"].asMap()
        ?: this
    val targetMap = routeMap["target"].asMap()
    return BatteryReportRouteState(
        type = routeMap["type"].asString("查看"),
        billId = routeMap["billId"].asLong(),
        bookId = routeMap["bookId"].asLong(),
        isXny = routeMap["isXny"].asBoolean(),
        batteryReport = resolveBatteryReport(
            routeMap["batteryReport"] ?: routeMap["battery_report"] ?: routeMap["report"]
        ),
        canModifyInfo = if (routeMap.containsKey("canModifyInfo")) routeMap["canModifyInfo"].asBoolean() else true,
        modifyMaintenance = if (routeMap.containsKey("modifyMaintenance")) routeMap["modifyMaintenance"].asBoolean() else true,
        event = routeMap["event"].asString(routeMap["callbackId"].asString()),
        selectedShareItem = targetMap?.get("name").asString(),
        hasSelectedShareItem = targetMap != null,
        closed = routeMap["closed"].asBoolean()
    )
}

@Suppress("UNCHECKED_CAST")
private fun resolveBatteryReport(rawValue: Any?): BatteryReportData {
    val resolvedValue = when (rawValue) {
        // JSONObject.NULL is handled like Kotlin null, so an explicit JSON null yields an empty
        // report.
        null, JSONObject.NULL -> return BatteryReportData()
        is String -> {
            val text = rawValue.trim()
            if (text.isBlank()) return BatteryReportData()
            // A string is parsed as a JSON object first, then as a JSON array; if neither parses,
            // the raw text is kept.
            runCatching { JSONObject(text) }.getOrElse {
                runCatching { JSONArray(text) }.getOrNull()
            } ?: text
        }
        else -> rawValue
    }
    val reportMap = resolvedValue.asMap()
    if (reportMap != null) {
        // Any name other than "link", including a missing one, is stored as "img".
        val reportName = if (reportMap["name"].asString() == "link") "link" else "img"
        val urlList = reportMap["value"].asStringList()
        val firstUrl = urlList.firstOrNull().orEmpty()
        // Only the first URL is checked, so a blank first entry empties the whole report even if
        // later entries are set.
        return if (firstUrl.isBlank()) BatteryReportData() else BatteryReportData(
            name = reportName,
            value = urlList
        )
    }

    val directUrl = resolvedValue.asString().trim()
    // A value that is not a map is kept only if it passes isHttpUrl, and then it becomes a single
    // link.
    return if (directUrl.isHttpUrl()) {
        BatteryReportData(name = "link", value = listOf(directUrl))
    } else {
        BatteryReportData()
    }
}

/**
 * Writes the form {"name": ..., "value": [...]}, which resolveBatteryReport reads back as a map.
 */
private fun BatteryReportData.toJsonString(): String {
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}
