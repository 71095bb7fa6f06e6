/*
 * Draws one poster category section per lazy-list index by implementing the item lambda as a
 * class. An instance can therefore be passed wherever a composable LazyItemScope.(Int) -> Unit is
 * expected. Every callback object receives the same Compose state holders, so clicks and poster
 * actions read and write the state the sections are drawn from. Of those holders, only the two
 * menu indices are read during composition, so changing either one recomposes the section.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.valrorio.common.models.ShopPosterCategory

import kotlinx.coroutines.CoroutineScope

// Item content of the poster category list: one section per category, with callbacks kept across recompositions.
class PosterCategoryItem(
    private val items: List<ShopPosterCategory>,
    private val borderColor: Color,
    private val secondaryText: Color,
    private val primaryText: Color,
    private val onNavigate: (String, Any?) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val menuRequestSerial: MutableIntState,
    private val categoryList: MutableState<List<ShopPosterCategory>>,
    private val filter: MutableState<ShopPosterQuery>,
    private val latestSharedPosterChangedAt: MutableLongState,
    private val selectedCategoryIndex: MutableIntState,
    private val lastPosterListChangedAt: MutableLongState,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The lazy list calls this for each position. The scope receiver is unused, and index must
     * fall within items or the lookup throws.
     */
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The dismiss and hide handlers are passed as they are, without remember, unlike the five
        // callbacks built below.
        PosterCategorySection(
            item = item,
            index = index,
            menuCategoryIndex = menuCategoryIndex.intValue,
            menuPosterIndex = menuPosterIndex.intValue,
            borderColor = borderColor,
            secondaryText = secondaryText,
            primaryText = primaryText,
            onCategoryClick = remember(onNavigate) {
                // This is remembered per item and rebuilt only when onNavigate changes. The state
                // holders are captured by reference, so later writes to them are seen without a
                // rebuild.
                OnCategoryClick(
                    onNavigate = onNavigate,
                    menuRequestSerial = menuRequestSerial,
                    menuCategoryIndex = menuCategoryIndex,
                    menuPosterIndex = menuPosterIndex,
                )
            },
            onCategoryLongClick = remember(onNavigate) {
                // The long-click handler also receives the category list holder, which the plain
                // click does not, and it uses the same remember key.
                OnCategoryLongClick(
                    onNavigate = onNavigate,
                    menuRequestSerial = menuRequestSerial,
                    menuCategoryIndex = menuCategoryIndex,
                    menuPosterIndex = menuPosterIndex,
                    categoryList = categoryList,
                )
            },
            onPosterSelect = remember(coroutineScope) {
                // This is keyed on coroutineScope rather than onNavigate, because this callback
                // receives the scope and not the navigation lambda.
                OnPosterSelect(
                    coroutineScope = coroutineScope,
                    categoryList = categoryList,
                    menuCategoryIndex = menuCategoryIndex,
                    menuPosterIndex = menuPosterIndex,
                    menuRequestSerial = menuRequestSerial,
                    filter = filter,
                    latestSharedPosterChangedAt = latestSharedPosterChangedAt,
                    selectedCategoryIndex = selectedCategoryIndex,
                )
            },
            onPosterPreview = remember(coroutineScope) {
                // Preview takes the same holders as select, plus lastPosterListChangedAt.
                OnPosterPreview(
                    coroutineScope = coroutineScope,
                    categoryList = categoryList,
                    menuRequestSerial = menuRequestSerial,
                    menuCategoryIndex = menuCategoryIndex,
                    menuPosterIndex = menuPosterIndex,
                    filter = filter,
                    latestSharedPosterChangedAt = latestSharedPosterChangedAt,
                    selectedCategoryIndex = selectedCategoryIndex,
                    lastPosterListChangedAt = lastPosterListChangedAt,
                )
            },
            onPosterShare = remember(coroutineScope) {
                // Share takes the same inputs as preview and is remembered as a separate object
                // per item.
                OnPosterShare(
                    coroutineScope = coroutineScope,
                    categoryList = categoryList,
                    menuRequestSerial = menuRequestSerial,
                    menuCategoryIndex = menuCategoryIndex,
                    menuPosterIndex = menuPosterIndex,
                    filter = filter,
                    latestSharedPosterChangedAt = latestSharedPosterChangedAt,
                    selectedCategoryIndex = selectedCategoryIndex,
                    lastPosterListChangedAt = lastPosterListChangedAt,
                )
            },
            onPosterDismiss = OnPosterDismiss,
            onPosterHide = OnPosterHide,
        )
    }
}
