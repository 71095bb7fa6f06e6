/*
 * Renders the detail panel for one acquisition invoice in Compose. FapiaoDetailSgPanel chooses
 * between an empty placeholder and the full layout. The full layout stacks labelled rows from the
 * private row helpers, then a footer with issuer, time and status tag, and optionally an embedded
 * WebView. Amounts pass through formatAmount. The WebView address comes from fapiaoDetailWebUrl,
 * which picks the first usable source and encodes it with urlEncode. All displayed data is read
 * from the passed SgFapiaoDetailInfo, and only the WebView instance is kept across recompositions
 * by AndroidView.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.sg

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs

/**
 * 收购发票详情面板。
 *
 * 发票号码/金额、原发票号码/金额（有原发票时）、买方名称/代码/地址/电话、开票人/时间，
 * 以及 [show] 为 true 时的发票 WebView。无发票时显示"暂无收购发票"。
 *
 * 金额字段格式：%,.2f，原发票金额取 abs()。
 */
@Composable
fun FapiaoDetailSgPanel(
    fapiao: SgFapiaoDetailInfo = SgFapiaoDetailInfo(),
    show: Boolean = false,
) {
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    // An invoice counts as present only with a positive id and a number that is not blank, so an
    // iNo of "   " still shows the placeholder.
    val hasInvoice = fapiao.id > 0L && fapiao.iNo.trim().isNotEmpty()

    if (!hasInvoice) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无收购发票",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
        // Returns early so the placeholder fills the panel and none of the invoice rows below are
        // composed.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
    ) {
        // iNo + amount / originalNo + originalAmount
        SgInfoRow(
            leftTitle = "发票号码",
            leftValue = fapiao.iNo,
            rightTitle = "开票金额",
            rightValue = "￥${formatAmount(fapiao.amount)}",
            highlight = fapiao.originalId > 0
        )
        // The second row appears only when originalId is positive, which is also when the first
        // row's values turn red. Its amount is the absolute value of amount, so -1234.5 displays
        // as ￥1,234.50.
        if (fapiao.originalId > 0) {
            SgInfoRow(
                leftTitle = "原发票号码",
                leftValue = fapiao.originalNo,
                rightTitle = "原发票金额",
                rightValue = "￥${formatAmount(abs(fapiao.amount))}",
                highlight = false
            )
        }

        // Buyer fields are shown exactly as given, with no trimming or placeholder text for empty
        // strings.
        SgSingleRow("买方名称", fapiao.sName)
        SgSingleRow("买方代码", fapiao.sCode)
        SgSingleRow("买方地址", fapiao.sAddress)
        SgSingleRow("买方电话", fapiao.sPhone)

        // 开票人/时间 + 作废/红冲状态
        SgMakeInfoRow(fapiao)

        // show 为 true 且有地址时显示发票 WebView
        val webUrl = fapiaoDetailWebUrl(fapiao)
        // The panel has already returned unless id is positive, so fapiaoDetailWebUrl always
        // returns at least the local page here. In practice show alone decides whether the WebView
        // appears, and it gets a fixed 520dp height.
        if (show && webUrl.isNotEmpty()) {
            SgInvoiceWebView(url = webUrl, modifier = Modifier
                .fillMaxWidth()
                .height(520.dp))
        }

    }
}

/**
 * Two title/value pairs share one padded row, each weighted 1f so they split the width evenly,
 * with the right pair pushed to the end. A thin divider closes the row.
 */
