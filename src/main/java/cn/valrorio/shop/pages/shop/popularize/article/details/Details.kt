/*
 * Renders one article decoded from the route params, and offers an "编辑" button that opens the
 * editor in edit mode. The mode string picks the title and gates editing, and the decoded
 * promotion is passed on unchanged to the editor. An article that fails to decode is replaced by
 * an empty ShopArticle, so the page still renders with blank fields.
 */
package cn.valrorio.shop.pages.shop.popularize.article.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.decodeShopArticle
import cn.valrorio.shop.services.decodeShopArticlePromotion
import coil.compose.AsyncImage

/**
 * The editor receives mode "edit" and the article payload alongside the promotion params.
 */
private const val CREATE_ROUTE = "pages/shop/popularize/article/create/create"

// An article as the list ("view") or the editor ("preview") hands it over: title, source and date, then its text and
// image blocks in order. A viewed article of the shop's own channel can be edited.
@Composable
fun ShopPopularizeArticleDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val promotion = remember(params) { decodeShopArticlePromotion(params) }
    // "preview" changes the title; only "view" can allow editing, and any other value shows "文章详情"
    // without edit.
    val mode = params["mode"]?.toString().orEmpty()
    // Keyed on params, so a recomposition does not decode the article again.
    val article = remember(params) { decodeShopArticle(params["article"]) ?: ShopArticle() }
    // All three must hold; an article without an id, even an editable one, shows no edit button.
    val canEdit = mode == "view" && article.editable && article.id.isNotBlank()
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        NavBar(
            title = if (mode == "preview") "预览" else "文章详情",
            rightText = if (canEdit) "编辑" else "",
            onBackClick = onBack,
            onRightClick = {
                onNavigate(CREATE_ROUTE, promotion.toRouteParams() + mapOf("mode" to "edit", "article" to article.toPayload()))
            },
        )
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(15.dp)) {
            Text(
                text = article.title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
            )
            // Blank parts are dropped before joining with two spaces: source "A" with a blank date
            // shows "A", and both blank give an empty line.
            Text(
                text = listOf(article.source, article.pubDate).filter { it.isNotBlank() }.joinToString("  "),
                modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
            // Blocks render in their stored order; an image block's value is the image model and
            // fills the width at its own aspect.
            article.blocks.forEach { block ->
                if (block.isImage) {
                    AsyncImage(
                        model = block.value,
                        contentDescription = null,
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    )
                } else {
                    Text(
                        text = block.value,
                        modifier = Modifier.padding(vertical = 5.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(15f).sp,
                        lineHeight = 24.sp,
                    )
                }
            }
        }
    }
}
