/*
 * Renders a dark, clickable banner with a bill's internal remarks, an optional internal base price
 * and an authority tip, and animates it open or closed as its visibility flag changes.
 * resolveBillBoardData turns a BillDetail into BillBoardData: it decides whether the banner shows,
 * based on which fields have text, and whether the arrow shows, based on the modify permission.
 * Both BillBoard overloads wrap BillBoardContent in AnimatedVisibility keyed on data.show. The
 * first overload builds its data from the bill by default, and the second takes data already
 * resolved. BillBoardContent stacks the title row from BillBoardTitleRow above the remarks line
 * and the tip line.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillBoardData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getDisplayService

/**
 * One gold color shared by the title, price label, amount and unit, so they always match.
 */
private val BillBoardEmphasisColor = Color(0xFFC4A900)

/**
 * Default arguments are evaluated left to right, so data can use the bill, showSaleMoney and
 * canModifyBasicInfo before it. When a caller passes data explicitly, bill and showSaleMoney have
 * no effect on what is drawn.
 */
@Composable
fun BillBoard(
    bill: BillDetail,
    showSaleMoney: Boolean,
    canModifyBasicInfo: Boolean = bill.billAuthority.modifyBasicInfo,
    modifier: Modifier = Modifier,
    data: BillBoardData = resolveBillBoardData(
        bill = bill,
        showSaleMoney = showSaleMoney,
        canModifyBasicInfo = canModifyBasicInfo
    ),
    onClick: () -> Unit = {}
) {
    // Expanding takes 260 ms and collapsing takes 180 ms, so the banner closes faster than it
    // opens. These specs are rebuilt on every recomposition because they are not remembered.
    val enterTransition = expandVertically(
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing)
    ) + fadeIn(
        animationSpec = tween(durationMillis = 260)
    )
    val exitTransition = shrinkVertically(
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing)
    ) + fadeOut(
        animationSpec = tween(durationMillis = 180)
    )

    // When data.show turns false, the content shrinks and fades out instead of vanishing at once.
    // fillMaxWidth is chained onto the caller's modifier.
    AnimatedVisibility(
        visible = data.show,
        modifier = modifier.fillMaxWidth(),
        enter = enterTransition,
        exit = exitTransition
    ) {
        BillBoardContent(data = data, onClick = onClick)
    }
}

/**
 * Used when the data is already resolved. The transitions duplicate the first overload's, so any
 * timing change must be made in both.
 */
@Composable
fun BillBoard(
    data: BillBoardData,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val enterTransition = expandVertically(
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing)
    ) + fadeIn(
        animationSpec = tween(durationMillis = 260)
    )
    val exitTransition = shrinkVertically(
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing)
    ) + fadeOut(
        animationSpec = tween(durationMillis = 180)
    )

    AnimatedVisibility(
        visible = data.show,
        modifier = modifier.fillMaxWidth(),
        enter = enterTransition,
        exit = exitTransition
    ) {
        BillBoardContent(data = data, onClick = onClick)
    }
}

/**
 * For example, with staffMoney "12.5" and empty remarks, show is true when showSaleMoney is true
 * and false when it is false. The checks use isNotEmpty, so whitespace-only remarks still show the
 * banner, but BillBoardContent then skips them as blank and only the title row appears.
 */
fun resolveBillBoardData(
    bill: BillDetail,
    showSaleMoney: Boolean,
    canModifyBasicInfo: Boolean = bill.billAuthority.modifyBasicInfo
): BillBoardData {
    val staffMoney = bill.staffMoney
    val staffRemarks = bill.staffRemarks
    // hideArrow is the inverse of the modify permission, so the arrow only appears for users
    // allowed to edit basic info.
    return BillBoardData(
        show = if (showSaleMoney) {
            staffMoney.isNotEmpty() || staffRemarks.isNotEmpty()
        } else {
            staffRemarks.isNotEmpty()
        },
        staffMoney = staffMoney,
        staffRemarks = staffRemarks,
        authorityTip = bill.billAuthority.authorityTip,
        showSaleMoney = showSaleMoney,
        hideArrow = !canModifyBasicInfo
    )
}

@Composable
private fun BillBoardContent(
    data: BillBoardData,
    onClick: () -> Unit
) {
    // The whole row is clickable even when hideArrow is true, so onClick still fires without a
    // visible arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_454545))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center
    ) {
        // A width of 92%, centered by the parent row, leaves a 4% margin on each side.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f)
        ) {
            BillBoardTitleRow(data = data)
            if (!data.staffRemarks.isBlank()) {
                Text(
                    text = data.staffRemarks,
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp
                )
            }
            // The tip is drawn small and right-aligned under the remarks, and its bottom padding
            // keeps it off the banner edge.
            if (!data.authorityTip.isBlank()) {
                Text(
                    text = data.authorityTip,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 3.dp),
                    color = colorResource(id = R.color.color_F0F0F0),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

@Composable
private fun BillBoardTitleRow(
    data: BillBoardData
) {
    // The price block needs both a non-empty amount and showSaleMoney. A false showSaleMoney hides
    // the price even when staffMoney has text.
    val showSalePrice = data.staffMoney.isNotEmpty() && data.showSaleMoney
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "账本内部备注",
            color = BillBoardEmphasisColor,
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the price group and the arrow to the row's end.
        Spacer(modifier = Modifier.weight(1f))
        if (showSalePrice) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "账本内部底价",
                    modifier = Modifier.padding(top = 2.dp, end = 5.dp),
                    color = BillBoardEmphasisColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold
                )
                // staffMoney is shown exactly as given, with no formatting, followed by the fixed
                // unit label.
                Text(
                    text = data.staffMoney,
                    color = BillBoardEmphasisColor,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 2.dp),
                    color = BillBoardEmphasisColor,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        if (!data.hideArrow) {
            Image(
                painter = painterResource(id = R.drawable.arrow6),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(14.dp)
            )
        }
    }
}
