package cn.valrorio.book.pages.book.fapiao.select

import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun FapiaoSelectStatusTag(
    text: String,
    backgroundColorRes: Int
) {
    // The 11 and 13 sizes pass through the display service, so the tag follows its font scaling.
    val display = getDisplayService()
    Text(
        text = text,
        modifier = Modifier
            .background(colorResource(backgroundColorRes), RoundedCornerShape(3.dp))
            .padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        color = colorResource(R.color.color_save_text),
        fontSize = display.getFontSize(11f).sp,
        lineHeight = display.getFontSize(13f).sp
    )
}

@Composable
private fun FapiaoSelectInvoiceWebView(
    url: String,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // MATCH_PARENT lets the WebView fill whatever bounds the modifier gives it.
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // A plain WebViewClient keeps link navigation inside this view instead of handing
                // it to an external browser.
                webViewClient = WebViewClient()
                // The first load happens here. The update block then finds the url equal and does
                // not load it again.
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { webView ->
            if (webView.url != url) {
                webView.loadUrl(url)
            }
        },
        onRelease = { webView ->
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        }
    )
}

@Composable
private fun FapiaoSelectBottomActions(
    item: SelectListFapiaoItem,
    dividerColor: Color,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit
) {
    val redBtn = colorResource(R.color.color_C40000)
    val grayBtn = colorResource(R.color.color_C4C4C4)
    val orangeBtn = colorResource(R.color.color_F68B00)
    val btnText = colorResource(R.color.color_save_text)

    // The IME and navigation-bar padding keep the buttons above the keyboard and the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A redId of zero or below means no red-flush invoice exists, so voiding is offered;
            // otherwise only viewing the red invoice is. Either way the row holds exactly three
            // buttons.
            if (item.redId <= 0L) {
                FapiaoSelectActionButton(
                    text = "作废${item.typeName()}发票",
                    backgroundColor = grayBtn,
                    contentColor = btnText,
                    modifier = Modifier.weight(1f),
                    onClick = onInvalid
                )
            } else {
                FapiaoSelectActionButton(
                    text = "查看红冲发票",
                    backgroundColor = redBtn,
                    contentColor = btnText,
                    modifier = Modifier.weight(1f),
                    onClick = onRed
                )
            }
            Spacer(Modifier.width(10.dp))
            // Every button takes weight 1f, so the three share the row width equally after the two
            // 10dp spacers.
            FapiaoSelectActionButton(
                text = "发送${item.typeName()}发票",
                backgroundColor = redBtn,
                contentColor = btnText,
                modifier = Modifier.weight(1f),
                onClick = onSend
            )
            Spacer(Modifier.width(10.dp))
            FapiaoSelectActionButton(
                text = "打印${item.typeName()}发票",
                backgroundColor = orangeBtn,
                contentColor = btnText,
                modifier = Modifier.weight(1f),
                onClick = onPrint
            )
        }
    }
}
