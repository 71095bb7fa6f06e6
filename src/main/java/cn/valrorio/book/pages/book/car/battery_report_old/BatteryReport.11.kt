package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import cn.valrorio.common.services.displayService
import cn.valrorio.book.R

@Composable
private fun BatteryReportPdfEditor(pdfUrl: String, onUpload: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .padding(top = 38.dp)
                .width(175.dp)
                .height(175.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            // Clipping comes before border, background and clickable, so the fill and the click
            // ripple follow the 5dp rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, colorResource(R.color.color_C4C4C4), RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .clickable { onUpload() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A blank or whitespace-only URL counts as not uploaded. The same test at the
                // delete button keeps both states in sync.
                if (pdfUrl.isNotBlank()) {
                    Image(painter = painterResource(R.drawable.pdf_icon), contentDescription = null, modifier = Modifier.size(55.dp))
                    Text(text = "已上传", modifier = Modifier.padding(top = 10.dp), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold, color = Color(0xFF00C400))
                    Text(text = "点击重新上传", modifier = Modifier.padding(top = 8.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_000000))
                } else {
                    Image(painter = painterResource(R.drawable.add), contentDescription = null, modifier = Modifier.size(30.dp))
                    Text(text = "上传电池报告", modifier = Modifier.padding(top = 15.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_000000))
                }
            }
            // Drawn after the tile inside the TopEnd-aligned Box, so the delete button sits on top
            // of the tile's top-right corner. Its own clickable takes the tap, so deleting does
            // not also trigger onUpload.
            if (pdfUrl.isNotBlank()) {
                // The 33dp box gives the 22.5dp icon a larger touch area.
                Box(modifier = Modifier.size(33.dp).clickable { onDelete() }, contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.delete_red), contentDescription = null, modifier = Modifier.size(22.5.dp))
                }
            }
        }
    }
}
