package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

@Composable
private fun StockSmImage(bill: Bill, result: VinOrLicenseResult, memberRole: String) {
	val service = bookBillItemService
	// Cached per bill, so it is recomputed only when a different bill is passed. The other
	// remembered values below follow the same rule.
	val carFirstImg = remember(bill) { service.getCarFirstImg(bill, false) }
	// Not remembered because it also depends on memberRole, which can change while the bill stays
	// the same.
	val canShowHeche = service.canShowHeche(bill, memberRole)
	val carport2 = remember(bill) { service.getCarport2(bill) }
	val customerSource = remember(bill) { service.getCustomerSource(bill) }
	val carChannel = remember(bill) { service.getCarChannel(bill) }
	val repeatVin = remember(bill) { service.isRepeatVin(bill) }
	
	// Children draw in order, so each later overlay covers the earlier ones at the same corner.
	Box(
		modifier = Modifier.padding(start = 10.dp).size(
			width = 60.dp, height = 45.dp
		), contentAlignment = Alignment.BottomStart
	) {
		StockCarThumbnail(
			carFirstImg, width = 60.dp, height = 45.dp, modifier = Modifier.fillMaxWidth().height(45.dp).clip(RoundedCornerShape(4.dp))
		)
		
		if (bill.carVideo.isNotBlank()) {
			// Centres the 22.5dp icon on the 60×45dp thumbnail: (60−22.5)/2 = 18.75 and
			// (45−22.5)/2 = 11.25.
			StockAnyImage(R.drawable.audio_play, null, modifier = Modifier.align(Alignment.TopStart).offset(
				x = 18.75.dp, y = 11.25.dp
			).size(22.5.dp)
			)
		}
		
		if (bill.hecheStatus && canShowHeche) {
			// A 13dp strip on the left edge. Only its left corners are rounded, to match the
			// thumbnail's 4dp clip.
			Column(
				modifier = Modifier.align(Alignment.TopStart).size(
					width = 13.dp, height = 45.dp
				).clip(
					RoundedCornerShape(
						topStart = 4.dp, topEnd = 0.dp, bottomStart = 4.dp, bottomEnd = 0.dp
					)
				).background(Color(0xFF00A9C4)), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
			) {
				// One Text per character makes the label stack vertically in the narrow strip.
				listOf("临", "时", "合", "车").forEach { char ->
					StockFastText(
						char, 9f, Color.White, Modifier.fillMaxWidth(), true, TextAlign.Center
					)
				}
			}
		}
		
		// The check is on carport, but the text shown comes from carport2.
		if (bill.carport.isNotBlank()) {
			Box(
				modifier = Modifier.align(Alignment.TopStart).size(
					width = 60.dp, height = 11.dp
				).clip(
					RoundedCornerShape(
						topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp
					)
				).background(colorResource(R.color.color_606060)),
				contentAlignment = Alignment.Center
			) {
				StockFastText(
					carport2, 10f, Color.White, Modifier.fillMaxWidth(), true, TextAlign.Center
				)
			}
		}
		
		// 右上 贷款标签
		if (bill.loans) {
			StockSmTriangleTag(
				R.drawable.tag_rt, "贷", modifier = Modifier.align(Alignment.TopEnd), labelModifier = Modifier.align(
					Alignment.TopEnd
				).padding(end = 3.dp, top = 2.dp)
			)
		}
		
		// 左上 客源标签
		if (customerSource.isNotBlank()) {
			StockSmTriangleTag(
				R.drawable.tag_lt, customerSource, modifier = Modifier.align(Alignment.TopStart), labelModifier = Modifier.align(
					Alignment.TopStart
				).padding(start = 3.dp, top = 2.dp)
			)
		}
		
		// These are exact string matches. Any other label shows no badge.
		if (bill.carLabel == "批发") {
			StockAnyImage(R.drawable.pifa, null, modifier = Modifier.align(Alignment.TopStart).size(22.5.dp))
		} else if (bill.carLabel == "零售") {
			StockAnyImage(R.drawable.lingshou, null, modifier = Modifier.align(Alignment.TopStart).size(22.5.dp))
		}
		
		// 车源渠道 (左下)
		if (carChannel.isNotBlank()) {
			StockSmTriangleTag(
				R.drawable.tag_lb, carChannel, modifier = Modifier.align(Alignment.BottomStart), labelModifier = Modifier.align(
					Alignment.BottomStart
				).padding(start = 3.dp, bottom = 2.dp)
			)
		}
		
		// The bottom bar turns red when the VIN is a repeat.
		if (result.show1) {
			Box(
				modifier = Modifier.align(Alignment.BottomStart).size(
					width = 60.dp, height = 11.dp
				).clip(
					RoundedCornerShape(
						topStart = 0.dp, topEnd = 0.dp, bottomStart = 4.dp, bottomEnd = 4.dp
					)
				).background(if (repeatVin) Color(0xFFC40000) else colorResource(R.color.color_606060)),
				contentAlignment = Alignment.Center
			) {
				StockFastText(
					result.val1, 9f, Color.White, Modifier.fillMaxWidth(), true, TextAlign.Center
				)
			}
		}
	}
}
