/*
 * Draws one row of a lazy city list. It reads the city at the given index, works out whether that
 * city is the current selection, and draws its label and plate text with a thin divider below.
 * Colours, selection values and callbacks all come in through the constructor, so the row holds no
 * state of its own, and a tap hands the city back through onCityClick.
 */
package cn.valrorio.common.pages.common.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.constants.LocationCity
import cn.valrorio.common.services.getDisplayService

internal class CitySidebarItem(
    private val items: List<Any?>,
    private val currentCity: String,
    private val currentProvinceLabel: String,
    private val cardBg: Color,
    private val onCityClick: (LocationCity) -> Unit,
    private val borderColor: Color,
    private val textMain: Color,
    private val getPlate: (String) -> String,
    private val textLight: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a LocationCity, or this cast throws at render time.
        val city = items[index] as LocationCity
        // A city is selected when its label equals currentCity, or it is the 全部城市 entry while
        // currentCity equals currentProvinceLabel (the whole province is chosen). For example,
        // with both values "北京", the 全部城市 row and any row labelled 北京 are both highlighted.
        val isSelected = (city.label == "全部城市" && currentCity == currentProvinceLabel) || city.label == currentCity
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(if (isSelected) Color(0xFFC40000) else cardBg)
                .clickable { onCityClick(city) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 100dp width lines up the plate text in one column across rows.
            Text(
                city.label,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(100.dp),
                color = if (isSelected) Color.White else textMain,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                getPlate(city.label),
                color = if (isSelected) Color.White else textLight,
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        // The divider is drawn after the Row, so every item, including the last, ends with a
        // divider.
        HorizontalDivider(thickness = 0.5.dp, color = borderColor)
    }
}
