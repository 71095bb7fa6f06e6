/*
 * Draws one row of the second-level car model list. CarModelItem takes a list index, casts that
 * entry of items to CarModel, and marks it selected when its cheXingId equals selectedModelId.
 * ModelRow then draws a 40dp single-line label over a thin divider and passes taps to onCarClick.
 * The selected id and colours are read-only fields, so a different selection needs a new
 * CarModelItem.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.CarModel
import cn.valrorio.common.services.displayService

// ═════════════════════════════════════════════════════════
//  小构件：二级「车型」列表 item + 点击
// ═════════════════════════════════════════════════════════

@Composable
private fun ModelRow(
    model: CarModel,
    isSelected: Boolean,
    selectedColor: Color,
    whiteColor: Color,
    textColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // Shows the model name with its model year in brackets, e.g. "X5 [2019]".
    val displayName = "${model.carSystem} [${model.year.orEmpty()}]"

    Column(modifier = Modifier.fillMaxWidth().background(if (isSelected) selectedColor else whiteColor).clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Text turns white on the selected colour and is cut to one line with an ellipsis. A
            // null year still prints empty brackets, as in "X5 []".
            Text(
                text = displayName,
                fontSize = displayService.getFontSize(14f).sp,
                color = if (isSelected) Color.White else textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Padding comes before background, so the 0.5dp divider starts 10dp in, under the text.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).padding(start = 10.dp).background(dividerColor))
    }
}

 class CarModelItem(private val items:List<Any>, private val selectedModelId:String, private val selectedColor:Color, private val white:Color, private val textColor:Color, private val dividerColor:Color, private val onCarClick:(CarModel)->Unit){
    @Composable operator fun invoke(p1:LazyItemScope, p2:Int):Unit = run{
        // Any entry at this index that is not a CarModel makes the cast throw ClassCastException.
        val car = items[p2] as CarModel
        // The lambda captures this car, so onCarClick gets the tapped model, not an index.
        ModelRow(car, selectedModelId == car.cheXingId, selectedColor, white, textColor, dividerColor) { onCarClick(car) }
    }
}
