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

// ── Thumbnail column (86dp wide, 64.5dp image) ───────────────────────────────
// Lays out the sold-car thumbnail with its overlay tags, followed by the label column.
@Composable
private fun SoldBigImageColumn(bill: Bill, vinOrLicense: VinOrLicenseResult, cityCode: String) {
    // Each remember(bill) value is recalculated only when bill changes by equality. Otherwise the
    // cached value is reused across recompositions.
    val firstImg = remember(bill) { bookBillItemService.getCarFirstImg(bill, true) }
    // Not wrapped in remember(bill) because the result also depends on cityCode. Keying on bill
    // alone would keep a stale value after the city changes, so this is recomputed on every
    // recomposition.
    val isProvince = bookBillItemService.canShowHeche(bill, cityCode)
    val carport = remember(bill) { bookBillItemService.getCarport(bill) }
    val customerSource = remember(bill) { bookBillItemService.getCustomerSource(bill) }
    val carChannelName = remember(bill) { bookBillItemService.getCarChannel(bill) }
    val isRepeatVin = remember(bill) { bookBillItemService.isRepeatVin(bill) }
    // Recomputed only when the label or guarantee changes.
    val labels = remember(bill.carLabel, bill.soldGuarantee) {
        // Only whether a guarantee exists matters here, not its text.
        bookBillItemService.getLabels(bill.carLabel, bill.soldGuarantee.isNotBlank())
    }

    Column(
        modifier            = Modifier
            .padding(start = 10.dp, top = 15.dp, bottom = 7.5.dp)
            .width(86.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Image container: 86 × 64.5 dp ───────────────────────────────────
        Box(
            modifier         = Modifier
                .size(width = 86.dp, height = 64.5.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Box children are drawn in order, so everything below paints on top of the thumbnail.
            // Later overlays also cover earlier ones.
            SoldCarThumbnail(
                model    = firstImg,
                modifier = Modifier.fillMaxSize(),
            )

            // Play icon for the car video — centered 30×30dp
            if (bill.carVideo.isNotBlank()) {
                SoldAnyImage(
                    model              = R.drawable.audio_play,
                    contentDescription = null,
                    modifier           = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = 28.dp, y = 17.25.dp)
                        .size(30.dp),
                )
            }

            // Temporary heche tag (13×64.5dp, top-left, 4 text lines)
            if (bill.hecheStatus && isProvince) {
                Column(
                    modifier            = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 13.dp, height = 64.5.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                        .background(Color(0xFF00A9C4)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each character is its own text row, so the four stack vertically inside the
                    // 13dp-wide column.
                    listOf("临", "时", "合", "车").forEach { char ->
                        SoldFastText(
                            text      = char,
                            fontSize  = 10f,
                            color     = Color.White,
                            modifier  = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            lineBreak = true,
                        )
                    }
                }
            }

            // Carport badge (86×13dp, top strip)
            if (bill.carport.isNotBlank()) {
                // Drawn after the heche column, so when both show, this strip covers the top 13dp
                // of that column.
                Box(
                    modifier         = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(colorResource(R.color.color_606060)),
                    contentAlignment = Alignment.Center,
                ) {
                    SoldFastText(
                        text      = carport,
                        fontSize  = 11f,
                        color     = Color.White,
                        modifier  = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        lineBreak = true,
                    )
                }
            }

            // "贷" loan badge (right, top triangle)
            if (bill.loans) {
                // Placed after the carport strip so the corner tag stays visible above it.
                SoldBigTriangleTag(R.drawable.tag_rt, "贷", Modifier.align(Alignment.TopEnd), Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp))
            }

            // Customer source tag (left, top triangle)
            if (customerSource.isNotBlank()) {
                SoldBigTriangleTag(R.drawable.tag_lt, customerSource, Modifier.align(Alignment.TopStart), Modifier.align(Alignment.TopStart).padding(start = 3.dp, top = 2.dp))
            }

            // VIN / license strip (86×13dp, bottom; red = repeat VIN)
            if (vinOrLicense.show1) {
                // Red marks a repeated VIN. Otherwise the strip uses the same grey as the carport
                // strip.
                val stripColor = if (isRepeatVin) Color(0xFFC40000) else colorResource(R.color.color_606060)
                // Drawn after the heche column, so it covers that column's bottom 13dp when both
                // show.
                Box(
                    modifier         = Modifier
                        .align(Alignment.BottomStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                        .background(stripColor),
                    contentAlignment = Alignment.Center,
                ) {
                    SoldFastText(
                        text      = vinOrLicense.val1,
                        fontSize  = 10f,
                        color     = Color.White,
                        modifier  = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        lineBreak = true,
                    )
                }
            }

            // Car buy-channel tag (left, bottom triangle)
            if (carChannelName.isNotBlank()) {
                // Follows the VIN strip so the tag is drawn over it.
                SoldBigTriangleTag(R.drawable.tag_lb, carChannelName, Modifier.align(Alignment.BottomStart), Modifier.align(Alignment.BottomStart).padding(start = 3.dp, bottom = 2.dp))
            }
        }

        // ── Bottom labels column (86dp wide) ─────────────────────────────────
        Column(
            modifier            = Modifier.width(86.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // VIN/license secondary line
            if (vinOrLicense.show2) {
                SoldFastText(
                    text      = vinOrLicense.val2,
                    fontSize  = 10f,
                    color     = colorResource(R.color.color_606060),
                    modifier  = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.5.dp),
                    textAlign = TextAlign.Center,
                    lineBreak = true,
                )
            }

            // Sold-guarantee label
            if (bill.soldGuarantee.isNotBlank()) {
                // The gap is 2.5dp when the secondary VIN/license line sits directly above,
                // otherwise 5dp.
                SoldBigSmallLabel(
                    text      = bill.soldGuarantee,
                    color     = Color(0xFFC40000),
                    topMargin = if (vinOrLicense.show2) 2.5.dp else 5.dp,
                )
            }

            // Car-label badges
            labels.forEachIndexed { index, label ->
                val top = if (index == 0 && bill.soldGuarantee.isBlank() && vinOrLicense.show2) 2.5.dp else 5.dp
                SoldBigSmallLabel(
                    text      = label,
                    color     = Color(0xFF0027A9),
                    topMargin = top,
                )
            }
        }
    }
}
