/*
 * Renders one compact stock list entry for a Bill as a Compose layout: a title row, a 60 by 45 dp
 * thumbnail with stacked tags, a two-row text block with prices, and overlays layered in one Box.
 * StockItemSm computes the VIN/licence result, the cost display and the star count through
 * bookBillItemService, then hands them to StockSmImage, StockSmContent and the overlay pieces so
 * those helpers do not query them again. The selected and hidePrice flags suppress the external,
 * floor and cost prices. A nonzero assessStatus switches the rows to estimate, preparation cost
 * and assessment days. The plain functions at the end map Bill fields to display text and flags
 * without side effects.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.services.getBookBillItemService
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.VinOrLicenseResult
import cn.valrorio.common.services.MoneyDisplay
import androidx.compose.foundation.layout.BoxScope

/**
 * Draws a single stock entry. Children of the outer Box are placed in source order, so each later
 * overlay (cost row, tips, stars, second VIN/licence line, status days, selection toggle) draws
 * over the content column and over the overlays before it.
 */
@Composable
fun StockItemSm(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true, // 显示 出入库 日期与 价格,还是车状态(已售)
    showChuruStatus: Boolean = true, // 显示 出入库 状态 在日期前
    appear: Boolean = true, // 参数控制提示图标显示
    hidePrice: Boolean = false, // 当前权限无价格可见权
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Keyed on item, so the lookup runs again only when the item key changes. The result feeds
    // both the thumbnail's bottom bar (show1/val1) and the second line below the image
    // (show2/val2).
    val vinOrLicense = remember(item) {
        bookBillItemService.getVinOrLicense(item, false)
    }
    // Keyed on memberRole as well as item because getChengben receives the role. The same
    // MoneyDisplay drives both the inline cost text and the bottom-right cost row.
    val chengben = remember(item, memberRole) {
        bookBillItemService.getChengben(item, memberRole)
    }
    // Only the carStar string is used as the key, so changes to other Bill fields do not recount
    // the stars.
    val carStar = remember(item.carStar) {
        getStockSmStarCount(item)
    }
    // The same interaction source is passed to clickable below. Its pressed state is what tints
    // the background, because indication is null and no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // When onClick is null no clickable is attached, so pressed stays false and the background
    // stays transparent.
    val bgColor = if (pressed) colorResource(R.color.color_pressed) else Color.Transparent
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bgColor)
            .then(
                if (onClick != null) Modifier.clickable(
                    indication = null,
                    interactionSource = interactionSource,
                    onClick = onClick
                ) else Modifier
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxWidth()) {
            // 标题(成色) 使用 flex-col
            StockSmTitleRow(item,showChuru, showChuruStatus)

            // 主要内容区域
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The image is drawn before the content, and the content expands to fill the rest
                // of the row through its own fillMaxWidth.
                StockSmImage(item, vinOrLicense, memberRole)
                StockSmContent(item, selected, hidePrice, chengben)
            }
        }

        // 成本 使用 flex
        if (shouldShowSmBottomChengben(item, selected, hidePrice, chengben)) {
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth()
                    .padding(end = 10.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockSmCostText(chengben)
            }
        }

        // appear gates both the centered status icons and the tip icon together.
        if (appear) {
            StockSmTipsOverlay(item)
            StockSmTipIcon(item)
        }

        // carStar is already clamped to 0..5, so 0 (including unparsable input) hides the stars
        // entirely.
        if (carStar > 0) {
            FastStarRate(
                value = carStar,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 10.dp, y = 1.dp),
                iconSize = 10.dp.value
            )
        }

        // x = 10 dp and width 60 dp match the thumbnail's start padding and width, so this second
        // line sits centred under the image at 80 dp from the top.
        if (vinOrLicense.show2) {
            Row(
                Modifier
                    .offset(x = 10.dp, y = 80.dp)
                    .size(width = 60.dp, height = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockFastText(
                    text = vinOrLicense.val2,
                    fontSize = 9f,
                    color = colorResource(R.color.color_606060),
                    modifier = Modifier
                        .fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // An x offset of 80 dp clears the image column (10 dp padding, 60 dp image, 10 dp gap),
        // placing the days and overview under the text block. The row is limited to 76 percent of
        // the width.
        if (shouldShowSmStatusDays(item)) {
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.76f)
                    .offset(x = 80.dp, y = -2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The day count is wrapped in parentheses built from three segments so only the
                // number takes the red bold style.
                if (item.carStatusDays.isNotBlank()) {
                    Row(
                        Modifier.padding(end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StockFastSegments(
                            segments = listOf(
                                StockFastTextSegment("(含整备", 10f, colorResource(R.color.color_606060)),
                                StockFastTextSegment(item.carStatusDays, 10f, Color(0xFFC40000), true),
                                StockFastTextSegment("天)", 10f, colorResource(R.color.color_606060)),
                            ),
                        )
                    }
                }
                // weight(1f) lets the overview take whatever width the days text leaves in the
                // row.
                if (item.overview.isNotBlank()) {
                    StockFastText(
                        text = item.overview,
                        fontSize = 12f,
                        color = colorResource(R.color.color_8B8B8B),
                        modifier = Modifier
                            .weight(1f)
                    )
                }
            }
        }

        // 显示选中带来的图标
        if (selected) {
            // click is compared with true, so both null and false select the red toggle and only
            // an explicit true selects the gray one.
            StockAnyImage(
                model = if (item.click == true) R.drawable.toggle_gray else R.drawable.toggle_red,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-10).dp, y = 35.dp)
                    .size(20.dp)
            )
        }
    }
}

