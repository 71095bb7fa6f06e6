/*
 * Renders a read-only detail view of a VAT invoice from a single ZzsFapiaoDetailInfo value, with
 * no state of its own. FapiaoDetailZzsPanel either shows an empty placeholder or stacks the
 * two-column rows, the seller rows and the maker/status row, each built by a private helper.
 * webUrl then chooses what the embedded preview should load, and ZzsInvoiceWebView displays it
 * only when the caller passes show = true. Every text size goes through
 * getDisplayService().getFontSize, so a scaled display setting resizes the whole panel
 * consistently.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.zzs

import android.annotation.SuppressLint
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
 * 增值税发票明细组件
 *
 * 功能特性：
 * - 支持红冲发票展示
 * - 支持 WebView 嵌入显示 PDF/图片
 * - 支持左右两栏信息对齐
 * - 支持作废/红冲状态标签
 * - URL 编码处理
 * - 空数据状态展示
 *
 * @param info 增值税发票详情数据
 * @param show 是否显示 WebView 嵌入内容
 */
@Composable
fun FapiaoDetailZzsPanel(
    info: ZzsFapiaoDetailInfo = ZzsFapiaoDetailInfo(),
    show: Boolean = false
) {
    val bg = colorResource(R.color.color_FFFFFF)
    // A record counts as missing when its id is not positive or its invoice number is blank after
    // trimming, so an iNo of "   " shows the placeholder just like an empty one.
    if (info.id <= 0 || info.iNo.trim().isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无增值税发票",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
        // The early return keeps the detail column and WebView from being composed for missing
        // data.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first row turns red whenever originalId is positive, which marks this invoice as one
        // that reverses another invoice.
        ZzsInfoRow(
            leftTitle = "发票号码",
            leftValue = info.iNo,
            rightTitle = "开票金额",
            rightValue = "￥${formatAmount(info.amount)}",
            isTax = info.isTax,
            highlight = info.originalId > 0
        )
        if (info.originalId > 0) {
            // The original amount is shown as the absolute value of this invoice's amount, not as
            // a separate field. For example, amount = -1200.5 prints "￥-1,200.50" in the row above
            // and "￥1,200.50" here.
            ZzsInfoRow(
                leftTitle = "原发票号码",
                leftValue = info.originalNo,
                rightTitle = "原发票金额",
                rightValue = "￥${formatAmount(abs(info.amount))}",
                isTax = info.isTax,
                highlight = false
            )
        }
        ZzsSingleRow("卖方名称", info.sName)
        ZzsSingleRow("卖方代码", info.sCode)
        ZzsSingleRow("卖方住址", info.sAddress)
        ZzsSingleRow("卖方电话", info.sPhone)
        // The maker row sits between the seller rows and the preview, and it carries the voided or
        // reversed tag.
        ZzsMakeInfoRow(info)
        // PDF/图片链接
        val url = webUrl(info)
        // Both conditions must hold: the caller has to opt in with show, and webUrl must produce a
        // non-empty address. The fixed height of 540.dp gives the WebView a bounded size inside
        // the column.
        if (show && url.isNotEmpty()) {
            ZzsInvoiceWebView(url, Modifier.fillMaxWidth().height(540.dp))
        }
    }
}

/**
 * 渲染双列信息行（左右各显示一个键值对，底部带分隔线）
 *
 * 用于显示并排的两个独立字段，如"发票号码"和"开票金额"
 * 自动适配字体大小和颜色
 *
 * @param leftTitle 左侧标题
 * @param leftValue 左侧值
 * @param rightTitle 右侧标题
 * @param rightValue 右侧值
 * @param isTax 是否为含税发票（右侧显示"含税"/"不含税"）
 * @param highlight 是否高亮（两侧的值使用红色）
 */
@Composable
private fun ZzsInfoRow(
    leftTitle: String,
    leftValue: String,
    rightTitle: String,
    rightValue: String,
    isTax: Boolean,
    highlight: Boolean
) {
    // One colour applies to both values in the row, so highlighting is all-or-nothing for the
    // pair.
    val activeColor = if (highlight) colorResource(R.color.color_C40000) else colorResource(R.color.color_000000)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Giving each side weight 1f splits the row into equal halves. A long invoice number
            // is then ellipsized inside its half instead of pushing the amount off-screen.
            ZzsPairText(leftTitle, leftValue, activeColor, Modifier.weight(1f))
            // Only the right-hand pair receives tax text, so only the amount is followed by "(含税)"
            // or "(不含税)".
            ZzsPairText(
                title = rightTitle,
                value = rightValue,
                valueColor = activeColor,
                modifier = Modifier.weight(1f),
                taxText = if (isTax) "含税" else "不含税",
                horizontalArrangement = Arrangement.End
            )
        }
        // The divider is drawn inside this row's Column, so each row brings its own bottom rule.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * 渲染单个键值对（用于并排布局）
 *
 * @param title 字段标题
 * @param value 字段值
 * @param valueColor 值的颜色（支持动态颜色，如红冲时的红色）
 * @param taxText 含税标记文本（如"含税"/"不含税"）
 * @param horizontalArrangement 水平排列方式（Start/End）
 */
