package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

// Brand selection header, the selected brand chips and the clear-all control.
@Composable
private fun BrandSection(
    brands: List<PublishBrandItem>,
    onOpenBrand: () -> Unit,
    onDeleteBrand: (Int) -> Unit,
    onClearBrand: () -> Unit
) {
    Column(
        modifier = Modifier.background(colorResource(R.color.color_FFFFFF))
    ) {
        // clickable comes before padding, so the whole 45dp-high row, edges included, opens the
        // brand picker.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable { openBrandClick(onOpenBrand) }
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = "求购车型", fontSize = 14.sp, color = colorResource(R.color.color_454545))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // An empty list shows a grey, normal-weight placeholder; otherwise the count is
                // shown in bold.
                Text(
                    text = if (brands.isEmpty()) "未选择" else "已选择${brands.size}求购车型",
                    fontSize = 16.sp,
                    color = colorResource(if (brands.isEmpty()) R.color.color_A9A9A9 else R.color.color_454545),
                    fontWeight = if (brands.isEmpty()) FontWeight.Normal else FontWeight.Bold
                )
                Icon(icon = "\ueac3", size = 14f, color = colorResource(R.color.color_000000), modifier = Modifier.padding(start = 5.dp))
            }
        }
        // The chip area and the clear-all control exist only while at least one brand is selected.
        if (brands.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(bottom = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The 60dp end padding keeps chips clear of the delete button: its 15dp margin
                // plus 30dp size take 45dp, leaving a 15dp gap.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, end = 60.dp, top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The FlowRow receiver is passed on so the chips are placed as flow items.
                    brandChipsContent(brands, onDeleteBrand, this)
                }
                // Declared after the FlowRow, so it draws above the chips; its 6dp top offset
                // lines it up with the first chip row.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 15.dp, top = 6.dp)
                        .size(30.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable { clearBrandClick(onClearBrand) },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painter = painterResource(R.drawable.delete_old), contentDescription = null, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}