/**
 * 标题行：账单/报告标记、单据类型、上牌或出厂日期、车系，右上角叠加状态图标
 */
@Composable
private fun StockSmTitleRow(item: Bill, showChuru: Boolean, showChuruStatus: Boolean) {
    // Both texts are derived once per item. carSystemText may be empty but is still laid out, so
    // it absorbs the remaining width.
    val billTypeText = remember(item) { getSmBillTypeText(item) }
    val carSystemText = remember(item) { getSmCarSystemText(item) }
    // Keyed only on showChuru, since the service call receives nothing else.
    val isShowChuru = remember(showChuru) { getBookBillItemService().shouldShowChuru(showChuru) }
    val churuStatus = item.churuStatus
    // Keyed on the churuStatus value, so the icon info is looked up again only when that status
    // changes.
    val churuStatusInfo = remember(churuStatus) { getBookBillItemService().getChuruStatus(item.churuStatus) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 11.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner Row and the status icon share this Box, so the icon is laid over the right end
        // of the title text rather than taking its own space.
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The closed mark, when present, is always the first item on the left.
                if (item.closed) {
                    StockAnyImage(
                        R.drawable.closed_acct,
                        null,
                        Modifier.padding(end = 5.dp).size(16.dp)
                    )
                }
                // A nonzero report id wins over the detected flag, so at most one of the two
                // report badges is shown.
                if (item.detectionReportId != 0L) {
                    StockAnyImage(
                        R.drawable.report_tip,
                        null,
                        Modifier.padding(end = 5.dp).size(45.dp, 13.5.dp)
                    )
                } else if (item.detected) {
                    StockAnyImage(
                        R.drawable.reported,
                        null,
                        Modifier.padding(end = 5.dp).size(32.5.dp, 13.5.dp)
                    )
                }
                // The separator is only drawn together with a non-blank bill type text. A hidden
                // "二手车" type therefore leaves no stray line.
                if (billTypeText.isNotBlank()) {
                    StockSmTitleText(billTypeText)
                    StockSmSepLine()
                }
                // 二手车显示首次上牌日期，新车显示出厂日期
                if (item.billType != "新车" && item.firstLicenceDate.isNotBlank()) {
                    StockSmTitleText(item.firstLicenceDate, Modifier.padding(end = 5.dp))
                }
                if (item.billType == "新车" && item.departureDate.isNotBlank()) {
                    StockSmTitleText(item.departureDate + "出厂", Modifier.padding(end = 5.dp))
                }
                // weight(1f) gives the car system the width left after the badges and dates.
                StockSmTitleText(carSystemText, Modifier.weight(1f))
            }
            // All of isShowChuru, showChuruStatus and a nonzero churuStatus must hold. The service
            // must also return icon info, or nothing is drawn.
            if (isShowChuru && showChuruStatus && item.churuStatus != 0) {
                if (churuStatusInfo != null) {
                    // The icon size comes from the info's width and height numbers, converted to
                    // dp, with Fit scaling inside that box.
                    StockAnyImage(
                        churuStatusInfo.icon,
                        null,
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(churuStatusInfo.width.toFloat().dp, churuStatusInfo.height.toFloat().dp),
                        ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * Stacks the thumbnail and its markers inside a 60 by 45 dp box. Each later child draws over
 * earlier ones, and several markers share the top-left corner, so their order decides which one
 * ends up visible on top.
 */
@Composable
private fun StockSmImage(bill: Bill, result: VinOrLicenseResult, memberRole: String) {
	val service = bookBillItemService
	val carFirstImg = remember(bill) { service.getCarFirstImg(bill, false) }
	// Not wrapped in remember, so it is evaluated on every recomposition with the current
	// memberRole.
	val canShowHeche = service.canShowHeche(bill, memberRole)
	val carport2 = remember(bill) { service.getCarport2(bill) }
	val customerSource = remember(bill) { service.getCustomerSource(bill) }
	val carChannel = remember(bill) { service.getCarChannel(bill) }
	// Only changes the colour of the bottom VIN/licence bar: red for a repeated VIN, gray
	// otherwise.
	val repeatVin = remember(bill) { service.isRepeatVin(bill) }
	
	Box(
		modifier = Modifier.padding(start = 10.dp).size(
			width = 60.dp, height = 45.dp
		), contentAlignment = Alignment.BottomStart
	) {
		StockCarThumbnail(
			carFirstImg, width = 60.dp, height = 45.dp, modifier = Modifier.fillMaxWidth().height(45.dp).clip(RoundedCornerShape(4.dp))
		)
		
		// The play icon is offset to the centre of the 60 by 45 image: (60 − 22.5) / 2 = 18.75 and
		// (45 − 22.5) / 2 = 11.25.
		if (bill.carVideo.isNotBlank()) {
			StockAnyImage(R.drawable.audio_play, null, modifier = Modifier.align(Alignment.TopStart).offset(
				x = 18.75.dp, y = 11.25.dp
			).size(22.5.dp)
			)
		}
		
		// Requires both the bill's flag and the role check. The strip is 13 dp wide and full
		// height, with rounded corners only on its left side.
		if (bill.hecheStatus && canShowHeche) {
			Column(
				modifier = Modifier.align(Alignment.TopStart).size(
					width = 13.dp, height = 45.dp
				).clip(
					RoundedCornerShape(
						topStart = 4.dp, topEnd = 0.dp, bottomStart = 4.dp, bottomEnd = 0.dp
					)
				).background(Color(0xFF00A9C4)), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
			) {
				// One character per line makes the label read vertically down the strip.
				listOf("临", "时", "合", "车").forEach { char ->
					StockFastText(
						char, 9f, Color.White, Modifier.fillMaxWidth(), true, TextAlign.Center
					)
				}
			}
		}
		
		// The visibility test uses bill.carport, but the text shown is carport2 from the service.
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
			// The caller's align modifiers place the text in the same corner of the 22.5 dp tag
			// box as the tag sits in the image.
			StockSmTriangleTag(
				R.drawable.tag_rt, "贷", modifier = Modifier.align(Alignment.TopEnd), textModifier = Modifier.align(
					Alignment.TopEnd
				).padding(end = 3.dp, top = 2.dp)
			)
		}
		
		// 左上 客源标签
		if (customerSource.isNotBlank()) {
			StockSmTriangleTag(
				R.drawable.tag_lt, customerSource, modifier = Modifier.align(Alignment.TopStart), textModifier = Modifier.align(
					Alignment.TopStart
				).padding(start = 3.dp, top = 2.dp)
			)
		}
		
		// Only these two label values get a stamp; any other carLabel shows nothing here.
		if (bill.carLabel == "批发") {
			StockAnyImage(R.drawable.pifa, null, modifier = Modifier.align(Alignment.TopStart).size(22.5.dp))
		} else if (bill.carLabel == "零售") {
			StockAnyImage(R.drawable.lingshou, null, modifier = Modifier.align(Alignment.TopStart).size(22.5.dp))
		}
		
		// 车源渠道 (左下)
		if (carChannel.isNotBlank()) {
			StockSmTriangleTag(
				R.drawable.tag_lb, carChannel, modifier = Modifier.align(Alignment.BottomStart), textModifier = Modifier.align(
					Alignment.BottomStart
				).padding(start = 3.dp, bottom = 2.dp)
			)
		}
		
		// This bar is drawn last, so it covers the bottom-left channel tag and bottom-left area of
		// the image when both are present.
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

/**
 * Fills the space right of the image with two rows in a 45 dp column. The top row holds the info
 * text and top price; the bottom row holds seats, stock days, date and bottom price.
 */
@Composable
private fun StockSmContent(
    item: Bill,
    selected: Boolean,
    hidePrice: Boolean,
    chengbenInfo: MoneyDisplay
) {
    // The info list is split so all but its last entry go in as leading parts and the last entry
    // becomes the trailing text.
    val infos2 = remember(item) { getSmInfos2HeadList(item) }
    val infos2Tail = remember(item) { getSmInfos2TailText(item) }
    val showSeatNumber = remember(item) { shouldShowSmSeatText(item) }
    val days = remember(item) { getSmStockDayText(item) }
    val stockDate = remember(item) { getSmStockDateText(item) }

    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(45.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Matches the 45 dp image height; SpaceBetween pins the first row to the top and the
        // second to the bottom.
        Column(
            modifier = Modifier
                .height(45.dp)
                .weight(1f),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockSmTextPartsRow(
                    leadingParts = infos2,
                    trailingText = infos2Tail,
                    modifier = Modifier.weight(1f)
                )
                StockSmTopPrice(
                    bill = item,
                    selected = selected,
                    hidePrice = hidePrice
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showSeatNumber) {
                        StockFastText(
                            text = "${item.zuowei}座",
                            fontSize = 12f,
                            color = Color(0xFFC40000),
                            bold = true
                        )
                        StockSmSepLine()
                    }
                    // The label switches to "评估" under the same assessStatus test that makes
                    // getSmStockDayText use assessDays instead of stockDays, so label and number
                    // always agree.
                    StockFastSegments(
                        listOf(
                            StockFastTextSegment(
                                if (item.assessStatus != 0) "评估" else "库龄",
                                12f,
                                colorResource(R.color.color_606060),
                                true
                            ),
                            StockFastTextSegment(days, 13f, Color(0xFFC40000), true),
                            StockFastTextSegment("天", 12f, colorResource(R.color.color_606060), true)
                        )
                    )
                    StockSmSepLine()
                    StockSmInfoText(stockDate)
                }

                StockSmBottomPrice(
                    bill = item,
                    selected = selected,
                    hidePrice = hidePrice,
                    display = chengbenInfo
                )
            }
        }
    }
}

// Top price row: the estimated price while the item is being assessed, otherwise the
// external price or the "no price" hint, depending on selection and price visibility.
@Composable
private fun StockSmTopPrice(bill: Bill, selected: Boolean, hidePrice: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Branch order sets priority: assessment beats everything, and the two price branches are
        // mutually exclusive because one needs a non-blank externalBiddingPrice and the other a
        // blank one. When selected or hidePrice is set and not assessing, nothing is shown.
        when {
            bill.assessStatus != 0 -> {
                // A blank estimate is shown as "0万" rather than a bare unit.
                StockSmMoneyText("预估售价", "${bill.estPrice.ifBlank { "0" }}万", 11f, 11f, Color(0xFFC40000))
            }
            shouldShowSmExternalPrice(bill, selected, hidePrice) -> {
                StockSmExternalPrice(bill, getSmExternalPriceText(bill))
            }
            shouldShowSmNoPrice(bill, selected, hidePrice) -> {
                StockSmPriceLabelText("未标价不同步店铺", 11f, Color(0xFFC40000))
            }
        }
    }
}

// Shows the price with its price-type image when one is configured, otherwise as a labelled amount.
@Composable
private fun StockSmExternalPrice(item: Bill, price: String) {
    // Keyed on priceType, so the image info is fetched again only when the price type changes.
    val imgInfo = remember(item.priceType) {
        getBookBillItemService().getPriceImg(item.priceType)
    }
    // Only a className of exactly "priceimg" uses the image; any other value falls back to the
    // "标价" text label.
    if (imgInfo.className == "priceimg") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockAnyImage(
                imgInfo.url,
                null,
                Modifier
                    .padding(end = 5.dp)
                    .size(width = 24.dp, height = 15.dp),
                ContentScale.Fit
            )
            StockSmAmountText(price, 13f, Color(0xFFC40000))
        }
    } else {
        StockSmMoneyText("标价", price, 13f, 13f, Color(0xFFC40000))
    }
}

