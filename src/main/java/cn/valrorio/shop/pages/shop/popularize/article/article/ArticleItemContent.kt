/*
 * Renders one row of a lazy article list from its index. It looks up the article, builds
 * remembered open and share callbacks, and passes them to ArticleListItem. Opening navigates to
 * the details page with view parameters.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.ShopArticlePromotionContext

import kotlinx.coroutines.CoroutineScope

private class ArticleItemContent(
    private val items: List<ShopArticle>,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val promotion: MutableState<ShopArticlePromotionContext>,
    private val coroutineScope: CoroutineScope,
    private val returningFromChild: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val item = items[i]
        // The open callback is rebuilt only when onNavigate, promotion or item changes, so
        // recomposition hands ArticleListItem the same lambda.
        val onOpen = remember(onNavigate, promotion, item) {
            {
                navigate(
                    onNavigate,
                    returningFromChild,
                    "pages/shop/popularize/article/details/details",
                    routeParams(promotion, item, "view")
                )
            }
        }
        // The share callback is likewise keyed on scope, promotion state and item.
        val onShare = remember(coroutineScope, promotion, item) {
            { share(coroutineScope, promotion, item) }
        }
        ArticleListItem(
            item = item,
            onOpen = onOpen,
            onShare = onShare
        )
    }
}
