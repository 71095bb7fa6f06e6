/*
 * Composables that draw a member's cost groups and income groups as collapsible sections, and an
 * amount cell whose arrow turns when its section opens. Each group header shows an info icon and a
 * banner while the group's format text is non-blank, along with the group name, its item count,
 * its amount and a toggle. The toggle reports the group index through onToggle; the caller owns
 * isExpand and recomposes with the new value. Open sections list the sub-items, then add-entry
 * rows that hand location objects built from member and group indexes to sendCostSelectPlace or
 * sendwaterFlowSelectPlace. The banner text is shown in a TrimTextView hosted through AndroidView.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.core.utils.Logger
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ripple
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.pages.book.car.create.components.BillItem
import coil.compose.AsyncImage
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.BillAuthority
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.ProfitDetail
import cn.valrorio.common.models.ProfitSetting
import cn.valrorio.common.models.SaleType
import cn.valrorio.book.pages.book.car.create.components.BillItemSaleTypeView
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.models.PersonInfo
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONArray
import org.json.JSONObject

// Pieces of other versions of the profit details page, moved here unchanged from ProfitDetails.kt and left out of the build:
// a second ProfitDetailsCompactTextStyle (the page uses the one beside it), the TextView-based cost / income lists (TrimTextView,
// BillCostLocations, sendCostSelectPlace ... that no file holds; the member block draws the BillItem lists) and the arrow money
// cell (amountText / expanded) that nothing calls.

private val ProfitDetailsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Draws one header, an optional banner and an optional detail block for each group in list.
 * memberIndex is used only in the location objects handed out by the action rows. onToggle gets
 * the group's position in list.
 */
