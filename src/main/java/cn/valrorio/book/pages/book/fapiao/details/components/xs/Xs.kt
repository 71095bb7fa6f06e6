/*
 * Renders a sales invoice detail panel in Compose: a placeholder when the record has no positive
 * id or a blank number, otherwise a column of label/value rows, a maker row with a status tag and
 * an optional embedded WebView. The panel first derives one address through webUrl, which prefers
 * the invoice link, then the PDF link, then a bundled local page keyed by id and type. Amounts
 * pass through formatAmount, so values that are not finite print as 0.00. The WebView is composed
 * only when the caller passes show as true, and recomposition reloads it only when the address
 * changes.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.xs

import android.annotation.SuppressLint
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

/**
 * 显示销售发票详情。
 *
 * 显示发票号码、金额信息、卖方信息、开票信息，以及发票文件显示区域。
 * WebView 仅在 show 为 true 且有可用地址时渲染。
 */
@Composable
fun FapiaoDetailXsPanel(
    fapiao: XsFapiaoDetailInfo = XsFapiaoDetailInfo(),
    show: Boolean = false,
) {
    // Both checks gate everything below, so the rows and webUrl only ever see a positive id; a
    // number made only of spaces trims to empty and counts as missing.
    if (fapiao.id <= 0 || fapiao.iNo.trim().isEmpty()) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "暂无销售发票",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(15.0f).sp,
            )
        }
        return
    }

    // Derived before the rows so that one address feeds the WebView at the bottom; see webUrl for
    // the order of sources.
    val url = webUrl(fapiao)

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // A positive originalId changes the value color of this row and adds the original-number
        // row below it.
        XsInfoRow(
            leftTitle = "发票号码",
            leftValue = fapiao.iNo,
            rightTitle = "开票金额",
            rightValue = "￥${formatAmount(fapiao.amount)}",
            highlight = fapiao.originalId > 0L,
        )
        if (fapiao.originalId > 0L) {
            // The original amount is the absolute value of this record's own amount, so an amount
            // of -100.0 prints here as ￥100.00 while the row above prints ￥-100.00.
            XsInfoRow(
                leftTitle = "原发票号码",
                leftValue = fapiao.originalNo,
                rightTitle = "原发票金额",
                rightValue = "￥${formatAmount(kotlin.math.abs(fapiao.amount))}",
                highlight = false,
            )
        }
        XsSingleRow(title = "卖方名称", value = fapiao.sName)
        XsSingleRow(title = "卖方代码", value = fapiao.sCode)
        XsSingleRow(title = "卖方住址", value = fapiao.sAddress)
        XsSingleRow(title = "卖方电话", value = fapiao.sPhone)
        XsMakeInfoRow(fapiao = fapiao)

        // show 为 false 时不渲染 WebView
        if (show && url.isNotEmpty()) {
            // The fixed height gives the WebView a bounded size inside the column.
            XsInvoiceWebView(
                url = url,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(520.dp),
            )
        }
    }
}

