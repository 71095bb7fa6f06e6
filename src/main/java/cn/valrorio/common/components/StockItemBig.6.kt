package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.VinOrLicenseResult
import cn.valrorio.common.services.bookBillItemService

// Lays out the car picture with its corner tags, the sold label and the label list.
@Composable
private fun StockBigImageColumn(
    bill: Bill,
    vinResult: VinOrLicenseResult,
    userRole: String,
) {
    val carFirstImg = remember(bill) { bookBillItemService.getCarFirstImg(bill, true) }
    // Depends on userRole as well as the bill, so it is computed on every recomposition rather
    // than cached under the bill key.
    val isShowHeCheInfoByRole = bookBillItemService.canShowHeche(bill, userRole)
    val carport = remember(bill) { bookBillItemService.getCarport(bill) }
    val customerSource = remember(bill) { bookBillItemService.getCustomerSource(bill) }
    val carChannel = remember(bill) { bookBillItemService.getCarChannel(bill) }
    val isRepeat = remember(bill) { bookBillItemService.isRepeatVin(bill) }
    // Keyed on the two fields it reads, so labels refresh when either changes even if the bill
    // instance stays the same.
    val labels = remember(bill.carLabel, bill.soldGuarantee) {
        bookBillItemService.getLabels(bill.carLabel, bill.soldGuarantee.isNotBlank())
    }
    Column(
        modifier = Modifier
            .padding(start = 10.dp, top = 15.dp, bottom = 7.5.dp)
            .width(86.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keeps a 4:3 frame (86 × 0.75 = 64.5dp); children below are stacked in order, so each
        // later overlay is drawn on top of the earlier ones.
        Box(
            modifier = Modifier
                .size(width = 86.dp, height = 64.5.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            StockCarThumbnail(icon = carFirstImg, modifier = Modifier.fillMaxSize())
            if (bill.carVideo.isNotBlank()) {
                // The offset centres the 30dp icon in the frame: x = (86 - 30) / 2 = 28dp, y =
                // (64.5 - 30) / 2 = 17.25dp.
                StockAnyImage(icon = R.drawable.audio_play,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopStart).offset(x = 28.dp, y = 17.25.dp).size(30.dp)
                )
            }
            // The strip shows only when the bill has the status and the role is allowed to see it.
            if (bill.hecheStatus && isShowHeCheInfoByRole) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(13.dp, 64.5.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                        .background(Color(0xFF00A9C4)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // One character per row gives vertical text; four 10dp rows fit inside the
                    // 64.5dp strip.
                    listOf("临", "时","合", "车").forEach { char ->
                        StockFastText(
                            text = char,
                            fontSize = 10.dp,
                            color = Color.White,
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // ── 车位：图片顶部标签 ──
            if (bill.carport.isNotBlank()) {
                // Drawn after the vertical strip, so this 13dp bar covers its top when both are
                // present.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(colorResource(R.color.color_606060)),
                    contentAlignment = Alignment.Center,
                ) {
                    StockFastText(
                        text = carport,
                        fontSize = 11.dp,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // ── 贷：右上角三角 ──
            if (bill.loans) {
                // Drawn after the carport bar, so the corner tag stays visible over it.
                StockTriangleTag(
                    resId = R.drawable.tag_rt,
                    text = "贷",
                    modifier = Modifier.align(Alignment.TopEnd),
                    textModifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 4.dp),
                )
            }
            // ── 来源：左上角三角 ──
            if (customerSource.isNotBlank()) {
                // Placed after the carport bar so it sits above it in the top-left corner.
                StockTriangleTag(
                    resId = R.drawable.tag_lt,
                    text = customerSource,
                    modifier = Modifier.align(Alignment.TopStart),
                    textModifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 3.dp, top = 2.dp),
                )
            }
            // A repeated VIN turns this bottom strip red instead of grey.
            if(vinResult.show1){
                // ── VIN1：左下角 ──
                val text1Bg = if (isRepeat) Color(0xFFC40000) else colorResource(R.color.color_606060)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(86.dp, 13.dp)
                        .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                        .background(text1Bg),
                    contentAlignment = Alignment.Center,
                ) {
                    StockFastText(
                        text = vinResult.val1,
                        fontSize = 10.dp,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // ── 渠道：左下角三角（在 val1 之上）──
            if (!carChannel.isNullOrBlank()) {
                // Drawn after the VIN1 strip so the bottom-left tag is not hidden by it.
                StockTriangleTag(
                    resId = R.drawable.tag_lb,
                    text = carChannel,
                    modifier = Modifier.align(Alignment.BottomStart),
                    textModifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 3.dp, bottom = 2.dp),
                )
            }
        }
        // Text rows under the picture share its 86dp width.
        Column(
            modifier = Modifier.width(86.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (vinResult.show2) {
                StockFastText(
                    text = vinResult.val2,
                    fontSize = 10.dp,
                    color = colorResource(R.color.color_606060),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.5.dp),
                    singleLine = true,
                    textAlign = TextAlign.Center,
                )
            }
            // Follows VIN2 with 2.5dp spacing, or 5dp when VIN2 is hidden. The first car label
            // gets the 2.5dp spacing only when this label is absent and VIN2 shows; every other
            // label gets 5dp.
            if (bill.soldGuarantee.isNotBlank()) {
                StockSmallLabel(
                    bill.soldGuarantee,
                    Color(0xFFC40000),
                    paddingTop = if (vinResult.show2) 2.5.dp else 5.dp,
                )
            }
            // ── 车辆标签列表 ──
            labels.forEachIndexed { index, label ->
                StockSmallLabel(
                    label,
                    Color(0xFF0027A9),
                    paddingTop =  if (index == 0 && bill.soldGuarantee.isBlank() && vinResult.show2) 2.5.dp else 5.dp,
                )
            }
        }
    }
}