/**
 * Shows the preparation cost while assessing. Otherwise, unless selected or hidePrice is set, it
 * shows a floor price or, failing that, the cost display.
 */
@Composable
private fun StockSmBottomPrice(bill: Bill, selected: Boolean, hidePrice: Boolean, display: MoneyDisplay) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (bill.assessStatus != 0) {
            // serviceCosts is interpolated as is with a "元" suffix and is not hidden by hidePrice
            // or selected.
            StockSmMoneyText("整备费用", "${bill.serviceCosts}元", 11f, 11f, Color(0xFF279F45))
        } else if (!hidePrice && !selected) {
                // Prefer the ledger floor price, then the shop floor price, then the cost text
                val priceObj: Pair<String, String>? = when {
                    // staffMoney is checked first, so a shop floor price is shown only when the
                    // ledger price is blank.
                    bill.staffMoney.isNotBlank() -> "账本底价" to bill.staffMoney
                    bill.floorPrice.isNotBlank() -> "店铺底价" to bill.floorPrice
                    else -> null
                }
                if (priceObj != null) {
                    Row(
                        modifier = Modifier.padding(bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        StockSmMoneyText(
                            priceObj.first,
                            priceObj.second + "万",
                            13f,13f,
                            colorResource(id = R.color.color_606060)
                        )
                    }
                } else if (display.money.name != "--") {
                    StockSmCostText(display)
                }
            }
    }
}

