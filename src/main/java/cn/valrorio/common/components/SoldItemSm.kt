/*
 * Draws one compact sold-vehicle row for a `Bill`. The row has a title line, a 60×45 thumbnail
 * with stacked badges, and a two-line text block. Floating overlays are pinned by offsets inside
 * the outer `Box`. Every display value comes either from `bookBillItemService` or from the small
 * private helpers at the end. Most of these values are cached with `remember`, keyed on `item` and
 * sometimes `memberRole`, so they are recomputed only when those inputs change. The composable
 * children pass plain values down, and only `SoldSmContent` does its own measuring, through a
 * custom `Layout`.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.CommonProfitDisplay
import cn.valrorio.common.services.VinOrLicenseResult
import cn.valrorio.common.services.bookBillItemService

/**
 * Entry composable for the row. `selected` hides the sold money and the profit texts and shows a
 * toggle image. `hidePrice` hides the profit texts only. `appear` gates the tips overlay and the
 * tip icon. When `onClick` is null, no click handling or pressed colour is attached.
 */
@Composable
fun SoldItemSm(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    appear: Boolean = true,
    hidePrice: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // The profit and yingli values are also keyed on `memberRole`, because the service receives
    // the role and its result may differ per role. The VIN value is keyed on the item alone.
    val vinInfo = remember(item) { bookBillItemService.getVinOrLicense(item, bigPic = false) }
    val profitInfo = remember(item, memberRole) { bookBillItemService.getLirunDisplay(item, memberRole) }
    val yingliInfo = remember(item, memberRole) { bookBillItemService.getYingliDisplay(item, memberRole) }
    // Keyed on `carStar` only, which is the single field `getSoldSmStarCount` reads, so the cached
    // count cannot go stale.
    val starCount = remember(item.carStar) { getSoldSmStarCount(item) }

    // The interaction source is created only for a clickable row. `indication = null` removes the
    // default ripple, so the only press feedback is the background switching to `color_pressed`
    // while `pressed` is true.
    val clickModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        Modifier
            .fillMaxWidth()
            .background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else {
        // A non-clickable row still fills the width, so the layout matches the clickable case.
        Modifier.fillMaxWidth()
    }

    // The caller's modifier is applied before the click modifier. Children of this `Box` are drawn
    // in declaration order, so the overlays declared after the `Column` paint on top of the title
    // and content.
    Box(modifier = modifier.then(clickModifier), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxWidth()) {
            SoldSmTitleRow(
                item = item,
                showChuru = showChuru,
                showChuruStatus = showChuruStatus
            )
            // The 14dp bottom padding leaves space under the thumbnail row for the bottom-aligned
            // status-days row and the bottom yingli row, which overlap this area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The thumbnail comes first and has a fixed size. `SoldSmContent` fills the
                // remaining width of this `Row`.
                SoldSmImage(item = item, vinInfo = vinInfo, memberRole = memberRole)
                SoldSmContent(
                    item = item,
                    selected = selected,
                    hidePrice = hidePrice,
                    lirunInfo = profitInfo,
                    yingliInfo = yingliInfo,
                    memberRole = memberRole
                )
            }
        }

        // This second profit line appears only when both displays are shown. In that case the main
        // slot inside `SoldSmContent` shows the lirun value, so both values are visible at once.
        if (shouldShowSoldSmBottomYingli(selected, hidePrice, profitInfo, yingliInfo)) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth()
                    .padding(end = 10.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SoldSmProfitText(yingliInfo)
            }
        }

        // The tips overlay and the tip icon receive this `BoxScope`, so they can align themselves
        // against the whole row.
        if (appear) {
            SoldSmTipsOverlay(this, item)
            SoldSmTipIcon(this, item)
        }
        // The second VIN/licence label is placed at x = 10dp with a width of 60dp. These are the
        // same start padding and width as the thumbnail, so the label lines up under it.
        if (vinInfo.show2) {
            Row(
                modifier = Modifier
                    .offset(10.dp, 80.dp)
                    .size(60.dp, 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SoldFastText(
                    vinInfo.val2, 9f, colorResource(R.color.color_606060),
                    Modifier.fillMaxWidth(), bold = true,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The offset of 80dp equals the thumbnail's 10dp padding, its 60dp width and the content
        // block's 10dp start padding. This starts the row where the text column begins.
        if (shouldShowSoldSmStatusDays(item)) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.76f)
                    .offset(80.dp, (-2).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the day count is drawn in bold red. The surrounding words use the muted
                // grey.
                if (item.carStatusDays.isNotBlank()) {
                    Row(
                        modifier = Modifier.padding(end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SoldFastSegments(
                            segments = listOf(
                                SoldFastTextSegment("(含整备", 10f, colorResource(R.color.color_606060)),
                                SoldFastTextSegment(item.carStatusDays, 10f, Color(0xFFC40000), bold = true),
                                SoldFastTextSegment("天)", 10f, colorResource(R.color.color_606060))
                            )
                        )
                    }
                }
                // The overview text takes whatever width is left after the days group.
                if (item.overview.isNotBlank()) {
                    SoldFastText(
                        item.overview, 12f, colorResource(R.color.color_8B8B8B),
                        Modifier.weight(1f)
                    )
                }
            }
        }

        // The toggle image appears only in selection mode. `item.click` chooses the gray variant,
        // otherwise the red one is used.
        if (selected) {
            SoldAnyImage(
                model = if (item.click) R.drawable.toggle_gray else R.drawable.toggle_red,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset((-10).dp, 35.dp)
                    .size(20.dp)
            )
        }
        // A count of 0 covers blank, non-numeric and non-positive `carStar` values, so no rating
        // is drawn for them.
        if (starCount > 0) {
            SoldFastRate(
                value = starCount,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(10.dp, 1.dp),
                iconSize = 10f
            )
        }
    }
}

/**
 * Title line. It holds an optional closed icon, then at most one report badge, then the bill type,
 * a date and the car-system text. A status icon can be overlaid at the top-right.
 */
@Composable
private fun SoldSmTitleRow(
    item: Bill,
    showChuru: Boolean,
    showChuruStatus: Boolean
) {
    val billTypeText = remember(item) { getSoldSmBillTypeText(item) }
    val carSystemText = remember(item) { getSoldSmCarSystemText(item) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 11.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A `Box` wraps the `Row`, so the status icon can sit over the right end of the text
        // instead of taking width from it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (item.closed) {
                    SoldAnyImage(
                        R.drawable.closed_acct,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(16.dp)
                    )
                }
                when {
                    // A non-zero report id wins over the `detected` flag. The `when` stops at the
                    // first match, so only one of the two badges is ever drawn.
                    item.detectionReportId != 0L -> SoldAnyImage(
                        R.drawable.report_tip,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(45.dp, 13.5.dp)
                    )

                    item.detected -> SoldAnyImage(
                        R.drawable.reported,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(32.5.dp, 13.5.dp)
                    )
                }
                // `getSoldSmBillTypeText` returns blank for blank and "二手车" types. Those rows skip
                // both the text and its separator line.
                if (billTypeText.isNotBlank()) {
                    SoldSmTitleText(billTypeText)
                    SoldSmSepLine()
                }
                // Exactly one date source applies. Every type except "新车" uses the first licence
                // date, while "新车" uses the departure date with the "出厂" suffix.
                if (item.billType != "新车" && item.firstLicenceDate.isNotBlank()) {
                    SoldSmTitleText(
                        item.firstLicenceDate,
                        Modifier.padding(end = 5.dp)
                    )
                }
                if (item.billType == "新车" && item.departureDate.isNotBlank()) {
                    SoldSmTitleText(
                        text = item.departureDate + "出厂",
                        modifier = Modifier.padding(end = 5.dp)
                    )
                }
                // The car-system text is always added, even when blank. Its weight makes it absorb
                // the rest of the row width.
                SoldSmTitleText(
                    text = carSystemText,
                    modifier = Modifier.weight(1f)
                )
            }
            // The icon needs four things: the service's gate on `showChuru`, the caller's
            // `showChuruStatus` flag, a non-zero status code, and a non-null lookup result.
            if (
                bookBillItemService.shouldShowChuru(showChuru) &&
                showChuruStatus &&
                item.churuStatus != 0
            ) {
                val churuStatus = bookBillItemService.getChuruStatus(item.churuStatus)
                if (churuStatus != null) {
                    // Width and height come from the lookup result, so each status can use its own
                    // icon size. `Fit` keeps the image's aspect ratio inside that box.
                    SoldAnyImage(
                        model = churuStatus.icon,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(churuStatus.width.dp, churuStatus.height.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}


/**
 * Thumbnail with badges. The overlays are declared in drawing order, so later badges cover earlier
 * ones. For example, the customer-source tag sits above the wholesale or retail badge in the same
 * top-start corner.
 */
@Composable
private fun SoldSmImage(
    item: Bill,
    vinInfo: VinOrLicenseResult,
    memberRole: String
) {
    val carImage = remember(item) { bookBillItemService.getCarFirstImg(item, bigPic = false) }
    // This value is recomputed on every recomposition, unlike the remembered values around it.
    val heche = bookBillItemService.canShowHeche(item, memberRole)
    val carportText = remember(item) { bookBillItemService.getCarport2(item) }
    val isRepeatVin = remember(item) { bookBillItemService.isRepeatVin(item) }
    val customerSource = remember(item) { bookBillItemService.getCustomerSource(item) }
    val carChannel = remember(item) { bookBillItemService.getCarChannel(item) }
    // One corner radius is shared by the thumbnail clip and every band, so the bands' rounded
    // edges line up with the image corners.
    val imageShape = 4.dp
    Box(
        modifier = Modifier
            .padding(start = 10.dp)
            .size(60.dp, 45.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        SoldCarThumbnail(
            src = carImage,
            width = 60.dp,
            height = 45.dp,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(imageShape))
        )
        if (item.carVideo.isNotBlank()) {
            SoldAnyImage(
                R.drawable.audio_play,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(18.75.dp, 11.25.dp)
                    .size(22.5.dp)
            )
        }
        // The strip needs both the item's flag and the role-dependent permission from the service.
        // It is a 13dp-wide column along the left edge, with its four characters stacked
        // vertically.
        if (item.hecheStatus && heche) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(13f.dp, 45f.dp)
                    .clip(RoundedCornerShape(topStart = imageShape, bottomStart = imageShape))
                    .background(Color(0xFF00A9C4)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                listOf("临", "时", "合", "车").forEach { text ->
                    SoldFastText(
                        text = text,
                        fontSize = 9f,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth(),
                        bold = true,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // The visibility check reads `item.carport`, but the text shown is the service's
        // `getCarport2` result.
        if (item.carport.isNotBlank()) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(60.dp, 11.dp)
                    .clip(RoundedCornerShape(topStart = imageShape, topEnd = imageShape))
                    .background(colorResource(R.color.color_606060)),
                contentAlignment = Alignment.Center
            ) {
                SoldFastText(
                    carportText,
                    10f,
                    Color.White,
                    Modifier.fillMaxWidth(),
                    bold = true,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The band turns red when the service reports the VIN as repeated. Otherwise it uses the
        // standard grey.
        if (vinInfo.show1) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .size(60.dp, 11.dp)
                    .clip(RoundedCornerShape(bottomEnd = imageShape, bottomStart = imageShape))
                    .background(if (isRepeatVin) Color(0xFFC40000) else colorResource(R.color.color_606060)),
                contentAlignment = Alignment.Center
            ) {
                SoldFastText(
                    vinInfo.val1,
                    9f,
                    Color.White,
                    Modifier.fillMaxWidth(),
                    bold = true,
                    textAlign = TextAlign.Center
                )
            }
        }
        if (item.loans) {
            SoldSmTriangleTag(
                icon = R.drawable.tag_rt,
                text = "贷",
                modifier = Modifier.align(Alignment.TopEnd),
                textModifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 2.dp, end = 3.dp)
            )
        }
        // Only the two exact label values draw a badge. Any other `carLabel` draws nothing here.
        when (item.carLabel) {
            "批发" -> SoldAnyImage(
                R.drawable.pifa,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(22.5.dp)
            )

            "零售" -> SoldAnyImage(
                R.drawable.lingshou,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(22.5.dp)
            )
        }
        if (customerSource.isNotBlank()) {
            SoldSmTriangleTag(
                icon = R.drawable.tag_lt,
                text = customerSource,
                modifier = Modifier.align(Alignment.TopStart),
                textModifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 3.dp, top = 2.dp)
            )
        }
        if (carChannel.isNotBlank()) {
            SoldSmTriangleTag(
                icon = R.drawable.tag_lb,
                text = carChannel,
                modifier = Modifier.align(Alignment.BottomStart),
                textModifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 3.dp, bottom = 2.dp)
            )
        }
    }
}

/**
 * Two-line text block drawn by a custom `Layout`. The content lambda always emits exactly five
 * children in a fixed order: info, sold money, days, profit, status icon. Hidden slots become
 * zero-size `Spacer`s, so the indexes `measurables[0..4]` in the measure policy stay valid.
 */
@Composable
private fun SoldSmContent(
    item: Bill,
    selected: Boolean,
    hidePrice: Boolean,
    lirunInfo: CommonProfitDisplay,
    yingliInfo: CommonProfitDisplay,
    memberRole: String
) {
    val infos2Head = remember(item) { getSoldSmInfos2HeadList(item) }
    val infos2Tail = remember(item) { getSoldSmInfos2TailText(item) }
    val normalColor = colorResource(R.color.color_606060)
    val infoColor = colorResource(R.color.color_8B8B8B)
    // These visibility checks are plain calls, not remembered, because they also depend on
    // `selected` and `hidePrice`, which are not keys of the remembered values.
    val showSoldMoney = shouldShowSoldSmSoldMoney(item, selected)
    val showMainProfit = shouldShowSoldSmMainProfit(selected, hidePrice, lirunInfo, yingliInfo)
    // Falls back to the yingli display whenever lirun is hidden. When neither is shown,
    // `showMainProfit` is false and the value goes unused.
    val mainProfitInfo = remember(lirunInfo, yingliInfo) { getSoldSmMainProfitInfo(lirunInfo, yingliInfo) }
    val showProfitStatus = shouldShowSoldSmProfitStatus(item)

    // Two rows on the left (info text + sold money, days + profit), values right-aligned,
    // and the profit status icon at the far end.
    val contentMeasurePolicy = remember {
        // The policy is remembered without keys. This works because it reads only its
        // `measurables` and `constraints` arguments, never captured state. The right-hand values
        // are measured first, and each left-hand child gets only the width they leave. For
        // example, with width 300px and a 16px icon, `rowWidth` is 284. A 90px sold money then
        // caps the info row at 194. When the icon slot is a `Spacer`, `rowWidth` equals the full
        // width.
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            val statusIcon = measurables[4].measure(loose)
            val rowWidth = (width - statusIcon.width).coerceAtLeast(0)
            val soldMoney = measurables[1].measure(loose.copy(maxWidth = rowWidth))
            val infos = measurables[0].measure(
                loose.copy(maxWidth = (rowWidth - soldMoney.width).coerceAtLeast(0))
            )
            val profit = measurables[3].measure(loose.copy(maxWidth = rowWidth))
            val days = measurables[2].measure(
                loose.copy(maxWidth = (rowWidth - profit.width).coerceAtLeast(0))
            )
            // The layout always takes the full constrained size, which the fixed 45dp height sets,
            // whatever the children measure. Each line gets half of that height. For example, with
            // a height of 135px, `half` is 67. A 40px-high info row then lands at y = 13, and a
            // 40px days row lands at y = 67 + 13 = 80.
            layout(width, height) {
                val half = height / 2
                infos.placeRelative(0, (half - infos.height) / 2)
                soldMoney.placeRelative(rowWidth - soldMoney.width, (half - soldMoney.height) / 2)
                days.placeRelative(0, half + (half - days.height) / 2)
                profit.placeRelative(rowWidth - profit.width, half + (half - profit.height) / 2)
                // The status icon is centred over the full height, so it spans both lines.
                statusIcon.placeRelative(width - statusIcon.width, (height - statusIcon.height) / 2)
            }
        }
    }

    Layout(
        content = {
            SoldSmTextPartsRow(
                head = infos2Head,
                tail = infos2Tail
            )
            if (showSoldMoney) {
                SoldFastSegments(
                    segments = listOf(
                        SoldFastTextSegment("售\u2002", 13f, normalColor),
                        SoldFastTextSegment(getSoldSmSoldMoneyText(item), 13f, normalColor)
                    ),
                    bold = true,
                    autoShrink = true
                )
            } else {
                // A placeholder that keeps the child count at five. See the measure policy above.
                Spacer(Modifier.size(0.dp))
            }
            SoldSmDaysRow(item = item, normalColor = normalColor, infoColor = infoColor)
            if (showMainProfit) {
                SoldSmProfitText(mainProfitInfo)
            } else {
                Spacer(Modifier.size(0.dp))
            }
            if (showProfitStatus) {
                SoldAnyImage(
                    model = getSoldSmProfitStatusIcon(item, memberRole),
                    modifier = Modifier.size(16.dp, 40.dp)
                )
            } else {
                Spacer(Modifier.size(0.dp))
            }
        },
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(45.dp)
            .fillMaxWidth(),
        measurePolicy = contentMeasurePolicy
    )
}

/**
 * Takes the parent's `BoxScope` explicitly. `scope.run` brings the scope's `align` extension into
 * reach for a `Modifier` built here. The `remember` call comes before the early return, so it runs
 * on every composition of this function.
 */
@Composable
private fun SoldSmTipsOverlay(scope: BoxScope, item: Bill) {
    val hasTips = remember(item) { bookBillItemService.hasTips(item) }
    if (!hasTips) return
    Row(
        modifier = scope.run {
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = 17.dp)
                .fillMaxWidth()
        },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These three checks compare the same field, so at most one of the deposit icons appears.
        // The alarm, approval and uncleared icons add to it independently.
        if (item.depositLabel == "标记已定") {
            SoldSmOverlayIcon(R.drawable.earnest_money)
        }
        if (item.depositLabel == "约看") {
            SoldSmOverlayIcon(R.drawable.yuekan_status)
        }
        if (item.depositLabel == "已售") {
            SoldSmOverlayIcon(R.drawable.yishou)
        }
        if (item.alarm) {
            SoldSmOverlayIcon(R.drawable.alarm_tip)
        }
        if (item.approval == "待审批") {
            SoldSmOverlayIcon(R.drawable.approval)
        }
        if (item.approval == "待复核") {
            SoldSmOverlayIcon(R.drawable.approval2)
        }
        // A positive amount on either side is enough to show the seal.
        if (item.unpaidMoney > 0 || item.uncollectedMoney > 0) {
            SoldSmOverlayIcon(R.drawable.uncleared_seal)
        }
    }
}

/**
 * Placed at a fixed offset from the row's top-left, not aligned to the right edge. Where it lands
 * therefore depends on the row being wide enough.
 */
@Composable
private fun SoldSmTipIcon(scope: BoxScope, item: Bill) {
    val tip = remember(item) { bookBillItemService.getTip(item) }
    if (!tip.show) return
    SoldAnyImage(
        model = tip.icon,
        modifier = scope.run {
            Modifier
                .align(Alignment.TopStart)
                .offset(252.dp, 38.dp)
                .size(32.dp)
        },
        contentScale = ContentScale.Fit
    )
}

/**
 * With 5dp padding on each side, every overlay icon takes 70dp of width in the centred tips row.
 */
@Composable
private fun SoldSmOverlayIcon(icon: Int) {
    SoldAnyImage(
        icon,
        null,
        Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(60.dp)
    )
}

/**
 * Renders as the display text, an en space, then the symbol, `money.name` and "元". An unparsable
 * colour string becomes `Color.Unspecified` through `colorFromHexSoldSm`.
 */
@Composable
private fun SoldSmProfitText(info: CommonProfitDisplay) {
    val color = colorFromHexSoldSm(info.color)
    SoldFastSegments(
        segments = listOf(
            SoldFastTextSegment("${info.text}\u2002", 13f, color),
            SoldFastTextSegment("${info.symbol}${info.money.name}元", 13f, color)
        ),
        bold = true,
        autoShrink = true
    )
}

/**
 * Every head part is followed by a separator line, and the tail has none. For example, head
 * ["a","b"] with tail "c" renders as a, line, b, line, c. The tail's weight makes it take up the
 * leftover width.
 */
@Composable
private fun SoldSmTextPartsRow(
    head: List<String>,
    tail: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        head.forEach { part ->
            SoldSmInfoText(part)
            SoldSmSepLine()
        }
        SoldSmInfoText(tail, Modifier.weight(1f))
    }
}

