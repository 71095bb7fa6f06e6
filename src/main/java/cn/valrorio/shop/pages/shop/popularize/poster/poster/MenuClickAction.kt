/*
 * Binds the scope and state holders into a (categoryIndex, posterIndex) callback for a click on a
 * poster's menu, forwarding everything by name to onMenuClick. Unlike the favorite and hide
 * actions, it carries no lastPosterListChangedAt.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ShopPosterCategory
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor puts menuCategoryIndex and menuPosterIndex before menuRequestSerial, unlike its
 * sibling actions, so positional construction must follow this order.
 */
internal class MenuClickAction(
    private val scope: CoroutineScope,
    private val categoryList: MutableState<List<ShopPosterCategory>>,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val menuRequestSerial: MutableIntState,
    private val filter: MutableState<String>,
    private val latestSharedPosterChangedAt: MutableLongState,
    private val selectedCategoryIndex: MutableIntState
) : (Int, Int) -> Unit {
    /**
     * The indices pass through unchecked.
     */
    override fun invoke(categoryIndex: Int, posterIndex: Int) {
        onMenuClick(
            scope = scope,
            categoryList = categoryList,
            menuCategoryIndex = menuCategoryIndex,
            menuPosterIndex = menuPosterIndex,
            menuRequestSerial = menuRequestSerial,
            filter = filter,
            latestSharedPosterChangedAt = latestSharedPosterChangedAt,
            selectedCategoryIndex = selectedCategoryIndex,
            categoryIndex = categoryIndex,
            posterIndex = posterIndex
        )
    }
}
