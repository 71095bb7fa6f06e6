/*
 * Lists a promotion's articles from the shop's own channel and lets each be opened or shared to
 * WeChat. The promotion is decoded from the route params, and every change of it reloads the list
 * through loadArticlePage, replacing the whole channel state. Opening passes the promotion params
 * plus mode "view" and the article payload to the details page, and "写文章" passes the promotion
 * params to the editor. Sharing fetches share data under a loading dialog, then calls
 * weChatService.shareWeb and toasts on either failure.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.ShopArticlePromotionContext
import cn.valrorio.shop.services.decodeShopArticlePromotion
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives mode "view" and the article's payload.
 */
private const val DETAILS_ROUTE = "pages/shop/popularize/article/details/details"
/**
 * Receives only the promotion's route params.
 */
private const val CREATE_ROUTE = "pages/shop/popularize/article/create/create"

// The shop's own channel: loadArticlePage reads the store's articles for the first channel (the news channels
// of later tabs are named in no file).
private val storeChannel = ArticleChannel("车商记", "0")

// The shop's articles for a promotion (a car or the micro shop): each opens its details or is shared to WeChat
// with the promotion's share link; "写文章" opens the editor.
@Composable
fun ShopPopularizeArticlePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Re-decoded only when the params map changes; its value is the key of the load effect.
    val promotion = remember(params) { mutableStateOf(decodeShopArticlePromotion(params)) }
    val state = remember { mutableStateOf(ArticleChannelState()) }
    // Keyed on the promotion, so a new promotion restarts the load and cancels one still running.
    LaunchedEffect(promotion.value) {
        // copy keeps the current articles visible while loading is raised.
        state.value = state.value.copy(loading = true)
        val page = loadArticlePage(storeChannel, 0, true, state.value, promotion)
        // The whole state is replaced, dropping anything else the old state held; loaded turns
        // true even when the page is empty.
        state.value = ArticleChannelState(page.articles, page.currentPage, page.lastPage, loading = false, loaded = true)
    }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "软文推广",
            rightText = "写文章",
            onBackClick = onBack,
            onRightClick = { onNavigate(CREATE_ROUTE, promotion.value.toRouteParams()) },
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(state.value.articles) { item ->
                ArticleRow(
                    item = item,
                    onOpen = { onNavigate(DETAILS_ROUTE, promotion.value.toRouteParams() + mapOf("mode" to "view", "article" to item.toPayload())) },
                    onShare = { shareArticle(scope, promotion, item) },
                )
            }
            // The empty hint waits for loaded, so it never flashes before the first page arrives.
            if (state.value.loaded && state.value.articles.isEmpty()) item {
                Text(
                    text = "暂无文章",
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

private fun shareArticle(scope: CoroutineScope, promotion: MutableState<ShopArticlePromotionContext>, item: ShopArticle) {
    scope.launch {
        Uni.showLoading("请稍候...")
        // Runs on the page scope, so leaving the page cancels a share that is still loading.
        val shareData = loadShareData(item, promotion)
        Uni.hideLoading()
        // A null result stops the share before WeChat is called; the loading dialog is already
        // closed by then.
        if (shareData == null) {
            Uni.showFailToast("获取分享链接失败")
            return@launch
        }
        val shared = weChatService.shareWeb(
            url = shareData.href,
            config = MessageConfig(title = shareData.title, description = shareData.summary, thumb = shareData.imageUrl, shareType = 0),
        )
        // shareWeb reports failure by returning false, not by throwing.
        if (!shared) Uni.showFailToast("分享失败")
    }
}

@Composable
private fun ArticleRow(item: ShopArticle, onOpen: () -> Unit, onShare: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp, top = 10.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onOpen)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no image the text column takes the row's full width.
        if (item.primaryImage.isNotBlank()) {
            AsyncImage(
                model = item.primaryImage,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.padding(end = 10.dp).size(80.dp, 60.dp),
            )
        }
        // weight keeps the share text pinned at the row's end whatever the title length.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.pubDate,
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
        // Its own clickable takes the tap, so sharing does not also open the article.
        Text(
            text = "分享",
            modifier = Modifier.clickable(onClick = onShare).padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
}