@Composable
private fun XsInfoRow(
    leftTitle: String,
    leftValue: String,
    rightTitle: String,
    rightValue: String,
    highlight: Boolean,
) {
    // This one color goes to both value texts, so highlight colors the left value as well as the
    // right one.
    val rightValueColor =
        colorResource(
            if (highlight) R.color.color_C40000 else R.color.color_000000,
        )

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights split the row width in half between the two pairs, and the right pair
            // is pushed to the end of its half.
            XsPairText(
                title = leftTitle,
                value = leftValue,
                valueColor = rightValueColor,
                modifier = Modifier.weight(1f),
            )
            XsPairText(
                title = rightTitle,
                value = rightValue,
                valueColor = rightValueColor,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun XsPairText(
    title: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title and value each keep to one line and end in an ellipsis when their half of the row
        // runs out of room.
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12.0f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 6.dp),
            color = valueColor,
            fontSize = getDisplayService().getFontSize(12.0f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun XsSingleRow(
    title: String,
    value: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12.0f).sp,
            )
            // The title keeps its natural width while the value, weighted 1, fills the rest of the
            // row, right-aligned and cut with an ellipsis.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12.0f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun XsMakeInfoRow(fapiao: XsFapiaoDetailInfo) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets this text take whatever space the spacer and tag leave; makeName and
        // makeTime print as they are, so empty fields leave only the label and spaces.
        Text(
            text = "开票人/时间：${fapiao.makeName} ${fapiao.makeTime}",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12.0f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // isInvalid is checked first, so a voided record that also has a positive redId shows only
        // the voided tag; when neither holds, no tag is drawn.
        when {
            fapiao.isInvalid -> {
                XsStatusTag(text = "已作废", backgroundColorRes = R.color.color_C4C4C4)
            }

            fapiao.redId > 0 -> {
                XsStatusTag(text = "已红冲", backgroundColorRes = R.color.color_C40000)
            }
        }
    }
}

@Composable
private fun XsStatusTag(
    text: String,
    backgroundColorRes: Int,
) {
    // The background is applied before the padding, so the rounded colored shape also covers the
    // padded area around the text.
    Text(
        text = text,
        modifier =
            Modifier
                .background(
                    color = colorResource(backgroundColorRes),
                    shape = RoundedCornerShape(3.dp),
                ).padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        color = colorResource(R.color.color_save_text),
        fontSize = getDisplayService().getFontSize(11.0f).sp,
    )
}

/**
 * WebView 包装器，URL 变更时重新加载。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun XsInvoiceWebView(
    url: String,
    modifier: Modifier = Modifier,
) {
    // The factory runs once, when the view enters composition, and loads the first address; later
    // recompositions go through update instead.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams =
                    android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                setBackgroundColor(android.graphics.Color.WHITE)
                // JavaScript and DOM storage are switched on for whatever page the address points
                // to.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                // The page is laid out at its own viewport width and then zoomed out so that its
                // full width fits the view.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode =
                    android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { webView ->
            // 确保 URL 变更时重新加载
            if (webView.url != url) {
                // Comparing against the view's current address avoids a reload on every
                // recomposition, so only a new url triggers loadUrl.
                webView.loadUrl(url)
            }
        },
    )
}

/**
 * The check is false for NaN and both infinities, which print as 0.00; finite values use US
 * grouping and two decimals, so 1234.5 becomes 1,234.50 and -1234.5 becomes -1,234.50.
 */
private fun formatAmount(value: Double): String =
    if (kotlin.math.abs(value) <= Double.MAX_VALUE) {
        String.format(Locale.US, "%,.2f", value)
    } else {
        "0.00"
    }

/**
 * Sources are tried in order: the trimmed invoice, then the trimmed pdf, each passed as the url
 * parameter of the same viewer page, then the bundled hybrid page with id and type, and an empty
 * string when id is not positive; for example, a blank invoice and pdf with id 7 yield the local
 * page with id=7.
 */
private fun webUrl(info: XsFapiaoDetailInfo): String {
    val invoice = info.invoice.trim()
    if (invoice.isNotEmpty()) {
        // Encoding keeps characters such as ?, & and = in the inner address from being read as
        // parameters of the viewer page; spaces become +.
        return "https://www.autobook.example/pdf/pdf.html?url=${urlEncode(invoice)}"
    }
    val pdf = info.pdf.trim()
    if (pdf.isNotEmpty()) {
        return "https://www.autobook.example/pdf/pdf.html?url=${urlEncode(pdf)}"
    }
    return if (info.id > 0) {
        "file:///android_res/raw/hybrid/html/fapiao.html?id=${info.id}&type=${info.type}"
    } else {
        ""
    }
}

/**
 * URLEncoder applies form encoding in UTF-8, and Charsets.UTF_8.name() supplies the charset name
 * that this String overload expects.
 */
private fun urlEncode(raw: String): String = URLEncoder.encode(raw, Charsets.UTF_8.name())
