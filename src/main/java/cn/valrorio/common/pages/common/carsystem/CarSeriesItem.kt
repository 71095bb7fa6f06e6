/*
 * Draws one row of the second-level car series list. CarSeriesItem takes a list index, casts that
 * entry to CarSeries, and marks it selected when its cheXiId equals selectedSeriesId. SeriesRow
 * then shows the name with an optional bracketed remark, a selection highlight and a divider. Taps
 * go through a remembered CarSeriesClick, which calls onSeriesClick with that row's series.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.CarSeries
import cn.valrorio.common.services.displayService

// ═════════════════════════════════════════════════════════
//  小构件：二级「车系」列表 item + 点击
// ═════════════════════════════════════════════════════════

@Composable
private fun SeriesRow(
    series: CarSeries,
    isSelected: Boolean,
    selectedColor: Color,
    white: Color,
    onSeriesClick: (CarSeries) -> Unit,
    dividerColor: Color,
    textColor: Color
) {
    // The remark is added only when it is non-null and not blank. For example, cheXi "A4" with
    // remark "2.0T" gives "A4 [2.0T]", and with remark "  " it gives just "A4".
    val displayName = "${series.cheXi}${if (!series.remark.isNullOrBlank()) " [${series.remark}]" else ""}"

    // The remember call is keyed on onSeriesClick and series. It reuses the same CarSeriesClick
    // across recompositions and builds a new one only when either key changes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) selectedColor else white)
            .clickable(onClick = remember(onSeriesClick, series) { CarSeriesClick(onSeriesClick, series) })
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName,
                fontSize = displayService.getFontSize(14f).sp,
                color = if (isSelected) Color.White else textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This is the same inset divider as in the model list: padding before background makes the
        // 0.5dp line start 10dp in.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).padding(start = 10.dp).background(dividerColor))
    }
}

 class CarSeriesItem(private val items:List<Any>, private val selectedSeriesId:String, private val selectedColor:Color, private val white:Color, private val onSeriesClick:(CarSeries)->Unit, private val dividerColor:Color, private val textColor:Color){
    @Composable operator fun invoke(p1:LazyItemScope, p2:Int):Unit = run{
        // Any entry at this index that is not a CarSeries makes the cast throw ClassCastException.
        val series = items[p2] as CarSeries
        SeriesRow(series, selectedSeriesId == series.cheXiId, selectedColor, white, onSeriesClick, dividerColor, textColor)
    }
}
