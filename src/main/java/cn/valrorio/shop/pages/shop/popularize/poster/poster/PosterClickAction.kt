/*
 * Wraps navigation, the menu state holders and the category list into an (item, categoryIndex,
 * posterIndex) callback for a poster tap. Each call forwards all of them by name to onPosterClick.
 * No scope is held, so this class launches no coroutine itself.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.models.ShopPosterItem

internal class PosterClickAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val menuRequestSerial: MutableIntState,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val categoryList: MutableState<List<ShopPosterCategory>>
) : (ShopPosterItem, Int, Int) -> Unit {
    /**
     * The item and both indices are forwarded as received, without checks.
     */
    override fun invoke(item: ShopPosterItem, categoryIndex: Int, posterIndex: Int) {
        onPosterClick(
            onNavigate = onNavigate,
            menuRequestSerial = menuRequestSerial,
            menuCategoryIndex = menuCategoryIndex,
            menuPosterIndex = menuPosterIndex,
            categoryList = categoryList,
            item = item,
            categoryIndex = categoryIndex,
            posterIndex = posterIndex
        )
    }
}