@Composable
private fun StockSmCostText(display: MoneyDisplay) {
    StockSmMoneyText(
        label = display.text,
        amount = display.symbol + display.money.name + "元",
        labelFontSize = 13f,
        amountFontSize = 13f,
        color = colorFromHexSm(display.color),
        gap = 4.dp
    )
}

@Composable
private fun BoxScope.StockSmTipsOverlay(bill: Bill) {
    // hasTips gates the whole row; inside it each icon has its own test, so several icons can
    // appear side by side in this fixed order.
    val showTips = remember(bill) {bookBillItemService.hasTips(bill) }
    if (showTips) {
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 17.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // carStatus and depositLabel are each compared with equality, so at most one icon per
            // field can match, while the alarm, approval and unpaid icons are independent.
            if (bill.carStatus == "待整备") {
                StockSmOverlayIcon(R.drawable.daizhengbei)
            }
            if (bill.carStatus == "整备中") {
                StockSmOverlayIcon(R.drawable.zhengbeizhong)
            }
            if (bill.depositLabel== "标记已定") {
                StockSmOverlayIcon(R.drawable.earnest_money)
            }
            if (bill.depositLabel== "约看") {
                StockSmOverlayIcon(R.drawable.yuekan_status)
            }
            if (bill.depositLabel== "已售") {
                StockSmOverlayIcon(R.drawable.yishou)
            }
            if (bill.alarm) {
                StockSmOverlayIcon(R.drawable.alarm_tip)
            }
            if (bill.approval== "待审批") {
                StockSmOverlayIcon(R.drawable.approval)
            }
            if (bill.approval== "待复核") {
                StockSmOverlayIcon(R.drawable.approval2)
            }
            // Either unpaid or uncollected money above zero shows the same seal.
            if (bill.unpaidMoney>0 || bill.uncollectedMoney>0) {
                StockSmOverlayIcon(R.drawable.uncleared_seal)
            }

        }
    }
}