@Composable
private fun SgInfoRow(
    leftTitle: String,
    leftValue: String,
    rightTitle: String,
    rightValue: String,
    highlight: Boolean,
) {
    // 两侧的值使用同一颜色，highlight 时为红色
    val valueColor = colorResource(if (highlight) R.color.color_C40000 else R.color.color_000000)
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SgPairText(
                title = leftTitle,
                value = leftValue,
                valueColor = valueColor,
                modifier = Modifier.weight(1f)
            )
            SgPairText(
                title = rightTitle,
                value = rightValue,
                valueColor = valueColor,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * Title and value sit side by side, each limited to one ellipsized line. The caller's modifier
 * carries the weight, and horizontalArrangement aligns the pair inside its half.
 */
@Composable
private fun SgPairText(
    title: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 6.dp),
            color = valueColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The title keeps its natural width while the value takes the remaining width through weight 1f
 * and is end-aligned, so a long value is cut with an ellipsis instead of squeezing the title.
 */
@Composable
private fun SgSingleRow(title: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            Text(
                text = value,
                modifier = Modifier
                    .weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * Footer on a shaded background. The issuer text takes the free width and any status tag follows
 * after an 8dp gap.
 */
@Composable
private fun SgMakeInfoRow(fapiao: SgFapiaoDetailInfo) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "开票人/时间：${fapiao.makeName} ${fapiao.makeTime}",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        // At most one tag is shown. A voided invoice shows 已作废 even if redId is also positive, and
        // 已红冲 appears only for a non-voided invoice with a positive redId.
        if (fapiao.isInvalid) {
            SgStatusTag("已作废", R.color.color_C4C4C4)
        } else if (fapiao.redId > 0L) {
            SgStatusTag("已红冲", R.color.color_C40000)
        }
    }
}

/**
 * Small rounded label whose background comes from the given color resource id, while the text
 * color is always the same resource.
 */
@Composable
private fun SgStatusTag(text: String, backgroundColorRes: Int) {
    Text(
        text = text,
        modifier = Modifier
            .background(colorResource(backgroundColorRes), RoundedCornerShape(3.dp))
            .padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        color = colorResource(R.color.color_save_text),
        fontSize = getDisplayService().getFontSize(11f).sp
    )
}

/**
 * 内嵌 WebView 加载发票页面，url 变化时重新加载。
 */
@Composable
private fun SgInvoiceWebView(url: String, modifier: Modifier = Modifier) {
    // factory runs once to create and configure the WebView and load the first url. update runs on
    // later recompositions with the current url.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(0xFFFFFFFF.toInt())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Lays the page out at its own viewport width and zooms out so that width fits
                // inside the view.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        update = { webView ->
            if (webView.url != url) {
                // Reloads only when the loaded address differs from url, so recomposing with the
                // same url does not restart loading.
                webView.loadUrl(url)
            }
        }
    )
}

private fun formatAmount(value: Double): String {
    // Locale.US fixes comma grouping and a dot decimal separator whatever the device locale, so
    // 1234567.891 becomes 1,234,567.89. NaN and infinities fail the isFinite check and show as
    // 0.00.
    return if (abs(value).isFinite()) String.format(Locale.US, "%,.2f", value) else "0.00"
}

/**
 * 依次使用 invoice、pdf 地址，否则回退到本地 fapiao.html；都没有时返回空串。
 */
private fun fapiaoDetailWebUrl(fapiao: SgFapiaoDetailInfo): String {
    // Sources are tried in order and each is trimmed first, so a blank invoice falls through to
    // pdf. For example, a pdf of " a/b c " is passed as the url parameter a%2Fb+c.
    val invoice = fapiao.invoice.trim()
    if (invoice.isNotEmpty()) {
        return "https://www.invoice-viewer.example/pdf/pdf.html?url=${urlEncode(invoice)}"
    }

    val pdf = fapiao.pdf.trim()
    if (pdf.isNotEmpty()) {
        return "https://www.invoice-viewer.example/pdf/pdf.html?url=${urlEncode(pdf)}"
    }

    // The local page receives id and type as query parameters and is used only when neither remote
    // address is set.
    if (fapiao.id > 0) {
        return "file:///android_res/raw/hybrid/html/fapiao.html?id=${fapiao.id}&type=${fapiao.type}"
    }

    return ""
}

private fun urlEncode(value: String): String {
    // Form-encodes with UTF-8, so spaces become + and reserved characters such as / and & become
    // percent escapes. This keeps the whole address as a single query value.
    return URLEncoder.encode(value, Charsets.UTF_8.name())
}
