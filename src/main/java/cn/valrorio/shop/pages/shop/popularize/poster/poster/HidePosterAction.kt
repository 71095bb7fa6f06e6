/*
 * Binds the same scope and state holders as the favorite action into a (categoryIndex,
 * posterIndex, sticky) callback for hiding a poster. Each call forwards them by name to hidePoster
 * and adds no logic of its own.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ShopPosterCategory
import kotlinx.coroutines.CoroutineScope

internal class HidePosterAction(
    private val scope: CoroutineScope,
    private val categoryList: MutableState<List<ShopPosterCategory>>,
    private val menuRequestSerial: MutableIntState,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val filter: MutableState<String>,
    private val latestSharedPosterChangedAt: MutableLongState,
    private val selectedCategoryIndex: MutableIntState,
    private val lastPosterListChangedAt: MutableLongState
) : (Int, Int, Boolean) -> Unit {
    /**
     * The sticky flag goes through unchanged. Because holders rather than their values are passed,
     * hidePoster reads current values and its writes show on screen. The indices are not
     * range-checked here.
     */
    override fun invoke(categoryIndex: Int, posterIndex: Int, sticky: Boolean) {
        hidePoster(
            scope = scope,
            categoryList = categoryList,
            menuRequestSerial = menuRequestSerial,
            menuCategoryIndex = menuCategoryIndex,
            menuPosterIndex = menuPosterIndex,
            filter = filter,
            latestSharedPosterChangedAt = latestSharedPosterChangedAt,
            selectedCategoryIndex = selectedCategoryIndex,
            lastPosterListChangedAt = lastPosterListChangedAt,
            categoryIndex = categoryIndex,
            posterIndex = posterIndex,
            sticky = sticky
        )
    }
}