// Small Compose helpers for the stock item's separator line and triangle tag, plus plain
// functions that derive display text and flags from a Bill.

@Composable
internal fun StockSmSepLine() {
    // Gives this file's rows a local name for the shared bill item separator.
    BillItemSepLine()
}

@Composable
private fun StockSmTriangleTag(icon: Int, text: String, modifier: Modifier, textModifier: Modifier) {
    // The icon and text share a 22.5 dp box. The text position comes entirely from textModifier
    // supplied by the caller.
    Box(contentAlignment = Alignment.TopStart, modifier = modifier.size(22.5.dp)) {
        StockAnyImage(icon, null, modifier = Modifier.size(22.5.dp))
        StockFastText(
            text = text,
            fontSize = 10f,
            color = Color.White,
            modifier = textModifier,
            ellipsize = true,
            bold = false,
        )
    }
}

private fun getStockSmStarCount(item: Bill): Int {
    // Parses the string and clamps it: "7" gives 5, "-2" gives 0, and a blank or non-numeric value
    // gives 0, which hides the stars.
    return item.carStar.toIntOrNull()?.coerceIn(0, 5) ?: 0
}

private fun getSmBillTypeText(item: Bill): String {
    val billType = item.billType
    return when {
        // A blank type or "二手车" yields no text, which also suppresses the separator in the title
        // row. A truck with "抵押车" is relabelled, and any other type is shown as is.
        billType.isBlank() || billType == "二手车" -> ""
        item.carType == "卡车货车" && billType == "抵押车" -> "不能过户车"
        else -> billType
    }
}

