/*
 * Binds the poster screen's coroutine scope and shared Compose state holders into a
 * (categoryIndex, posterIndex) callback for favoriting a poster. Each call forwards every captured
 * holder and both indices by name to favoritePoster, and the class adds no logic of its own.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ShopPosterCategory
import kotlinx.coroutines.CoroutineScope

internal class FavoritePosterAction(
    private val scope: CoroutineScope,
    private val categoryList: MutableState<List<ShopPosterCategory>>,
    private val menuRequestSerial: MutableIntState,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val filter: MutableState<String>,
    private val latestSharedPosterChangedAt: MutableLongState,
    private val selectedCategoryIndex: MutableIntState,
    private val lastPosterListChangedAt: MutableLongState
) : (Int, Int) -> Unit {
    /**
     * The state holders are passed themselves, not their values, so favoritePoster reads the
     * values current at call time and its writes reach the screen. The indices are not
     * range-checked here.
     */
    override fun invoke(categoryIndex: Int, posterIndex: Int) {
        favoritePoster(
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
            posterIndex = posterIndex
        )
    }
}
