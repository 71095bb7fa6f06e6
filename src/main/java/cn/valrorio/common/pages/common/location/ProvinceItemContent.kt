/*
 * Renders one province row of a lazy list. The item at the given index is cast to LocationProvince
 * and is marked selected when its label matches the current province label. It is wired to a
 * remembered ProvinceClickHandler, which receives the shared holders for the city list, the open
 * city and the city list scroll state.
 */
package cn.valrorio.common.pages.common.location

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.valrorio.common.constants.LocationProvince

import kotlinx.coroutines.CoroutineScope

class ProvinceItemContent(
    private val items: List<Any?>,
    private val cardBg: Color,
    private val borderColor: Color,
    private val textMain: Color,
    private val context: Context,
    private val pageParams: CommonLocationParams,
    private val onBack: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val cityListState: LazyListState,
    private val currentProvinceLabel: MutableState<String>,
    private val oldKeywordList: MutableState<List<CommonLocationItem>>,
    private val cityList: MutableState<List<CommonLocationItem>>,
    private val openCity: MutableState<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // Every entry of items must be a LocationProvince; any other type throws
        // ClassCastException.
        val prov = items[i] as LocationProvince
        // The 全国 row is never shown as selected, even when the current label holds that same text.
        val isSelected = prov.label != "全国" && prov.label == readProvinceLabel(currentProvinceLabel)
        // The handler is rebuilt only when one of these keys changes; the MutableState holders are
        // not keys, so a new holder instance keeps the old handler.
        val onClick = remember(context, pageParams, onBack, coroutineScope, cityListState, prov) {
            ProvinceClickHandler(
                prov, coroutineScope, currentProvinceLabel, context, oldKeywordList, pageParams,
                onBack, cityList, openCity, cityListState
            )
        }
        ProvinceRow(
            prov = prov,
            isSelected = isSelected,
            cardBg = cardBg,
            borderColor = borderColor,
            textMain = textMain,
            onClick = onClick
        )
    }
}