/**
 * The label and the number share one condition. A non-zero `assessStatus` selects both "评估" and
 * `assessDays`, otherwise "库龄" and `stockDays` are used, so the two always agree.
 */
@Composable
private fun SoldSmDaysRow(item: Bill, normalColor: Color, infoColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (shouldShowSoldSmSeatText(item)) {
            SoldFastText(
                text = "${item.zuowei}座",
                fontSize = 12f,
                color = Color(0xFFC40000),
                bold = true
            )
            SoldSmSepLine()
        }
        SoldFastSegments(
            segments = listOf(
                SoldFastTextSegment(if (item.assessStatus != 0) "评估" else "库龄", 12f, normalColor, bold = true),
                SoldFastTextSegment(getSoldSmStockDayText(item), 13f, Color(0xFFC40000), bold = true),
                SoldFastTextSegment("天", 12f, normalColor, bold = true)
            )
        )
        SoldSmSepLine()
        // The sale-date text has weight, so it takes the remaining width after the seat and days
        // groups.
        SoldFastText(
            text = getSoldSmSaleDateText(item),
            fontSize = 12f,
            color = infoColor,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun SoldSmTitleText(text: String, modifier: Modifier = Modifier) {
    SoldFastText(
        text = text,
        fontSize = 14f,
        color = colorResource(R.color.color_272727),
        modifier = modifier,
        bold = true
    )
}

@Composable
private fun SoldSmInfoText(text: String, modifier: Modifier = Modifier) {
    SoldFastText(
        text = text,
        fontSize = 12f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = modifier
    )
}

@Composable
private fun SoldSmSepLine() {
    BillItemSepLine()
}

/**
 * Corner tag: a 22.5dp triangle image with a short text on top. `textModifier` is built in the
 * caller's `BoxScope`, but its alignment takes effect in this `Box`, because the text is a direct
 * child here. `ellipsize = false` is passed so the short tag text is not cut with an ellipsis.
 */
@Composable
private fun SoldSmTriangleTag(
    icon: Int,
    text: String,
    modifier: Modifier,
    textModifier: Modifier
) {
    Box(
        modifier = modifier.size(22.5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        SoldAnyImage(
            model = icon,
            modifier = Modifier.size(22.5.dp)
        )
        SoldFastText(
            text = text,
            fontSize = 10f,
            color = Color.White,
            modifier = textModifier,
            bold = true,
            ellipsize = false
        )
    }
}

private fun getSoldSmMainProfitInfo(lirunInfo: CommonProfitDisplay, yingliInfo: CommonProfitDisplay): CommonProfitDisplay =
    if (lirunInfo.show) lirunInfo else yingliInfo

/**
 * Parses the star text and clamps it to 0–5. For example, "3" gives 3, "7" gives 5 and "-2" gives
 * 0. "3.5" and "" do not parse as integers, so they also give 0.
 */
private fun getSoldSmStarCount(item: Bill): Int =
    item.carStar.toIntOrNull()?.coerceIn(0, 5) ?: 0

/**
 * A blank type or "二手车" yields "", which hides the title segment. The pair "卡车货车" with "抵押车" is
 * replaced by "不能过户车". Every other type is shown unchanged.
 */
private fun getSoldSmBillTypeText(item: Bill): String {
    val billType = item.billType
    if (billType.isBlank() || billType == "二手车") return ""
    return if (item.carType == "卡车货车" && billType == "抵押车") "不能过户车" else billType
}

/**
 * "私家车" and "摩托车" use only `carSystem`. Other car types get the trimmed `truckType` as a prefix.
 * For example, " 牵引车 " with "X" gives "牵引车 X". The final trim removes the trailing space when
 * `carSystem` is blank.
 */
private fun getSoldSmCarSystemText(item: Bill): String = when (item.carType) {
    "私家车", "摩托车" -> item.carSystem
    else -> item.truckType.trim().let { truckType ->
        if (truckType.isBlank()) item.carSystem else "$truckType ${item.carSystem}".trim()
    }
}

/**
 * Only the exact "--" hides the amount. A blank name passes this check, and
 * `getSoldSmSoldMoneyText` then yields "", so only the label is drawn.
 */
private fun shouldShowSoldSmSoldMoney(item: Bill, selected: Boolean): Boolean =
    !selected && item.soldMoney.name != "--"

/**
 * Appends the "万" unit. For example, "12.5" gives "12.5万".
 */
private fun getSoldSmSoldMoneyText(item: Bill): String =
    if (item.soldMoney.name.isBlank() || item.soldMoney.name == "--") "" else "${item.soldMoney.name}万"

/**
 * The seat count shows only for private cars with a positive count other than 5. It is also hidden
 * when the car is "手动" with exactly 2 seats. For example, 7 gives "7座", and 2 is shown unless
 * `carInfoType` is "手动".
 */
private fun shouldShowSoldSmSeatText(item: Bill): Boolean =
    item.zuowei > 0 &&
    item.zuowei != 5 &&
    item.carType == "私家车" &&
    !(item.carInfoType == "手动" && item.zuowei == 2)

private fun getSoldSmStockDayText(item: Bill): String =
    if (item.assessStatus != 0) item.assessDays.toString() else item.stockDays.toString()

/**
 * Uses the part of `saleDate` before the first space and appends "售". For example, "A B" gives
 * "A售". A blank value gives "".
 */
private fun getSoldSmSaleDateText(item: Bill): String {
    val month = soldSmDatePart(item.saleDate)
    return if (month.isBlank()) "" else "${month}售"
}

/**
 * The last clause simplifies to `lirunInfo.show || yingliInfo.show`. Either display is enough, as
 * long as the row is neither selected nor hiding prices.
 */
private fun shouldShowSoldSmMainProfit(
    selected: Boolean,
    hidePrice: Boolean,
    lirunInfo: CommonProfitDisplay,
    yingliInfo: CommonProfitDisplay
): Boolean = !selected && !hidePrice && (lirunInfo.show || (!lirunInfo.show && yingliInfo.show))

/**
 * Stricter than the main-profit check. Both displays must be shown, and the main slot then holds
 * lirun while this bottom line holds yingli.
 */
private fun shouldShowSoldSmBottomYingli(
    selected: Boolean,
    hidePrice: Boolean,
    lirunInfo: CommonProfitDisplay,
    yingliInfo: CommonProfitDisplay
): Boolean = !selected && !hidePrice && lirunInfo.show && yingliInfo.show

private fun shouldShowSoldSmProfitStatus(item: Bill): Boolean =
    item.profit == "利润未分"

/**
 * Cases are checked in order. A manager role with `showProfit` off gets `profit_status5`, any
 * other manager gets `profit_status2`, and every remaining role gets `profit_status1`.
 */
private fun getSoldSmProfitStatusIcon(item: Bill, memberRole: String): Int {
    val managerRole = isSoldSmManagerRole(item, memberRole)
    return when {
        !item.profitSetting.showProfit && managerRole -> R.drawable.profit_status5
        managerRole -> R.drawable.profit_status2
        else -> R.drawable.profit_status1
    }
}

/**
 * The service resolves the role from both the item and `memberRole`. Only "管理员" and "合伙人" count as
 * manager roles here.
 */
private fun isSoldSmManagerRole(item: Bill, memberRole: String): Boolean {
    val role = bookBillItemService.resolveBookRole(item, memberRole)
    return role == "管理员" || role == "合伙人"
}

/**
 * Mirrors the two inner checks in `SoldItemSm`, so the row exists only when at least one of its
 * children will be drawn.
 */
private fun shouldShowSoldSmStatusDays(item: Bill): Boolean =
    item.carStatusDays.isNotBlank() || item.overview.isNotBlank()

/**
 * Drops the last element, which `getSoldSmInfos2TailText` shows instead. Lists of size 0 or 1 give
 * an empty head, so a single entry appears only as the tail.
 */
private fun getSoldSmInfos2HeadList(item: Bill): List<String> {
    val infos2 = bookBillItemService.getInfos2List(item)
    return if (infos2.size <= 1) emptyList() else infos2.dropLast(1)
}

private fun getSoldSmInfos2TailText(item: Bill): String =
    bookBillItemService.getInfos2List(item).lastOrNull().orEmpty()

/**
 * The text is trimmed, then split on single spaces. `split` always returns at least one element,
 * so the result is the first token, or "" for blank input.
 */
private fun soldSmDatePart(value: String): String =
    value.trim().split(" ").firstOrNull().orEmpty()

/**
 * Accepts an optional leading "#". A 6-digit hex value is made fully opaque by OR-ing in the 0xFF
 * alpha byte, so "#336699" becomes 0xFF336699. An 8-digit value is used as ARGB unchanged. Other
 * lengths, or text that does not parse as hex, give `Color.Unspecified`.
 */
private fun colorFromHexSoldSm(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    val color = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        6 -> Color(0xFF000000 or color)
        8 -> Color(color)
        else -> Color.Unspecified
    }
}