private fun getSmCarSystemText(item: Bill): String {
    // Private cars and motorcycles show only carSystem. Other types prefix a non-blank truck type:
    // " X " with "Y" gives "X Y", and with a blank carSystem the outer trim leaves "X".
    return if (item.carType == "私家车" || item.carType == "摩托车") {
        item.carSystem
    } else {
        val truckType = item.truckType.trim()
        if (truckType.isBlank()) item.carSystem else "$truckType ${item.carSystem}".trim()
    }
}

private fun shouldShowSmSeatText(item: Bill): Boolean {
    // Shows the seat count only for private cars with a positive count other than 5. For example 7
    // shows "7座", while 2 seats with carInfoType "手动" are hidden.
    return item.zuowei > 0 && item.zuowei != 5 && item.carType == "私家车" && !(item.carInfoType == "手动" && item.zuowei == 2)
}

private fun getSmStockDayText(item: Bill): String {
    // The number shown follows the same assessStatus test as the label, so assessDays and
    // stockDays never mix.
    return (if (item.assessStatus != 0) item.assessDays else item.stockDays).toString()
}

private fun getSmStockDateText(item: Bill): String {
    // Branch order gives assessment priority over exit, and the stock date is the fallback. A
    // blank date gives an empty string instead of a suffix with no date.
    return when {
        item.assessStatus != 0 -> {
            val date = item.assessDate.smDatePart()
            if (date.isBlank()) "" else "${date}评估"
        }
        item.exitStatus != 0 -> {
            val date = item.exitDate.smDatePart()
            if (date.isBlank()) "" else "${date}退库"
        }
        else -> {
            val date = item.getCarDate.smDatePart()
            // The suffix is "入" for "新车" and "收" for every other bill type.
            if (date.isBlank()) "" else "${date}${if (item.billType == "新车") "入" else "收"}"
        }
    }
}