@Composable
private fun ProfitDetailsCostItems(
    memberIndex: Int,
    list: List<BillCostGroup>,
    onToggle: (groupIndex: Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // The header row splits its width by weights 0.11, 0.75 and 0.14, which sum to 1. With the
        // info icon shown, the icon slot takes 11 percent, the name column 75 percent and the
        // amount column 14 percent.
        list.forEachIndexed { groupIndex, group ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10f.dp, end = 15f.dp)
            ) {
                // The icon fades in and out with the banner below, because both use the same
                // non-blank format check.
                AnimatedVisibility(
                    visible = group.format.isNotBlank(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier.weight(0.11f)
                ) {
                    // Padding comes before the size here, so the 16 dp icon sits after 5 dp of
                    // start space and 19 dp of top space. The whole element is therefore 21 dp
                    // wide and 35 dp tall.
                    Image(
                        painter = painterResource(R.drawable.red_info),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(start = 5.dp, top = 19.dp)
                            .height(16.dp)
                            .width(16.dp)
                            .clickable { },
                        alignment = Alignment.Center
                    )
                }
                Column(modifier = Modifier.weight(0.75f)) {
                    Row {
                        // The font size goes through the display service, so it follows the app's
                        // text scaling rather than a fixed 14 sp.
                        Text(
                            text = group.name,
                            color = colorResource(R.color.color_272727),
                            fontFamily = FontFamily(
                                Font(R.font.alimamashuhei_regular, FontWeight.Normal)
                            ),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            style = TextStyle(
                                background = Color(0x00000000)
                            ),
                            modifier = Modifier
                                .weight(0.75f)
                                .padding(start = 5f.dp, top = 17f.dp)
                        )
                    }
                    // Shows the number of sub-items in the group; for example, three items read
                    // *3项.
                    Text(
                        text = "费用明细 *${group.items.size}项",
                        color = colorResource(R.color.color_D3D3D3),
                        fontFamily = FontFamily(
                            Font(R.font.pingfangsc_regular, FontWeight.Normal)
                        ),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        style = TextStyle(
                            background = Color(0x00000000)
                        ),
                        modifier = Modifier.padding(start = 5f.dp, bottom = 18f.dp)
                    )
                }
                // Tapping anywhere in the amount column toggles the group. The label below has its
                // own clickable, which takes the tap, so a tap there still toggles only once.
                Column(
                    modifier = Modifier
                        .weight(0.14f)
                        .clickable { onToggle(groupIndex) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The amount is the text in money.name followed by 元.
                    Text(
                        text = "${group.money.name}元",
                        color = colorResource(R.color.color_272727),
                        fontFamily = FontFamily(
                            Font(R.font.alibabapuhuiti_2_45_light, FontWeight.Normal)
                        ),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 21f.dp, bottom = 1f.dp),
                        style = TextStyle(background = Color(0x00000000))
                    )
                    Row(
                        modifier = Modifier.padding(bottom = 7f.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The label and the arrow icon both follow isExpand, so they flip together
                        // when the caller updates the group.
                        Text(
                            text = if (group.isExpand) "收起" else "详细",
                            color = colorResource(R.color.color_E82E24),
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            modifier = Modifier.clickable { onToggle(groupIndex) }
                        )
                        Image(
                            painter = painterResource(
                                if (group.isExpand) R.drawable.svg_up_white_ico else R.drawable.svg_down_white_ico
                            ),
                            contentDescription = "",
                            modifier = Modifier
                                .height(18f.dp)
                                .width(18f.dp),
                            alignment = Alignment.Center
                        )
                    }
                }
            }
            // The banner opens below the header under the same condition as the info icon,
            // expanding and shrinking vertically.
            AnimatedVisibility(
                visible = group.format.isNotBlank(),
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // The background modifier rounds only the two start corners, while the card itself
                // rounds all four corners by 2.5 dp and draws a 2.5 dp border.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(15f.dp, 4f.dp)
                        .background(
                            color = colorResource(R.color.ee000000),
                            shape = RoundedCornerShape(
                                topStart = 2.5f.dp,
                                bottomStart = 2.5f.dp
                            )
                        ),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = colorResource(R.color.c2d2d32f),
                        contentColor = colorResource(R.color.color_272727)
                    ),
                    shape = RoundedCornerShape(2.5f.dp, 2.5f.dp, 2.5f.dp, 2.5f.dp),
                    border = BorderStroke(2.5f.dp, colorResource(R.color.color_D9ECFF))
                ) {
                    // The factory block runs once, when the view is first created. Everything
                    // inside it is applied only then. The update block sets the text again, so a
                    // later change to group.format reaches the existing view.
                    AndroidView(
                        factory = { ctx1 ->
                            TrimTextView(ctx1).apply {
                                // The TypedValue unit is SP, and the size comes from the display
                                // service. This keeps the banner in line with the Compose texts
                                // scaled the same way.
                                setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    getDisplayService().getFontSize(12f)
                                )
                                setTextColor(ctx1.getColor(R.color.color_272727))
                                // Font padding is turned off to keep the banner as compact as the
                                // compact text style used by the page.
                                includeFontPadding = false
                                // setPadding takes pixels, not dp, so the inset looks smaller on
                                // denser screens.
                                setPadding(24, 24, 24, 24)
                                text = group.format
                                // LinkMovementMethod lets link spans in the format text respond to
                                // taps; without it, links would render but do nothing.
                                movementMethod = LinkMovementMethod.getInstance()
                            }
                        },
                        update = { it.text = group.format },
                    )
                }
            }
            // The detail block is shown only while the caller reports the group as expanded.
            AnimatedVisibility(
                visible = group.isExpand,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // Both location objects are rebuilt on each recomposition of the open section,
                // with stateId -1 and this member and group. This one carries the action 新建一个费用条目.
                val newItem = BillCostLocations(memberIndex, groupIndex, stateId = -1).apply {
                    action = "新建一个费用条目"
                }
                // This one carries the action 添加一个新的职位 and has isFinishGet set to true before it
                // is handed out.
                val missItem = BillCostLocations(memberIndex, groupIndex, stateId = -1).apply {
                    action = "添加一个新的职位"
                    isFinishGet = true
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15f.dp, end = 15f.dp)
                        .background(color = colorResource(R.color.ee000000))
                ) {
                    // Each sub-item row is 22 dp tall, with the project name in 28 percent of the
                    // width. The other 72 percent splits by weights 0.741, 0.222 and 0.222, which
                    // sum to 1.185. The amount and the icon therefore each get about 18.7 percent
                    // of that part.
                    group.items.forEach { sub ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(22.dp)
                        ) {
                            Text(
                                text = sub.project,
                                color = colorResource(R.color.color_272727),
                                fontFamily = FontFamily(
                                    Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                ),
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                style = TextStyle(
                                    textIndent = TextIndent(5f.sp),
                                    background = Color(0x00000000)
                                ),
                                textAlign = TextAlign.Start,
                                modifier = Modifier
                                    .weight(0.28f)
                                    .padding(top = 5.dp, start = 10.dp)
                            )
                            Row(
                                modifier = Modifier.weight(0.72f),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Spacer(
                                    modifier = Modifier
                                        .weight(0.741f)
                                        .fillMaxHeight()
                                )
                                // The cost amount is formatted from sub.money directly.
                                // Auto-sizing steps the font down from 12 to 8 in 0.5 sp steps
                                // until it fits on one line.
                                Text(
                                    text = "${sub.money}元",
                                    modifier = Modifier
                                        .width(60.dp)
                                        .weight(0.222f)
                                        .padding(top = 5.dp),
                                    color = colorResource(R.color.color_E82E24),
                                    fontFamily = FontFamily(
                                        Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                    ),
                                    maxLines = 1,
                                    fontSize = getDisplayService().getFontSize(12f).sp,
                                    autoSize = TextAutoSize.StepBased(
                                        minFontSize = getDisplayService().getFontSize(8f).sp,
                                        maxFontSize = getDisplayService().getFontSize(12f).sp,
                                        stepSize = 0.5.sp
                                    ),
                                    style = TextStyle(
                                        textIndent = TextIndent(5f.sp),
                                        background = Color(0x00000000)
                                    ),
                                    textAlign = TextAlign.Start
                                )
                                // The icon is filled when the sub-item's isFinishGet is true and
                                // outlined otherwise. Here it only shows state and takes no taps.
                                Image(
                                    painter = painterResource(
                                        if (sub.isFinishGet) R.drawable.item_location
                                        else R.drawable.item_location_wite
                                    ),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .height(15f.dp)
                                        .width(60.dp)
                                        .weight(0.222f)
                                        .padding(start = 20f.dp, top = 3f.dp),
                                    alignment = Alignment.CenterStart
                                )
                            }
                        }
                    }
                    // Both action rows are weighted with 0.3 and 0.32, so together they take the
                    // whole width. They split it about 48 and 52 percent, since each gets its
                    // share of the 0.62 total.
                    Row {
                        Row(
                            modifier = Modifier
                                .weight(0.3f)
                                .height(18f.dp)
                                .clickable {
                                    // The new-entry location for this member and group is passed
                                    // on.
                                    sendCostSelectPlace(
                                        newItem
                                    )
                                }
                                .wrapContentHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "添加一个费用条目",
                                color = colorResource(R.color.color_E82E24),
                                fontFamily = FontFamily.Default,
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                style = TextStyle(
                                    background = Color(0x00000000)
                                ),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .height(18f.dp)
                                    .padding(top = 3f.dp)
                            )
                            Image(
                                painter = painterResource(R.drawable.bank_tap_icon_home),
                                contentDescription = "",
                                modifier = Modifier
                                    .height(18f.dp)
                                    .width(18f.dp),
                                alignment = Alignment.Center
                            )
                        }
                        // Passes the location marked with isFinishGet = true.
                        Row(
                            modifier = Modifier
                                .weight(0.32f)
                                .height(18f.dp)
                                .clickable(
                                    onClick = {
                                        sendCostSelectPlace(
                                            missItem
                                        )
                                    }
                                )
                                .wrapContentHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Inside this row, the staff icon takes a quarter of the width and the
                            // label three quarters.
                            Image(
                                painter = painterResource(R.drawable.ico_choose_staff),
                                contentDescription = "",
                                modifier = Modifier
                                    .height(18f.dp)
                                    .weight(0.25f)
                                    .width(14f.dp),
                                alignment = Alignment.Center
                            )
                            Text(
                                text = "添加一个新的职位",
                                color = colorResource(R.color.color_E82E24),
                                fontFamily = FontFamily(
                                    Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                ),
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                style = TextStyle(
                                    background = Color(0x00000000)
                                ),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(0.75f)
                                    .height(18f.dp)
                                    .padding(top = 3f.dp)
                            )
                        }
                    }
                    // Leaves 10 dp of space under the action rows, inside the dark background of
                    // the detail block.
                    Spacer(modifier = Modifier.height(10f.dp))
                }
            }
            // A divider follows every group, including the last one.
            HorizontalDivider(
                thickness = 0.5f.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }
}

