/*
 * Wraps city selection as a function object: each picked LocationCity is passed to
 * handleCitySelect with the held province label, context, keyword list, page params and back
 * callback.
 */
package cn.valrorio.common.pages.common.location

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.valrorio.common.constants.LocationCity

internal class CitySelectHandler(
    private val currentProvinceLabel: MutableState<String>,
    private val context: Context,
    private val oldKeywordList: MutableState<List<CommonLocationItem>>,
    private val pageParams: CommonLocationParams,
    private val onBack: () -> Unit,
) : (LocationCity) -> Unit {
    override fun invoke(city: LocationCity) {
        handleCitySelect(currentProvinceLabel, context, oldKeywordList, pageParams, onBack, city)
    }
}