/**
 * Callers pass the selected flag as multiSelectionVisible. With the same flags this test and
 * shouldShowSmNoPrice can never both be true.
 */
private fun shouldShowSmExternalPrice(item: Bill, multiSelectionVisible: Boolean, hidePrice: Boolean): Boolean {
    return !multiSelectionVisible && !hidePrice && item.externalBiddingPrice.isNotBlank()
}

private fun shouldShowSmNoPrice(item: Bill, multiSelectionVisible: Boolean, hidePrice: Boolean): Boolean {
    return !multiSelectionVisible && !hidePrice && item.externalBiddingPrice.isBlank()
}

private fun getSmExternalPriceText(item: Bill): String {
    // "-1" maps to "面议"; any other value gets a "万" suffix, so "12.5" becomes "12.5万".
    return if (item.externalBiddingPrice == "-1") "面议" else "${item.externalBiddingPrice}万"
}

private fun shouldShowSmBottomChengben(
    item: Bill,
    multiSelectionVisible: Boolean,
    hidePrice: Boolean,
    chengbenPriceInfo: MoneyDisplay,
): Boolean {
    // All four conditions must hold. Requiring a staff or floor price is what keeps this row from
    // showing the cost a second time when StockSmBottomPrice already shows it inline.
    return !multiSelectionVisible && !hidePrice && stockSmHasBottomPrice(item) && chengbenPriceInfo.money.name != "--"
}

private fun stockSmHasBottomPrice(item: Bill): Boolean {
    return item.staffMoney.isNotBlank() || item.floorPrice.isNotBlank()
}

private fun getSmInfos2HeadList(item: Bill): List<String> {
    val list = bookBillItemService.getInfos2List(item)
    // For ["A", "B", "C"] the head is ["A", "B"]. For a single entry or an empty list it is empty,
    // so that entry goes only to the tail.
    return if (list.size <= 1) emptyList() else list.dropLast(1)
}

private fun getSmInfos2TailText(item: Bill): String {
    // Empty list gives "", a single entry gives that entry; together with the head function each
    // entry is shown exactly once.
    return bookBillItemService.getInfos2List(item).lastOrNull().orEmpty()
}

private fun shouldShowSmStatusDays(item: Bill): Boolean {
    // Either field alone is enough, because the row checks each one again before drawing it.
    return item.carStatusDays.isNotBlank() || item.overview.isNotBlank()
}

private fun String.smDatePart(): String {
    // Keeps the text before the first space after trimming, so a date followed by a time keeps
    // only the date, and a blank input gives "".
    return trim().split(" ").firstOrNull().orEmpty()
}

// Six hex digits get full alpha; eight are taken as ARGB.
private fun colorFromHexSm(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    // Input that is not valid hex gives Unspecified before any length check.
    val hex = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // For "#FF8800" the prefix is removed, and 0xFF000000 or 0xFF8800 gives 0xFFFF8800, an
        // opaque colour. Lengths other than 6 or 8 give Unspecified.
        6 -> Color(0xFF000000 or hex)
        8 -> Color(hex)
        else -> Color.Unspecified
    }
}
