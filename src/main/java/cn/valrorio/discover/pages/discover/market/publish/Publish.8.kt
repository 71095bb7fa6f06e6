package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

// Purchase-mode row: a label followed by the selectable payment options.
@Composable
private fun BuyTypeRow(selected: String, onSelect: (String) -> Unit) {
    // Stateless: the caller holds the choice and must pass it back as selected. Tapping the
    // current option still calls onSelect.
    Row(
        modifier = Modifier.fillMaxWidth().height(45.dp)
            .background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "求购方式", color = colorResource(R.color.color_454545), fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each label is both the shown text and the value passed to onSelect, so selected must
            // match one exactly; any other value leaves none checked. Padding precedes clickable,
            // so the 15dp gap is not tappable.
            listOf("贷款", "全款", "都可以").forEach { item ->
                Row(
                    modifier = Modifier.padding(start = 15.dp).clickable { onSelect(item) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icon, text colour and weight all follow the same selected == item test.
                    Image(
                        painter = painterResource(if (selected == item) R.drawable.toggle_check else R.drawable.toggle_bg),
                        contentDescription = null, modifier = Modifier.size(15.dp)
                    )
                    Text(
                        text = item, modifier = Modifier.padding(start = 3.dp),
                        color = colorResource(if (selected == item) R.color.color_454545 else R.color.color_A9A9A9),
                        fontSize = 16.sp, fontWeight = if (selected == item) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