/**
 * Draws one header, an optional banner and an optional income list for each group, laid out like
 * the cost sections. The income rows add a location icon that can be tapped and a toggle for
 * billing the single car.
 */
@Composable
private fun ProfitDetailsSaleItems(
    memberIndex: Int,
    list: List<BillSaleItem>,
    info: ProfitDetailsBillInfo,
    onToggle: (groupIndex: Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header uses the same 0.11, 0.75 and 0.14 weights as the cost header.
        list.forEachIndexed { groupIndex, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10f.dp, end = 15f.dp)
            ) {
                AnimatedVisibility(
                    visible = item.format.isNotBlank(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier.weight(0.11f)
                ) {
                    // Here the size comes before the padding, so the element stays 16 dp square.
                    // The 5 dp start and 19 dp top padding are taken out of that square rather
                    // than added around it.
                    Image(
                        painter = painterResource(R.drawable.red_info),
                        contentDescription = "",
                        modifier = Modifier
                            .height(16.dp)
                            .width(16.dp)
                            .padding(start = 5.dp, top = 19.dp)
                            .clickable { },
                        alignment = Alignment.Center
                    )
                }
                Column(modifier = Modifier.weight(0.75f)) {
                    Row {
                        // Group name in the same font and scaled 14 size as the cost header.
                        Text(
                            text = item.name,
                            color = colorResource(R.color.color_272727),
                            fontFamily = FontFamily(
                                Font(R.font.alimamashuhei_regular, FontWeight.Normal)
                            ),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            style = TextStyle(
                                background = Color(0x00000000)
                            ),
                            modifier = Modifier
                                .weight(0.75f)
                                .padding(start = 5f.dp, top = 17f.dp)
                        )
                    }
                    // Counts the income sub-items in the group.
                    Text(
                        text = "费用明细 *${item.items.size}项",
                        color = colorResource(R.color.color_D3D3D3),
                        fontFamily = FontFamily(
                            Font(R.font.pingfangsc_regular, FontWeight.Normal)
                        ),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        style = TextStyle(
                            background = Color(0x00000000)
                        ),
                        modifier = Modifier.padding(start = 5f.dp, bottom = 18f.dp)
                    )
                }
                // As in the cost header, the whole amount column toggles the group, and the
                // label's own clickable handles taps on the label.
                Column(
                    modifier = Modifier
                        .weight(0.14f)
                        .clickable { onToggle(groupIndex) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The group amount also comes from money.name, followed by 元.
                    Text(
                        text = "${item.money.name}元",
                        color = colorResource(R.color.color_272727),
                        fontFamily = FontFamily(
                            Font(R.font.alibabapuhuiti_2_45_light, FontWeight.Normal)
                        ),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 21f.dp, bottom = 1f.dp),
                        style = TextStyle(background = Color(0x00000000))
                    )
                    Row(
                        modifier = Modifier.padding(bottom = 7f.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The label and the arrow both follow isExpand.
                        Text(
                            text = if (item.isExpand) "收起" else "详细",
                            color = colorResource(R.color.color_E82E24),
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            modifier = Modifier.clickable { onToggle(groupIndex) }
                        )
                        Image(
                            painter = painterResource(
                                if (item.isExpand) R.drawable.svg_up_white_ico
                                else R.drawable.svg_down_white_ico
                            ),
                            contentDescription = "",
                            modifier = Modifier
                                .height(18f.dp)
                                .width(18f.dp),
                            alignment = Alignment.Center
                        )
                    }
                }
            }
            // Shown under the same non-blank format check as the info icon, so icon and banner
            // appear together.
            AnimatedVisibility(
                visible = item.format.isNotBlank(),
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // Same card styling as the cost banner: the start-rounded background sits under a
                // card rounded on all corners, with a 2.5 dp border.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(15f.dp, 4f.dp)
                        .background(
                            color = colorResource(R.color.ee000000),
                            shape = RoundedCornerShape(
                                topStart = 2.5f.dp,
                                bottomStart = 2.5f.dp
                            )
                        ),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = colorResource(R.color.c2d2d32f),
                        contentColor = colorResource(R.color.color_272727)
                    ),
                    shape = RoundedCornerShape(2.5f.dp, 2.5f.dp, 2.5f.dp, 2.5f.dp),
                    border = BorderStroke(2.5f.dp, colorResource(R.color.color_D9ECFF))
                ) {
                    // Same as the cost banner: the factory runs once per created view. The
                    // update block pushes a later change to item.format into an existing
                    // TrimTextView.
                    AndroidView(
                        factory = { ctx1 ->
                            TrimTextView(ctx1).apply {
                                // Scaled in SP through the display service, to match the 12-size
                                // Compose texts.
                                setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    getDisplayService().getFontSize(12f)
                                )
                                setTextColor(ctx1.getColor(R.color.color_272727))
                                includeFontPadding = false
                                // This padding is in pixels, as in the cost banner.
                                setPadding(24, 24, 24, 24)
                                text = item.format
                                // Needed for link spans in item.format to react to taps.
                                movementMethod = LinkMovementMethod.getInstance()
                            }
                        },
                        update = { it.text = item.format },
                    )
                }
            }
            AnimatedVisibility(
                visible = item.isExpand,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // 收入明细
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15f.dp, end = 15f.dp)
                        .background(
                            color = colorResource(R.color.ee000000)
                        )
                ) {
                    // A location is built for each sub-item with the member, group and sub-item
                    // indexes. It copies the sub-item's isFinishGet, so the receiver sees the
                    // state shown in the row.
                    item.items.forEachIndexed { subIndex, sub ->
                        val itemLocation =
                            BillSaleItemLocations(memberIndex, groupIndex, subIndex).apply {
                                isFinishGet = sub.isFinishGet
                            }
                        // Both children fill the width, so the flow row places them on separate
                        // lines: the name line first, then the amount and actions line.
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 0.dp, bottom = 10.dp)
                                .background(
                                    color = colorResource(R.color.color_E7F4E7)
                                ),
                            horizontalArrangement = Arrangement.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4f.dp, bottom = 4f.dp),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // As with the header icon, the size comes before the padding,
                                    // so the 5 dp start and 20 dp top padding sit inside the 16 dp
                                    // square.
                                    Image(
                                        painter = painterResource(R.drawable.red_info),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .height(16.dp)
                                            .width(16.dp)
                                            .padding(start = 5.dp, top = 20.dp)
                                            .clickable { },
                                        alignment = Alignment.Center
                                    )
                                    Text(
                                        text = sub.project,
                                        color = colorResource(R.color.color_272727),
                                        fontFamily = FontFamily(
                                            Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                        ),
                                        fontSize = getDisplayService().getFontSize(12f).sp,
                                        style = TextStyle(
                                            textIndent = TextIndent(5f.sp),
                                            background = Color(0x00000000)
                                        ),
                                        textAlign = TextAlign.Start,
                                        modifier = Modifier
                                            .padding(top = 6.dp, start = 5.dp)
                                    )
                                }
                            }
                            // The weights 0.26, 0.27, 0.115, 0.19, 0.235 and 0.2 sum to 1.27, so
                            // each slot gets its weight divided by 1.27. For example, the amount
                            // gets 0.27 / 1.27, about 21 percent of the row.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 5.dp, bottom = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Spacer(
                                    modifier = Modifier
                                        .weight(0.26f)
                                        .height(51.dp)
                                )
                                // Unlike cost sub-items, the income amount comes from
                                // sub.money.name.
                                Text(
                                    text = "${sub.money.name}元",
                                    color = colorResource(R.color.color_279F45),
                                    fontFamily = FontFamily(
                                        Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                    ),
                                    fontSize = getDisplayService().getFontSize(12f).sp,
                                    style = TextStyle(
                                        textIndent = TextIndent(5f.sp),
                                        background = Color(0x00000000)
                                    ),
                                    textAlign = TextAlign.Start,
                                    modifier = Modifier
                                        .weight(0.27f)
                                        .height(51.dp)
                                        .padding(top = 6.dp)
                                )
                                Spacer(
                                    modifier = Modifier
                                        .weight(0.115f)
                                        .height(51.dp)
                                )
                                // Tapping the location icon hands this sub-item's location, with
                                // its indexes and current isFinishGet, to
                                // sendwaterFlowSelectPlace.
                                Image(
                                    painter = painterResource(
                                        if (sub.isFinishGet) R.drawable.item_location
                                        else R.drawable.item_location_wite
                                    ),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .weight(0.19f)
                                        .height(15f.dp)
                                        .width(60.dp)
                                        .padding(start = 20f.dp, top = 6f.dp)
                                        .clickable(
                                            onClick = {
                                                sendwaterFlowSelectPlace(itemLocation)
                                            }
                                        ),
                                    alignment = Alignment.CenterStart
                                )
                                // The icon shows whether the sub-item is billed to the single car.
                                Image(
                                    painter = painterResource(
                                        if (sub.isBilledCar) R.drawable.select_icon
                                        else R.drawable.non_select_icon
                                    ),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .weight(0.235f)
                                        .height(15f.dp)
                                        .width(60.dp)
                                        .padding(start = 20f.dp, end = 4f.dp, top = 6f.dp)
                                        .clickable {
                                            // The flag is flipped on a copy, so the sub-item in
                                            // the list keeps its old value. The change is passed
                                            // to onModify in a copy of the location that carries
                                            // the new item and the action name.
                                            val newItem = item.items[subIndex].copy()
                                            newItem.isBilledCar = !newItem.isBilledCar
                                            onModify(
                                                itemLocation.copyCount(
                                                    newItem = newItem
                                                ), action = "修改收入明细的单车出账状态"
                                            )
                                        },
                                    alignment = Alignment.CenterEnd
                                )
                                // Label for the toggle icon before it.
                                Text(
                                    text = "单车出账",
                                    color = colorResource(R.color.color_272727),
                                    fontFamily = FontFamily(
                                        Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                    ),
                                    fontSize = getDisplayService().getFontSize(12f).sp,
                                    style = TextStyle(
                                        textIndent = TextIndent(5f.sp),
                                        background = Color(0x00000000)
                                    ),
                                    textAlign = TextAlign.Start,
                                    modifier = Modifier
                                        .weight(0.2f)
                                        .height(51.dp)
                                        .padding(top = 6.dp, end = 10.dp)
                                )
                            }
                        }
                    }
                    // These action rows build fresh locations with -1 as the sub-item index,
                    // unlike the per-row locations, which carry the real index. They split the
                    // width with weights 0.3 and 0.32, like the cost action rows.
                    Row {
                        Row(
                            modifier = Modifier
                                .weight(0.3f)
                                .height(18f.dp)
                                .clickable {
                                    sendwaterFlowSelectPlace(
                                        BillSaleItemLocations(
                                            memberIndex,
                                            groupIndex,
                                            -1
                                        ).apply {
                                            // Action name for the new income-entry request.
                                            action = "添加一个收入条目"
                                        }
                                    )
                                }
                                .wrapContentHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Image(
                                painter = painterResource(R.drawable.bank_tap_icon_home),
                                contentDescription = "",
                                modifier = Modifier
                                    .height(18f.dp)
                                    .width(18f.dp),
                                alignment = Alignment.Center
                            )
                            Text(
                                text = "添加一个收入条目",
                                color = colorResource(R.color.color_E82E24),
                                fontFamily = FontFamily(
                                    Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                ),
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                style = TextStyle(
                                    background = Color(0x00000000)
                                ),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .height(18f.dp)
                                    .padding(top = 3f.dp)
                            )
                        }
                        Row(
                            modifier = Modifier
                                .weight(0.32f)
                                .height(18f.dp)
                                .clickable(
                                    onClick = {
                                        sendwaterFlowSelectPlace(
                                            BillSaleItemLocations(
                                                memberIndex,
                                                groupIndex,
                                                -1
                                            ).apply {
                                                // The staff request carries its own action name and
                                                // isFinishGet = true.
                                                action = "添加一个新的职位"
                                                isFinishGet = true
                                            }
                                        )
                                    }
                                )
                                .wrapContentHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The staff icon takes a quarter of the row and the label the rest.
                            Image(
                                painter = painterResource(R.drawable.ico_choose_staff),
                                contentDescription = "",
                                modifier = Modifier
                                    .height(18f.dp)
                                    .weight(0.25f)
                                    .width(14f.dp),
                                alignment = Alignment.CenterStart
                            )
                            Text(
                                text = "添加一个新的职位",
                                color = colorResource(R.color.color_E82E24),
                                fontFamily = FontFamily(
                                    Font(R.font.pingfangsc_regular, FontWeight.Normal)
                                ),
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                style = TextStyle(
                                    background = Color(0x00000000)
                                ),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(0.75f)
                                    .height(18f.dp)
                                    .padding(top = 3f.dp)
                            )
                        }
                    }
                    // Leaves 10 dp below the action rows inside the income block.
                    Spacer(modifier = Modifier.height(10f.dp))
                }
            }
            // A divider follows every income group, including the last one.
            HorizontalDivider(
                thickness = 0.5f.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }

}

