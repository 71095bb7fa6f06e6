package cn.valrorio.book.pages.book.car.zhongyunchuang.link

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import java.util.Locale

@Composable
fun ZhongyunchuangLinkPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Holding onBack through rememberUpdatedState makes confirm and the NavBar back handler call
    // the newest lambda, even when the parent recomposes with a different one.
    val latestOnBack by rememberUpdatedState(onBack)
    // Keyed on params, so a new map re-reads the id; a missing key gives an empty string, and
    // confirm then skips the event.
    val callbackId = remember(params) { params["callbackId"]?.toString().orEmpty() }
    // A new params map rebuilds this state from its "link" entry, which drops any text typed so
    // far.
    val link = remember(params) { mutableStateOf(params["link"]?.toString().orEmpty()) }
    // params is passed as the reset key, the same key the two remember calls above use.
    val isLinkDirty = rememberHasUnsavedChanges(link.value, resetKey = params)
    PromptBlockEffect(
        rememberPromptBlockOwner("car-zhongyunchuang-link"),
        isLinkDirty,
        "标的物链接编辑中"
    )

    fun confirm() {
        val value = link.value.trim()
        if (value.isNotBlank() && !isHttpUrl(value)) {
            Uni.showToast("请输入以 http:// 或 https:// 开头的链接")
            return
        }
        // With no callbackId the value is not sent anywhere, but the page still closes.
        if (callbackId.isNotBlank()) {
            EventUtil.fire(callbackId, value)
        }
        latestOnBack()
    }

    // runCatching turns a failed clipboard read into an empty string, so it shows the same "no
    // content" toast as an empty clipboard.
    fun paste() {
        val clipboard = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
        if (clipboard.isBlank()) {
            Uni.showToast("剪贴板中没有内容")
            return
        }
        if (!isHttpUrl(clipboard)) {
            Uni.showToast("您粘贴的不是标的物域名链接")
            return
        }
        // This replaces the whole field rather than inserting at the cursor.
        link.value = clipboard
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The "确定" text in the right button and the bottom button both call the same confirm, so
        // validation runs the same way from either one.
        NavBar(
            title = "标的物域名链接",
            confirmUnsavedChanges = isLinkDirty,
            onBackClick = latestOnBack,
            onSaveUnsavedChanges = ::confirm,
            rightButton = {
                Text(
                    text = "确定",
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable(onClick = ::confirm),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // take(1000) keeps only the first 1000 characters of longer input, for example a
            // 1500-character paste made through the keyboard.
            BasicTextField(
                value = link.value,
                onValueChange = { link.value = it.take(1000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp
                ),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(Color.White, RoundedCornerShape(6.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // isBlank also treats whitespace-only text as empty, so the hint stays
                        // visible over spaces. inner() is drawn after the hint, so the cursor sits
                        // on top of it.
                        if (link.value.isBlank()) {
                            Text(
                                text = "复制标的物域名链接后粘贴到此处即可随时查看",
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        inner()
                    }
                }
            )

            Text(
                text = "从剪贴板粘贴",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 15.dp)
                    .clickable(onClick = ::paste),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 15.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // The top padding comes after height, background and clickable, so the whole 42dp pill
            // stays clickable while the text is pushed down toward its vertical centre.
            Text(
                text = "确定",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(colorResource(id = R.color.color_C40000), RoundedCornerShape(21.dp))
                    .clickable(onClick = ::confirm)
                    .padding(top = 10.dp),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = Color.White,
            )
        }
    }
}

private fun isHttpUrl(value: String): Boolean {
    val text = value.trim().lowercase(Locale.ROOT)
    return text.startsWith("http://") || text.startsWith("https://")
}
