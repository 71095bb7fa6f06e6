package cn.valrorio.book.pages.book.car.insurance_policy

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.StandardTabItem

@Composable
private fun InsurancePolicyTabs(
    currentTab: Int,
    showLink: Boolean,
    onChange: (Int) -> Unit,
) {
    // The link tab (type 2) is offered only when showLink is set. onChange receives each pair's
    // type, not its position.
    val tabs = if (showLink) {
        listOf(Pair(0, "PDF文件"), Pair(1, "保单照片"), Pair(2, "保单链接"))
    } else {
        listOf(Pair(0, "PDF文件"), Pair(1, "保单照片"))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only the first tab gets the 15dp leading padding and the underline flag.
            tabs.forEachIndexed { index, (type, title) ->
                StandardTabItem(
                    title = title,
                    isSelected = currentTab == type,
                    width = 55.dp,
                    horizontalPadding = if (index == 0) 15.dp else 5.dp,
                    onClick = { onChange(type) },
                    showUnderline = index == 0
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(color = colorResource(id = R.color.color_F0F0F0))
        )
    }
}

@Composable
private fun InsurancePolicyPreview(
    policyName: String,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact value "link" shows the web page. Any other policyName, including an empty
    // one, renders imgList instead.
    if (policyName == "link") {
        // A blank path shows the empty state instead of handing an empty URL to the WebView.
        if (linkPath.isNotBlank()) {
            InsurancePolicyWebView(
                url = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier.fillMaxWidth()
            )
        } else {
            InsurancePolicyEmpty(modifier = modifier.fillMaxWidth())
        }
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(color = colorResource(id = R.color.color_FFFFFF))
        ) {
            // LazyColumn keys must be unique within the list. Each key is built from both the
            // index and the URL, and the index is also passed on to onPreview.
            itemsIndexed(imgList, key = { index, imgUrl -> insurancePolicyPreviewKey(index, imgUrl) }) { index, imgUrl ->
                InsurancePolicyPreviewItem(
                    index = index,
                    imgUrl = imgUrl,
                    onPreview = onPreview
                )
            }
        }
    }
}
