/*
 * Renders one upload tile for an insurance policy PDF, and its look depends only on whether pdfUrl
 * is blank. The caller owns the URL and both callbacks. Tapping the tile calls onUpload and
 * tapping the corner icon calls onDelete. The composable holds no state of its own, so it changes
 * only when the caller passes a new pdfUrl.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * The modifier is applied only to the outer white column, so caller sizing and padding wrap the
 * whole section rather than the tile.
 */
@Composable
internal fun InsurancePolicyPdfEditor(
    pdfUrl: String,
    onUpload: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The tile is 46.67% of the available width and 175dp tall. TopEnd alignment pins the
        // later delete box to the tile's top-right corner, and Box draws later children on top.
        Box(
            modifier = Modifier
                .padding(top = 38.dp)
                .fillMaxWidth(0.4667f)
                .height(175.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            // Clip comes before background so the grey fill follows the 5dp rounded corners, and
            // clickable comes after clip so its ripple is clipped too; in both states the whole
            // tile calls onUpload.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), RoundedCornerShape(5.dp))
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .clickable { onUpload() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A URL that is empty or only whitespace counts as no upload, so it shows the add
                // prompt.
                if (pdfUrl.isNotBlank()) {
                    Image(
                        painter = painterResource(id = R.drawable.pdf_icon),
                        contentDescription = null,
                        modifier = Modifier.size(55.dp)
                    )
                    // Font sizes pass through the display service's getFontSize before conversion
                    // to sp, so 15 here is a base value rather than the final size.
                    Text(
                        text = "已上传",
                        modifier = Modifier.padding(top = 10.dp),
                        color = Color(0xFF00C400),
                        fontSize = getDisplayService().getFontSize(15F).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "点击重新上传",
                        modifier = Modifier.padding(top = 8.dp),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14F).sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.add),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                    Text(
                        text = "上传保单",
                        modifier = Modifier.padding(top = 15.dp),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14F).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Delete button in the top-end corner, shown only once a PDF is uploaded
            if (pdfUrl.isNotBlank()) {
                // This 33dp box is the delete touch target, larger than the 22.5dp icon inside it.
                // It is drawn after the tile and overlaps it, so taps in this corner reach
                // onDelete rather than onUpload.
                Box(
                    modifier = Modifier
                        .size(33.dp)
                        .clickable { onDelete() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier.size(22.5.dp)
                    )
                }
            }
        }
    }
}