// Amount cell with an arrow that flips when its section is expanded.
@Composable
private fun ProfitDetailsMoneyCell(amountText: String, accentColorRes: Int, expanded: Boolean, onClick: () -> Unit) {
    // The cell is fixed at 132 dp by 60 dp, and a tap anywhere on it calls onClick.
    Row(
        modifier = Modifier
            .width(132.dp)
            .height((60.0f / 1.0f).dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text whatever the arrow leaves. The arrow takes 19 dp (8 dp padding
        // plus 11 dp), so the text gets 113 dp. It shrinks from 16 toward 8 in 0.5 sp steps, stays
        // on one line and is clipped if it still does not fit.
        Text(
            text = amountText,
            modifier = Modifier.weight(1f),
            color = colorResource(id = accentColorRes),
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(8.0f).sp,
                maxFontSize = getDisplayService().getFontSize(16.0f).sp,
                stepSize = 0.5.sp
            ),
            fontSize = getDisplayService().getFontSize(16.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            lineHeight = getDisplayService().getFontSize(16.0f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
        // The arrow is decorative, so it has no content description. It turns 180 degrees when
        // expanded is true.
        Image(
            painter = painterResource(id = R.drawable.arrow_black),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .width((11.0f / 1.0f).dp)
                .height((8.0f / 1.0f).dp)
                .rotate(if (expanded) 180f else 0f)
        )
    }
}
