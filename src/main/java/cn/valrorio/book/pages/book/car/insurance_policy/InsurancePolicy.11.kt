package cn.valrorio.book.pages.book.car.insurance_policy

import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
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
import cn.valrorio.common.services.getDisplayService
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@Composable
private fun InsurancePolicyButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Order matters: a blank first value resets to an empty link before the name is checked. After
 * that, any name other than "link" opens the image list, a link containing ".pdf" opens the PDF
 * view, and any other link opens the editable web link.
 */
private fun InsurancePolicyData.toInitialEditorState(): InsurancePolicyEditorState {
    val link = value.firstOrNull().orEmpty().trim()
    return when {
        link.isBlank() -> InsurancePolicyEditorState(
            data = copy(name = "link", value = emptyList()),
            optionIndex = 0,
            isPageReady = false,
        )
        name != "link" -> InsurancePolicyEditorState(
            data = this,
            optionIndex = 1,
            imageUrls = value,
            isEditing = false,
            isPageReady = true,
        )
        link.contains(".pdf", ignoreCase = true) -> InsurancePolicyEditorState(
            data = this,
            optionIndex = 0,
            pdfUrl = link,
            isPageReady = true,
        )
        else -> InsurancePolicyEditorState(
            data = this,
            optionIndex = 2,
            link = link,
            isEditing = true,
            isPageReady = true,
        )
    }
}

private fun WebView.setInsurancePolicyBackground(isDarkMode: Boolean) {
    setBackgroundColor(if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE)
}

private fun WebView.configureInsurancePolicyForceDark(isDarkMode: Boolean) {
    // WebSettings.forceDark only exists from API 29. Older devices keep only the background
    // colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Fields are read from "data", then "params", then the map itself. Only the first of these that is
 * a map is used, and the others are not merged in.
 */
private fun Map<String, Any?>.toInsurancePolicyRouteState(): InsurancePolicyRouteState {
    val data = get("data").asInsurancePolicyMap()
        ?: get("params").asInsurancePolicyMap()
        ?: this
    val target = data["target"].asInsurancePolicyMap()
    // Native editing depends only on whether "overviewAuth" is present, even when its value is
    // false.
    val nativeEditing = data.containsKey("overviewAuth")
    return InsurancePolicyRouteState(
        data["type"].asInsurancePolicyString(),
        data["billId"].asInsurancePolicyLong(),
        data["bookId"].asInsurancePolicyLong(),
        resolveInsurancePolicyData(
            rawValue = data["insurancePolicy"] ?: data["policy"],
        ),
        if (data.containsKey("modifyAuth")) {
            data["modifyAuth"].asInsurancePolicyBoolean()
        } else {
            true
        },
        data["event"].asInsurancePolicyString().ifBlank {
            data["callbackId"].asInsurancePolicyString()
        },
        target?.get("name").asInsurancePolicyString(),
        target != null,
        data["closed"].asInsurancePolicyBoolean(),
        nativeEditing,
        data["overviewAuth"].asInsurancePolicyBoolean(true),
    )
}

/**
 * For bookId 5, billId 7, callbackId "cb" and type "a", this gives "insurance-policy:5:7:cb:a".
 */
private fun InsurancePolicyRouteState.pageCacheKey(): String {
    return "insurance-policy:$bookId:$billId:$callbackId:$type"
}

private fun resolveInsurancePolicyData(rawValue: Any?): InsurancePolicyData {
    if (rawValue == null || rawValue == JSONObject.NULL) {
        return InsurancePolicyData()
    }
    // A string value is first parsed as JSON. If parsing fails, the trimmed text is used instead,
    // so a bare URL still reaches the URL check below.
    val value = (rawValue as? String)?.trim()?.let { text ->
        if (text.isBlank()) {
            return InsurancePolicyData()
        }
        runCatching { JSONTokener(text).nextValue() }
            .getOrNull()
            ?: text
    } ?: rawValue
    val rawMap = value.asInsurancePolicyMap()
    if (rawMap != null) {
        val typeField = rawMap["name"].asInsurancePolicyString().trim()
        // Every name except an exact "link" is treated as images.
        val normalizedType = if (typeField == "link") "link" else "img"
        val rawUrl = rawMap["value"].asInsurancePolicyStringList()
        // An entry whose first value is blank counts as no policy at all.
        return if (rawUrl.firstOrNull().orEmpty().isBlank()) {
            InsurancePolicyData()
        } else {
            InsurancePolicyData(normalizedType, rawUrl)
        }
    }
    val string = value.asInsurancePolicyString().trim()
    // A non-object value is kept only if it is an http or https URL.
    return if (string.isHttpUrl()) {
        InsurancePolicyData("link", listOf(string))
    } else {
        InsurancePolicyData()
    }
}

private fun Any?.toInsurancePolicyShareData(): InsurancePolicyShareData {
    val payload = if (this is String) {
        val text = trim()
        // Plain URLs are returned before JSON parsing is tried.
        if (text.isHttpUrl()) {
            return InsurancePolicyShareData(text)
        }
        runCatching { JSONTokener(text).nextValue() }.getOrNull() ?: this
    } else {
        this
    }
    val map = payload.asInsurancePolicyMap() ?: return InsurancePolicyShareData()
    // The first non-blank field wins, in the order href, url, shareUrl, link, webUrl.
    val url = map["href"].asInsurancePolicyString()
        .ifBlank { map["url"].asInsurancePolicyString() }
        .ifBlank { map["shareUrl"].asInsurancePolicyString() }
        .ifBlank { map["link"].asInsurancePolicyString() }
        .ifBlank { map["webUrl"].asInsurancePolicyString() }
    val summary = map["summary"].asInsurancePolicyString()
        .ifBlank { map["desc"].asInsurancePolicyString() }
        .ifBlank { map["content"].asInsurancePolicyString() }
    return InsurancePolicyShareData(
        url,
        map["title"].asInsurancePolicyString(),
        summary,
        map["imageUrl"].asInsurancePolicyString(),
    )
}

// PDF links are opened through the web PDF viewer page.
private fun String.toInsurancePolicyLinkPath(): String {
    return if (contains(".pdf", ignoreCase = true)) {
        "$INSURANCE_POLICY_PDF_VIEWER_URL?url=${URLEncoder.encode(this, Charsets.UTF_8.name())}"
    } else {
        this
    }
}

fun String.toInsurancePolicyThumbUrl(): String {
    // URLs that already have a query are left as is, to avoid adding a second "?".
    return if (contains("?")) {
        this
    } else {
        "$this$INSURANCE_POLICY_THUMB_SUFFIX"
    }
}

private fun String.isHttpUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}

/**
 * This writes the same {name, value} shape that resolveInsurancePolicyData reads back.
 */
private fun InsurancePolicyData.toJsonString(): String {
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}

private const val INSURANCE_POLICY_THUMB_SUFFIX = "?x-oss-process=style/suoluetu"
private const val INSURANCE_POLICY_PDF_VIEWER_URL = "https://www.policy-viewer.example/pdf/pdf.html"
