/*
 * Binds one province and the page's state holders into a no-argument callback, so a list row can
 * trigger openProvince without capturing them itself. Each call forwards the same stored
 * references, so openProvince works on the caller's own MutableState objects and LazyListState.
 */
package cn.valrorio.common.pages.common.location

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.constants.LocationCity
import cn.valrorio.common.constants.LocationProvince

import kotlinx.coroutines.CoroutineScope

internal class OpenProvinceAction(
    private val province: LocationProvince,
    private val scope: CoroutineScope,
    private val currentProvinceLabel: MutableState<String>,
    private val context: Context,
    private val oldKeywordList: MutableState<List<CommonLocationItem>>,
    private val pageParams: CommonLocationParams,
    private val onBack: () -> Unit,
    private val cityList: MutableState<List<LocationCity>>,
    private val openCity: MutableState<Boolean>,
    private val cityListState: LazyListState
) : () -> Unit {
    override fun invoke() {
        // The province is passed last here, not first as in the constructor, to match
        // openProvince's parameter order.
        openProvince(
            scope,
            currentProvinceLabel,
            context,
            oldKeywordList,
            pageParams,
            onBack,
            cityList,
            openCity,
            cityListState,
            province
        )
    }
}