@Composable
private fun ZzsPairText(
    title: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    taxText: String = "",
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both the title and the value are limited to one line with ellipsis. A long title can
        // therefore squeeze the value within the weighted half.
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 6.dp),
            color = valueColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // An empty taxText, which is the default for the left-hand pair, omits the bracketed label
        // entirely.
        if (taxText.isNotEmpty()) {
            Text(
                text = "($taxText)",
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * 渲染单列信息行（用于卖方信息等独立字段）
 *
 * 用于显示独立的信息项，如卖方名称、代码、地址、电话等
 *
 * @param title 字段标题
 * @param value 字段值
 */
@Composable
private fun ZzsSingleRow(title: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            // Only the value has weight 1f and end alignment. The title keeps its natural width on
            // the left, and the value fills the rest, right-aligned and ellipsized when too long.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * 渲染开票信息行（开票人、开票时间、作废/红冲状态标签）
 *
 * 显示发票的开票人、开票时间以及特殊状态标签（已作废、已红冲等）
 * 带灰色背景以区分关键操作信息
 *
 * @param info 发票详情数据
 */
@Composable
private fun ZzsMakeInfoRow(info: ZzsFapiaoDetailInfo) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Name and time are joined with one space, so an empty makeName leaves a leading space
        // before the time.
        Text(
            text = "开票人/时间：${info.makeName} ${info.makeTime}",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The spacer keeps at least 8.dp between the ellipsized text and any tag that follows.
        Spacer(Modifier.width(8.dp))
        // A voided invoice shows only the grey "已作废" tag even when redId is also positive. "已红冲"
        // appears only for invoices that are not voided and have a positive redId.
        if (info.isInvalid) {
            ZzsStatusTag("已作废", R.color.color_C4C4C4)
        } else if (info.redId > 0) {
            ZzsStatusTag("已红冲", R.color.color_C40000)
        }
    }
}

/**
 * 渲染状态标签（如"已作废"、"已红冲"）
 *
 * 用圆角背景展示发票状态标记
 *
 * @param text 标签文本
 * @param backgroundColorRes 背景颜色资源 ID
 */
@Composable
private fun ZzsStatusTag(text: String, backgroundColorRes: Int) {
    // The background is applied before the padding, so the rounded colour fills the padded area
    // around the text.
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
 * 渲染 WebView 容器用于加载发票预览 URL
 *
 * 特性：
 * - 支持 JavaScript 执行
 * - 支持 DOM 存储
 * - 支持宽屏视口
 * - 支持 URL 变化时自动重新加载
 *
 * @param url 内容 URL（远程预览页或本地资源路径）
 * @param modifier 修饰符
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ZzsInvoiceWebView(url: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // MATCH_PARENT lets the view fill whatever bounds the Compose modifier gives it.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(android.graphics.Color.WHITE)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // The remaining settings, including JavaScript, DOM storage, wide viewport with
                // overview mode and mixed content, are set once in the factory. The update block
                // does not touch them.
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // A plain WebViewClient makes link navigation load inside this WebView rather than
                // being handed to another app.
                webViewClient = WebViewClient()
                // The factory runs once for each WebView instance, so the first URL is loaded
                // here.
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { webView ->
            if (webView.url != url) {
                // update runs on recomposition. Comparing against the current URL keeps a
                // recomposition with an unchanged url from reloading the page.
                webView.loadUrl(url)
            }
        }
    )
}

/**
 * 格式化金额为带千位分隔符的字符串
 *
 * @param amount 金额数值
 * @return 格式化后的金额字符串（如"123,456.78"），非有限数值返回"0.00"
 */
private fun formatAmount(amount: Double): String {
    // NaN and infinities fail this comparison and fall back to "0.00". Every finite value passes.
    return if (abs(amount) <= Double.MAX_VALUE) {
        // Locale.US fixes the comma grouping separator and the dot decimal separator whatever the
        // device locale is. For example, 1234567.891 becomes "1,234,567.89", and -0.004 becomes
        // "-0.00".
        String.format(Locale.US, "%,.2f", amount)
    } else {
        "0.00"
    }
}

/**
 * 生成 WebView 加载的 URL
 *
 * URL 来源优先级：
 * 1. 发票关联 URL (info.invoice)
 * 2. PDF 文件 URL (info.pdf)
 * 3. 本地 HTML 资源 (id > 0)
 * 均不满足时返回空字符串
 *
 * @param info 发票详情数据
 * @return WebView 加载的 URL 字符串
 */
private fun webUrl(info: ZzsFapiaoDetailInfo): String {
    // invoice takes priority over pdf. Each is trimmed first, so a whitespace-only value is
    // skipped and the next source is tried.
    val invoice = info.invoice.trim()
    if (invoice.isNotEmpty()) {
        // The source address is encoded so that its own "?", "&" and "/" stay inside the single
        // url query parameter of the viewer page.
        return "https://www.invoice-viewer.example/pdf/pdf.html?url=${invoice.urlEncode()}"
    }
    val pdf = info.pdf.trim()
    if (pdf.isNotEmpty()) {
        return "https://www.invoice-viewer.example/pdf/pdf.html?url=${pdf.urlEncode()}"
    }
    return when {
        // The local page receives the id and type as raw query values without encoding.
        info.id > 0 -> "file:///android_res/raw/hybrid/html/fapiao.html?id=${info.id}&type=${info.type}"
        else -> ""
    }
}

/**
 * 对字符串进行 URL 编码（UTF-8 字符集）
 *
 * 用于将 PDF URL 编码为查询参数
 *
 * @return URL 编码后的字符串
 */
private fun String.urlEncode(): String {
    // URLEncoder produces form encoding, so a space becomes "+" instead of "%20". For example, "a
    // b/c" becomes "a+b%2Fc".
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
