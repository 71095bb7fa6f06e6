package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

private val ClaimGreen = Color(0xFF00C400)

// Upload area for the claim PDF: shows the uploaded state or an add prompt,
// plus a delete button in the top-end corner once a PDF is set.
@Composable
private fun ClaimSettlementPdfEditor(
    pdfUrl: String,
    primaryText: Color,
    fieldBackground: Color,
    borderColor: Color,
    onUploadTap: () -> Unit,
    onDeletePdfTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.padding(top = 38.dp)
        ) {
            // Clip comes before background and clickable, so the fill and the press ripple stay
            // inside the rounded corners. The width is 47% of the space the outer Box is given.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.47f)
                    .height(175.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, borderColor, RoundedCornerShape(5.dp))
                    .background(fieldBackground)
                    .clickable { onUploadTap() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A blank or whitespace-only URL counts as no PDF. The whole card stays clickable
                // in both states, so a tap always calls onUploadTap, whether adding or replacing.
                if (!pdfUrl.isBlank()) {
                    Image(
                        painter = painterResource(R.drawable.pdf_icon),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(bottom = 10.dp)
                            .size(55.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "已上传",
                        color = ClaimGreen,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "点击重新上传",
                        modifier = Modifier.padding(top = 8.dp),
                        color = primaryText,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.add),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                    Text(
                        text = "上传出险记录",
                        modifier = Modifier.padding(top = 15.dp),
                        color = primaryText,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The delete icon comes after the card in the Box, so it draws on top and takes taps
            // in its corner before the card's re-upload click. Size comes before padding, so the
            // slot is 33dp but the icon and its tap area are 23dp. It uses the same isBlank test
            // as the card, so delete shows only with the uploaded state.
            if (!pdfUrl.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(33.dp)
                        .padding(5.dp)
                        .clickable { onDeletePdfTap() }
                )
            }
        }
    }
}
