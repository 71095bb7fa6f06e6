/*
 * Shows the member payment and receipt breakdown for one car bill, with summary cards on top and
 * one expandable block per member below. Loosely typed route parameters become a route state,
 * which prefers data from a bill service registered for the bill id. The page then loads overview
 * permission, the bill and the member list on the IO dispatcher and stores them in one
 * MutableState. List callbacks replace that state with edited copies, finding rows by their index
 * in the unfiltered list. The rest of the file converts between the shared bill models, raw maps
 * or JSON and this page's own info types, using lenient readers that turn missing or mistyped
 * values into defaults.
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
import kotlinx.coroutines.CoroutineScope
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

/**
 * Identifier for this page in the visit bookkeeping; the id actually sent on leave comes from
 * visitProfitDetailsPage.
 */
private const val PAGE_VISIT_ID = 15

/**
 * Shared by the page, the route parser and any internal caller; every trace line is tagged with
 * this logger's name.
 */
internal val profitDetailsLogger = Logger("BookCarProfitDetails")

/**
 * Role and status labels as the backend spells them; the functions below compare against matching
 * string literals.
 */
private const val ROLE_ADMIN = "管理员"

private const val ROLE_PARTNER = "合伙人"

private const val ROLE_CORE_STAFF = "核心员工"

private const val STATUS_SALE_DONE = "已收清"

private const val STATUS_COST_DONE = "已付清"

private const val REMARK_OUT_MEMBER = "非账本内成员"

private const val REMARK_OLD_MEMBER = "前账本内成员"

/**
 * Public entry point; it and the two wrappers below only forward their arguments, so any of them
 * can be registered as the route builder.
 */
@Composable
fun ProfitDetails(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun ProfitDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun `PagesTemplateCashbookCarProfitDetailsProfitDetailsPageBuilder`(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}


// Page-wide text style without the extra font padding.
private val ProfitDetailsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Page root: it owns the state holder, starts loading when the route changes, and reports the
 * visit end on dispose.
 */
@Composable
internal fun BookCarProfitDetailsProfitDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Holds the latest onBack, so a new lambda from the caller is used without restarting any
    // effect.
    val onBackState = rememberUpdatedState(onBack)
    // Parsed again only when the params map is no longer equal to the previous one; parsing also
    // queries the service registry and logs a trace line.
    val route = remember(params) { params.toProfitDetailsRouteState() }
    val scope = rememberCoroutineScope()
    // Keyed on route, so a new route starts from a fresh ProfitDetailsUiState and drops any loaded
    // members, selections and toggles.
    val pageStateHolder = remember(route) { mutableStateOf(ProfitDetailsUiState(route)) }
    // Delegated to the same holder that is passed to the content, so reads here and writes from
    // row callbacks share one state.
    var pageState by pageStateHolder
    // Stays 0 until visitProfitDetailsPage returns, and is set to 0 if that call throws.
    var pageVisitId by remember { mutableIntStateOf(0) }

    // Restarts whenever route changes; Compose cancels the previous run first, so a stale load
    // cannot overwrite the newer route's state.
    LaunchedEffect(route) {
        profitDetailsLogger.warn(
            "[ProfitDetailsTrace] page.start " +
                "params=${params.traceMapSummary()} route=${route.traceSummary()}"
        )
        // The book is taken from the parsed route and written back unchanged with the loaded bill.
        val book = route.book
        // Falls back to hiding the overview when the check fails.
        val overviewAuth = runCatching {
            withContext(Dispatchers.IO) { checkOverviewAuth(book) }
        }.onFailure {
            profitDetailsLogger.error("[ProfitDetails] loadOverviewAuth failed", it.message)
        }.getOrDefault(false)
        // Each failure is handled on its own: if this load throws, the page keeps the route's bill
        // and shows no member rows, but the overview result already fetched is kept.
        val (bill, members) = runCatching {
            withContext(Dispatchers.IO) { loadProfitDetailsPair(book, route) }
        }.onFailure {
            profitDetailsLogger.error("[ProfitDetails] initMembers failed", it.message)
        }.getOrDefault(route.bill to emptyList())
        // A failed visit call is not logged; the id simply stays 0.
        pageVisitId = runCatching {
            withContext(Dispatchers.IO) { visitProfitDetailsPage() }
        }.getOrDefault(0)
        // Positional arguments, matched to ProfitDetailsUiState's parameters by declaration order.
        // State is replaced once, after all three loads finish, so the screen redraws once with
        // everything.
        pageState = pageState.copy(
            pageState.route.copy(bill = bill, book = book),
            overviewAuth,
            members,
        )
    }
    // Keyed on Unit, so it is set up once while the page stays in composition and disposed only
    // when the page leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Read at dispose time, so this is the latest id the effect stored, or 0 if the visit
            // call had not finished.
            val visitId = pageVisitId
            // A new scope is created because the composition's scope is already cancelled during
            // dispose; this launch is not tied to the page's lifetime.
            CoroutineScope(Dispatchers.IO).launch { leaveProfitDetailsPage(visitId) }
        }
    }

    // Members without any cost or sale items are left out, keeping their original index.
    val displayMembers = pageState.list.mapIndexed { index, item -> index to item }.filter { (_, item) ->
        !(item.cost.items.isEmpty() && item.sale.items.isEmpty())
    }

    // Every Text under this point that does not set its own platform style drops the font padding,
    // which keeps the fixed-height rows compact.
    ProvideTextStyle(ProfitDetailsCompactTextStyle) {
        // The holder itself is passed down, not its value, so row callbacks can write a new state
        // that the LaunchedEffect above also sees.
        ProfitDetailsPageContent(displayMembers, pageStateHolder, onBackState.value)
    }
}

/**
 * Lays out the fixed header parts above a scrolling member list; rows receive callbacks that
 * address the unfiltered list by original index.
 */
@Composable
private fun ProfitDetailsPageContent(
    list: List<Pair<Int, MemberRow>>,
    state: MutableState<ProfitDetailsUiState>,
    navigateBack: () -> Unit,
) {
    // Lets the NavBar click use the newest back action without recreating the bar's handler on
    // each recomposition.
    val currentBack by rememberUpdatedState(navigateBack)
    // Each row comes with its index, so keys stay unique when two rows share a userId and name,
    // since duplicate keys make LazyColumn throw.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "成员收付款",
            showBottomBorder = false,
            onBackClick = currentBack
        )

        // Both header parts read straight from state.value, so they redraw when the loaded bill
        // replaces the route fallback.
        ProfitDetailsCarHeader(state.value.bill)
        ProfitDetailsStatisticsPanel(state.value.bill, state.value.statistics)
        Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
        ProfitDetailsMemberHeader()
        
        // weight(1f) gives the list all height left under the fixed headers, so only the member
        // blocks scroll. Callbacks capture the original index from the pair, not the lazy
        // position; for example, if member 0 has no items and is filtered out, tapping the first
        // visible row still edits list[1].
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The key changes whenever a row's selection or group counts change, so the row is recomposed fresh
            itemsIndexed(
                items = list,
                key = { _, (index, row) -> "${index}_${row.userId}_${row.name}_${row.selected}_${row.cost.items.size}_${row.sale.items.size}" }
            ) { _, (index, item) ->
                ProfitDetailsMemberBlock(
                    index,
                    item,
                    state.value.bill,
                    onSelect = { type -> BookCarProfitDetailsProfitDetailsPageSelectItem(state, index, type) },
                    onCostToggle = { gIdx -> BookCarProfitDetailsProfitDetailsPageOnCostItemToggle(state, index, gIdx) },
                    onSaleToggle = { gIdx -> BookCarProfitDetailsProfitDetailsPageOnSaleItemToggle(state, index, gIdx) }
                )
            }
            // Bottom gap after the last member block.
            item {
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }
}

/**
 * A single-button modal; none of the messages below need a choice from the user.
 */
private fun BookCarProfitDetailsProfitDetailsPageShowOverviewAlert(content: String) {
    Uni.showModal(title = "提示", content = content, showCancel = false, confirmText = "确定")
}

private fun BookCarProfitDetailsProfitDetailsPageCheckOverviewAuth(
    state: MutableState<ProfitDetailsUiState>
): Boolean {
    // A true overviewAuth result allows the action at once and shows no message.
    if (state.value.overviewAuth()) return true
    // Checks run in a fixed order: a closed bill wins over a target view, which wins over the
    // general overview-book message, so each refusal shows one message only.
    if (state.value.closed) {
        BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        return false
    }
    if (state.value.target != null) {
        // A blank or missing target name falls back to a generic label, so the message never reads
        // with an empty name.
        val tag = state.value.target?.name?.trim()?.ifBlank { null } ?: "目标成员"
        BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("您正在以${tag}的身份查看车辆无法操作！")
        return false
    }
    BookCarProfitDetailsProfitDetailsPageShowOverviewAlert("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

private fun BookCarProfitDetailsProfitDetailsPageOnPermissionClick(
    navigate: (String, Map<String, Any>) -> Unit,
    state: MutableState<ProfitDetailsUiState>
) {
    // Runs the permission check first, which already shows a refusal message when it fails.
    if (!BookCarProfitDetailsProfitDetailsPageCheckOverviewAuth(state)) return

    // Only the book role string for admin may open the permission settings; every other role,
    // including partners, gets a toast.
    if (state.value.book.bookRole == "管理员") {
        navigate(
            "pages/book/common/permission/permission",
            mapOf("type" to "成员收支")
        )
    } else {
        Uni.showToast("您暂无权限设置")
    }
}

/**
 * Toggles which list is expanded under one member; passing the already selected type clears it to
 * "", and the when in the member block draws nothing for "".
 */
private fun BookCarProfitDetailsProfitDetailsPageSelectItem(
    state: MutableState<ProfitDetailsUiState>,
    idx: Int,
    selected: String
) {
    val current = state.value
    // Builds a new list so that Compose sees a new state value; the row at idx is copied and all
    // other rows are reused unchanged.
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index == idx) {
                row.copy(selected = if (row.selected == selected) "" else selected)
            } else row
        }
    )
}

/**
 * Flips isOffChildItem on one cost group of one member. recordIndex is the index in the unfiltered
 * member list and itemIndex the position within that member's cost groups.
 */
private fun BookCarProfitDetailsProfitDetailsPageOnCostItemToggle(
    state: MutableState<ProfitDetailsUiState>,
    recordIndex: Int,
    itemIndex: Int
) {
    val current = state.value
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index != recordIndex) return@mapIndexed row
            row.copy(
                cost = row.cost.copy(
                    items = row.cost.items.mapIndexed { current_index, it ->
                        if (current_index != itemIndex) return@mapIndexed it
                        // Only the matching group is copied; groups in other members' rows are
                        // separate list entries, so the same group shared by two members is
                        // flipped only in this row.
                        it.copy(isOffChildItem = !it.isOffChildItem)
                    }
                )
            )
        }
    )
}

/**
 * Sale-side twin of the cost toggle, with the same indexing rules for recordIndex and itemIndex.
 */
private fun BookCarProfitDetailsProfitDetailsPageOnSaleItemToggle(
    state: MutableState<ProfitDetailsUiState>,
    recordIndex: Int,
    itemIndex: Int
) {
    val current = state.value
    state.value = current.copy(
        list = current.list.mapIndexed { index, row ->
            if (index != recordIndex) return@mapIndexed row
            row.copy(
                sale = row.sale.copy(
                    items = row.sale.items.mapIndexed { current_index, it ->
                        if (current_index != itemIndex) return@mapIndexed it
                        it.copy(isOffChildItem = !it.isOffChildItem)
                    }
                )
            )
        }
    )
}

/**
 * One gray caption line in the order title, divider, date, name; every text uses the 11f display
 * font size scaled by the display service.
 */
@Composable
internal fun ProfitDetailsPersonDateRow(
    title: String,
    name: String,
    date: String,
    modifier: Modifier = Modifier
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically, // 使用 CenterVertically 垂直居中，避免靠上
        modifier = modifier
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
        // A thin vertical bar drawn with a Spacer; the horizontal padding leaves 5dp on each side
        // of it.
        Spacer(
            modifier = Modifier
                .padding(horizontal = 5.dp)
                .width(0.5.dp)
                .height(10.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        Text(
            text = date,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
        Text(
            modifier = Modifier.padding(start = 5.dp),
            text = name,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
    }
}

/**
 * Summary strip with three or four equal-width cards: floor price or total cost, total income, the
 * first statistic, and, when profits are shown, the second statistic.
 */
@Composable
private fun ProfitDetailsStatisticsPanel(
    info: ProfitDetailsBillInfo,
    statisticsInfo: StatisticsInfo,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically, // 使用 CenterVertically 垂直居中，避免靠上
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp)
    ) {
        // showDijia swaps both the title and the value source, so the card never pairs the floor
        // price title with the total cost value.
        val zbTitle = if (statisticsInfo.showDijia) "账本内部底价" else "总成本"
        val zbMoney = if (statisticsInfo.showDijia) {
            info.dijia.name.ifBlank { "0" }
        } else {
            info.allCost.name.ifBlank { "0" }
        }
        ProfitDetailsStatCard(
            title = zbTitle,
            value = zbMoney,
            locked = statisticsInfo.lockCost,
            topColorRes = R.color.color_279F45,
            valueColorRes = R.color.color_279F45,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        ProfitDetailsStatCard(
            title = "总收入",
            value = info.allSale.name.ifBlank { "0" },
            locked = statisticsInfo.lockSale,
            topColorRes = R.color.color_C40000,
            valueColorRes = R.color.color_C40000,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        // Zero counts as non-negative, so a value of 0.00 gets the same color as a gain.
        val profit1Color =
            if (statisticsInfo.yingli.money.value >= 0.00) R.color.color_A98B27 else R.color.color_279F45
        ProfitDetailsStatCard(
            title = statisticsInfo.yingli.name.ifBlank { "盈利" },
            value = statisticsInfo.yingli.money.name.ifBlank { "0" },
            locked = statisticsInfo.yingli.money.name == "--",
            topColorRes = profit1Color,
            valueColorRes = profit1Color,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        // Without this card the row holds three weighted cards; with it, four, each taking a
        // quarter of the width.
        if (info.profitSetting.showProfit) {
            val profit2Color =
                if (statisticsInfo.lirun.money.value >= 0.00) R.color.color_A98B27 else R.color.color_279F45
            ProfitDetailsStatCard(
                title = statisticsInfo.lirun.name.ifBlank { "利润" },
                value = statisticsInfo.lirun.money.name.ifBlank { "0" },
                locked = false,
                topColorRes = profit2Color,
                valueColorRes = profit2Color,
                showProfit = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws a single stat card: a colored title bar above a value area
 * that shows either a lock icon or the value text.
 */
@Composable
private fun ProfitDetailsStatCard(
    title: String,
    value: String,
    locked: Boolean,
    topColorRes: Int,
    valueColorRes: Int,
    showProfit: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.height(44.dp)
    ) {
        // The title bar goes gray with dark text when locked, so a hidden amount is visible even
        // before the lock icon is read.
        Box(
            Modifier
                .fillMaxWidth()
                .height(18.dp)
                .background(
                    colorResource(if (locked) R.color.color_F0F0F0 else topColorRes),
                    RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = if (locked) colorResource(R.color.color_8B8B8B) else Color.White,
                fontSize = getDisplayService().getFontSize(11.0f).sp,
                lineHeight = getDisplayService().getFontSize(11.0f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Clip, background and border share the same bottom-rounded shape, so the value box lines
        // up with the rounded top of the title bar.
        Box(
            Modifier
                .fillMaxWidth()
                .height(26.dp)
                .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .then(
                    Modifier.border(
                        0.5.dp,
                        colorResource(R.color.color_DCDCDC),
                        RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            if (locked) {
                Image(
                    painter = painterResource(R.drawable.lock),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            } else {
                // autoSize steps down in 0.5sp steps from the max size toward the min, so long
                // amounts shrink to one line; the max is smaller when the profit card is present,
                // because four cards leave less width.
                Text(
                    text = value,
                    color = colorResource(valueColorRes),
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = getDisplayService().getFontSize(8.0f).sp,
                        maxFontSize = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                        stepSize = 0.5.sp
                    ),
                    fontSize = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * 账本成员标题行：成员、付款统计、收款统计
 */
@Composable
private fun ProfitDetailsMemberHeader() {
    // Column titles for the member blocks below; each of the two right-hand titles is 120dp wide
    // and right-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(
                colorResource(R.color.color_FFFFFF)
            )
            .padding(start = 10.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "账本成员",
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(15f).sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "付款统计",
                modifier = Modifier.width(120.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(14f).sp
            )
            Text(
                text = "收款统计",
                modifier = Modifier.width(120.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(14f).sp
            )
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * One member: avatar, name, role line and two tappable totals, plus the selected item list drawn
 * underneath.
 */
@Composable
private fun ProfitDetailsMemberBlock(
    memberIndex: Int,
    row: MemberRow,
    info: ProfitDetailsBillInfo,
    onSelect: (String) -> Unit,
    onCostToggle: (Int) -> Unit,
    onSaleToggle: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60f.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 10f.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ProfitDetailsAvatar(iconUrl = row.portrait)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 60f.dp)
                        .padding(start = 5f.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = row.name,
                        color = colorResource(R.color.color_272727),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // Contacts carry a resolved role; rows built for non-contacts have an empty
                    // role, so their remark is shown instead.
                    Text(
                        text = row.role.ifBlank { row.remarks },
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        lineHeight = getDisplayService().getFontSize(11f).sp
                    )
                }
            }

            // The money area is bottom-aligned, so the optional profit line sits under the two
            // amounts within the same 60dp height.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(60f.dp)
                    .padding(end = 15f.dp),
                contentAlignment = Alignment.BottomEnd
            ) {
                Row {
                    // The type strings passed to onSelect must match the branches of the when
                    // below, or a tap would select a type that draws nothing.
                    ProfitDetailsMoneyCell(
                        money = "${row.cost.money.name}元",
                        textColorRes = R.color.color_279F45,
                        selected = row.selected == "支出",
                        onClick = { onSelect("支出") }
                    )
                    ProfitDetailsMoneyCell(
                        money = "${row.sale.money.name}元",
                        textColorRes = R.color.color_C40000,
                        selected = row.selected == "收入",
                        onClick = { onSelect("收入") }
                    )
                }
                if (info.profitSetting.showProfit) {
                    // Shows row.profit, which buildMemberRows sets to the member's cost total plus
                    // the share from getMemberProfit.
                    Text(
                        text = "TA的付款+TA的利润总计：${row.profit.name}元",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 19f.dp, bottom = 2f.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        maxLines = 1,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Clip,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = getDisplayService().getFontSize(8f).sp,
                            maxFontSize = getDisplayService().getFontSize(11f).sp,
                            stepSize = 0.5.sp
                        ),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(11f).sp
                    )
                }
            }
        }
        HorizontalDivider(
            thickness = 0.5f.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        // No branch for "" or any other value, so a member without a selection shows only the
        // summary row.
        when (row.selected) {
            "支出" -> ProfitDetailsCostItems(
                memberIndex = memberIndex,
                items = row.cost.items,
                onToggle = onCostToggle
            )

            "收入" -> ProfitDetailsSaleItems(
                memberIndex = memberIndex,
                list = row.sale.items,
                info = info,
                onToggle = onSaleToggle
            )
        }
    }
}

/**
 * One tappable amount; selectable reports the selected state for accessibility, and the unbounded
 * ripple may draw outside the cell.
 */
@Composable
private fun ProfitDetailsMoneyCell(
    money: String,
    @ColorRes textColorRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.5f)
            .fillMaxHeight()
            .selectable(
                selected = selected,
                indication = ripple(bounded = false),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Box(modifier = Modifier.height(60f.dp)) {
            Text(
                text = money,
                modifier = Modifier
                    .padding(top = 13f.dp, end = 4f.dp)
                    .align(Alignment.TopEnd),
                color = colorResource(textColorRes),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontFamily = FontFamily(
                    Font(R.font.pingfangsc_regular, FontWeight.Normal)
                )
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60f.dp)
            ) {
                // The icon drawable depends on selected; padding places it near the bottom of the
                // 60dp cell.
                Image(
                    painter = painterResource(
                        if (selected) R.drawable.non_select_icon else R.drawable.select_foreground_icon
                    ),
                    contentDescription = "money",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12f.dp, end = 86f.dp)
                        .height(14f.dp)
                        .width(14f.dp)
                )
            }
        }
    }
}

/**
 * Draws the member's cost groups with the shared BillItem; a tap passes the group's position
 * within this member's list, which is the itemIndex the toggle expects.
 */
@Composable
private fun ProfitDetailsCostItems(memberIndex: Int, items: List<BillCostGroup>, onToggle: (Int) -> Unit) {
    // A placeholder is shown instead of an empty area when the cost list is expanded but has no
    // groups.
    if (items.isEmpty()) {
        ProfitDetailsEmptyRow("无付款项")
        return
    }

    items.forEachIndexed { index, item ->
        val billItem = item.toCommonCostItem()
        BillItem(
            "支出",
            billItem,
            index = index,
            onItemClick = { onToggle(index) }
        )
    }
}

/**
 * A background disc with a 28dp circular image on top: a bundled head image when the URL is blank,
 * otherwise a Coil AsyncImage load.
 */
@Composable
private fun ProfitDetailsAvatar(iconUrl: String) {
    Box(
        modifier = Modifier.size((32.0f / 1.0f).dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.size((32.0f / 1.0f).dp)
        )
        if (iconUrl.isBlank()) {
            Image(
                painter = painterResource(id = R.drawable.head),
                contentDescription = null,
                modifier = Modifier
                    .size((28.0f / 1.0f).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            AsyncImage(
                model = iconUrl,
                contentDescription = null,
                modifier = Modifier
                    .size((28.0f / 1.0f).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Sale-side twin of the cost list; every group also receives the bill-level sale type, sale person
 * and sale date, since BillItem shows those for income rows.
 */
@Composable
private fun ProfitDetailsSaleItems(
    memberIndex: Int,
    list: List<BillSaleGroup>,
    info: ProfitDetailsBillInfo,
    onToggle: (Int) -> Unit
) {
    if (list.isEmpty()) {
        ProfitDetailsEmptyRow("无收款项")
        return
    }
    list.forEachIndexed { index, item ->
        BillItem(
            "收入",
            sale = item.toCommonSaleItem(),
            saleType = info.saleType.toBillItemSaleTypeView(),
            salePerson = info.salePerson,
            saleDate = info.saleDate,
            index = index,
            onItemClick = {
                onToggle(index)
            }
        )
    }
}

/**
 * 空状态行
 */
@Composable
private fun ProfitDetailsEmptyRow(text: String) {
    // Fixed 60dp height, so the expanded area keeps the same height as one row even when there is
    // nothing to list.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(12f).sp
        )
    }
}

/**
 * 解析成员在账本中的显示角色
 */
private fun resolveMemberRole(bookRole: String, managerRole: Boolean, roleName: String): String =
    when {
        // Order matters: admin and partner roles are checked before the custom roleName, so
        // roleName only shows for other roles. For example, a partner with managerRole true shows
        // the admin label, while a core staff member with roleName "X" shows "X".
        bookRole == "管理员" -> "创建人"
        bookRole == "合伙人" && managerRole -> "管理员"
        bookRole == "合伙人" -> "合伙人"
        roleName.isNotBlank() -> roleName
        bookRole == "核心员工" -> "核心成员"
        bookRole == "员工" -> "账本成员"
        // Any other non-blank role is shown as stored; a blank role with no roleName falls back to
        // the generic member label.
        bookRole.isNotBlank() -> bookRole
        else -> "账本成员"
    }

/**
 * 构建成员行列表
 */
fun buildMemberRows(
    bill: ProfitDetailsBillInfo,
    contacts: List<BookServiceBookContact>
): List<MemberRow> {
    // Rows are added in a fixed order: contacts first, then former members who paid, then former
    // members who received, then outsiders by name for costs, then for sales.
    val rows = mutableListOf<MemberRow>()
    // Holds only contact ids above zero, so later passes can skip money already counted for
    // contacts.
    val contactIds = mutableSetOf<Long>()

    for (contact in contacts) {
        val uid = contact.userId
        // Contacts without a positive id get no row at all; any money they paid or received lands
        // in the later passes instead.
        if (uid <= 0) continue
        contactIds.add(uid)

        val costGroupsForMember = mutableListOf<BillCostGroup>()
        var memberCostMoney = 0.0
        // A group is added to the member once if any of its sub-items has this payer, while its
        // money is summed per matching sub-item. For example, a group with sub-items of 100 paid
        // by this member and 50 paid by another adds 100.
        for (g in bill.costList) {
            var hasMember = false
            for (item in g.items) {
                if (item.payer.userId == uid && item.payer.userId != 0L) {
                    hasMember = true
                    memberCostMoney += item.money.value
                }
            }
            if (hasMember) {
                costGroupsForMember.add(g)
            }
        }
        val saleGroupsForMember = mutableListOf<BillSaleGroup>()
        var memberSaleMoney = 0.0
        for (g in bill.saleList) {
            var hasMember = false
            for (item in g.items) {
                if (item.payee.userId == uid && item.payee.userId != 0L) {
                    hasMember = true
                    memberSaleMoney += item.money.value
                }
            }
            if (hasMember) {
                saleGroupsForMember.add(g)
            }
        }

        // Profit here is the member's cost total plus their computed share; rows created in the
        // later passes use the cost total alone.
        val memberProfitMoney =
            memberCostMoney + bill.getMemberProfit(uid, contact.role)
        rows.add(
            makeMemberRow(
                userId = uid,
                name = contact.name,
                portrait = contact.portrait,
                costMoney = memberCostMoney,
                costItems = costGroupsForMember,
                saleMoney = memberSaleMoney,
                saleItems = saleGroupsForMember,
                profitMoney = memberProfitMoney,
                remarks = "",
                role = resolveMemberRole(
                    bookRole = contact.role,
                    managerRole = asBoolean(contact.managerRole),
                    roleName = contact.roleName
                )
            )
        )
    }

    // Payers who are not current contacts are merged by userId into one row marked as former
    // member. For example, two sub-items of 30 and 20 paid by user 9 give one row with cost 50.
    for (g in bill.costList) {
        for (item in g.items) {
            val payerUid = item.payer.userId
            if (payerUid == 0L || payerUid in contactIds) continue
            val idx = rows.indexOfFirst { it.userId == payerUid }
            if (idx >= 0) {
                val row = rows[idx]
                val newCost = row.cost.money.value + item.money.value
                rows[idx] = row.copy(
                    cost = row.cost.copy(
                        money = makeMoney(newCost),
                        items = if (row.cost.items.any { it === g }) row.cost.items else row.cost.items + g
                    ),
                    profit = makeMoney(newCost)
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = payerUid,
                        name = item.payer.name,
                        portrait = "",
                        costMoney = item.money.value,
                        costItems = listOf(g),
                        saleMoney = 0.0,
                        saleItems = emptyList(),
                        profitMoney = item.money.value,
                        remarks = "前账本内成员"
                    )
                )
            }
        }
    }
    // Payees who are not contacts are merged by userId; a row created by the cost pass for the
    // same user receives these sale amounts too.
    for (g in bill.saleList) {
        for (item in g.items) {
            val payeeUid = item.payee.userId
            if (payeeUid == 0L || payeeUid in contactIds) continue
            val idx = rows.indexOfFirst { it.userId == payeeUid }
            if (idx >= 0) {
                val row = rows[idx]
                val newSale = row.sale.money.value + item.money.value
                rows[idx] = row.copy(
                    sale = row.sale.copy(
                        money = makeMoney(newSale),
                        items = row.sale.items + g
                    )
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = payeeUid,
                        name = item.payee.name,
                        portrait = "",
                        costMoney = 0.0,
                        costItems = emptyList(),
                        saleMoney = item.money.value,
                        saleItems = listOf(g),
                        profitMoney = 0.0,
                        remarks = "前账本内成员"
                    )
                )
            }
        }
    }

    // Payers with userId 0 have no account, so they are grouped by name; two outsiders with the
    // same name share one row.
    for (g in bill.costList) {
        for (item in g.items) {
            if (item.payer.userId != 0L) continue
            val name = item.payer.name
            // Matching requires userId 0 as well, so a name shared with a contact or former member
            // does not merge into that row.
            val idx = rows.indexOfFirst { it.userId == 0L && it.name == name }
            if (idx >= 0) {
                val row = rows[idx]
                val newCost = row.cost.money.value + item.money.value
                rows[idx] = row.copy(
                    cost = row.cost.copy(
                        money = makeMoney(newCost),
                        items = row.cost.items + g
                    ),
                    profit = makeMoney(newCost)
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = 0L,
                        name = name,
                        portrait = "",
                        costMoney = item.money.value,
                        costItems = listOf(g),
                        saleMoney = 0.0,
                        saleItems = emptyList(),
                        profitMoney = item.money.value,
                        remarks = "非账本内成员"
                    )
                )
            }
        }
    }
    // Payees with userId 0 are merged by name into outsider rows, including rows created by the
    // cost pass just above.
    for (g in bill.saleList) {
        for (item in g.items) {
            if (item.payee.userId != 0L) continue
            val name = item.payee.name
            val idx = rows.indexOfFirst { it.userId == 0L && it.name == name }
            if (idx >= 0) {
                val row = rows[idx]
                val newSale = row.sale.money.value + item.money.value
                rows[idx] = row.copy(
                    sale = row.sale.copy(
                        money = makeMoney(newSale),
                        items = row.sale.items + g
                    )
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = 0L,
                        name = name,
                        portrait = "",
                        costMoney = 0.0,
                        costItems = emptyList(),
                        saleMoney = item.money.value,
                        saleItems = listOf(g),
                        profitMoney = 0.0,
                        remarks = "非账本内成员"
                    )
                )
            }
        }
    }
    // done is set only for single-sub-item groups whose group-level status reads as settled. For
    // example, one sub-item with the paid-in-full status is done; two sub-items with the same
    // status are not.
    return rows.map { row ->
        row.copy(
            cost = row.cost.copy(
                items = row.cost.items.map { g ->
                    g.copy(done = g.items.size == 1 && isDoneStatus(g.payStatus, true))
                }
            ),
            sale = row.sale.copy(
                items = row.sale.items.map { g ->
                    g.copy(done = g.items.size == 1 && isDoneStatus(g.saleStatus, false))
                }
            )
        )
    }
}

/**
 * Rows built for non-contacts keep the default empty role.
 */
private fun makeMemberRow(
    userId: Long,
    name: String,
    portrait: String,
    costMoney: Double,
    costItems: List<BillCostGroup>,
    saleMoney: Double,
    saleItems: List<BillSaleGroup>,
    profitMoney: Double,
    remarks: String,
    role: String = ""
): MemberRow =
    MemberRow(
        userId = userId,
        name = name,
        portrait = portrait,
        cost = MemberCostView(
            money = makeMoney(costMoney),
            items = costItems
        ),
        sale = MemberSaleView(
            money = makeMoney(saleMoney),
            items = saleItems
        ),
        profit = makeMoney(profitMoney),
        role = role,
        remarks = remarks
    )


/**
 * Computes one member's profit share for a bill from the profit settings, the member's book role
 * and whether they are the bill's sale person or get-car person.
 */
private fun ProfitDetailsBillInfo.getMemberProfit(userId: Long, bookRole: String): Double {
    val isJoiner = bookRole == "合伙人"
    val isManager = bookRole == "管理员"
    // Anyone who is neither admin nor partner counts as staff here, core staff included.
    val isStaff = !(isManager || isJoiner)
    val isCoreStaff = bookRole == "核心员工"
    val authority = billAuthority
    val profit = profitSetting
    val coreStaffViewSalePrice = isCoreStaff && authority.coreStaffGetSaleMoney
    val getcarPersonViewSalePrice = getcarPersonId == userId && authority.getcarPersonGetSaleMoney
    val salePersonViewSalePrice = salePersonId == userId && authority.salePersonGetSaleMoney
    val hasSalePriceVisibility = authority.getSaleMoney || coreStaffViewSalePrice || getcarPersonViewSalePrice || salePersonViewSalePrice
    // Computed for the staff branch; the return below shows the same result for either outcome of
    // its condition.
    val showInternalSalePrice = !isStaff || hasSalePriceVisibility
    val detailedStaffSalePrice = staffAllSale
    val saleTotalSimple = allSale.value
    // hecheProfit is added to cost, so it reduces every gross figure below.
    val costTotalSimple = allCost.value + hecheProfit
    // Uses the bill-level staffPrice. When it is 0, actionSalePrice is 0 and all staff-percentage
    // terms below vanish. For example, total sale 100000 and staffPrice 90000 give 10000.
    val actionSalePrice = if (staffPrice == 0.0) 0.0 else saleTotalSimple - staffPrice
    val grossRevenueSimple = saleTotalSimple - costTotalSimple

    if (!isStaff) {
        if (!profit.showProfit) return 0.0
        var myProfitPercent = 0.0
        // Settings store percentages as whole numbers, so 5 becomes 0.05; a member who is both
        // sale and get-car person gets both.
        if (salePersonId == userId) myProfitPercent += profit.salePersonProfit / 100.0
        if (getcarPersonId == userId) myProfitPercent += profit.getcarPersonProfit / 100.0

        var allPersons = 0.0
        var personMoney = 0.0
        var personPercent = 0.0
        var fixedMoney = 0.0
        // Type 1 sums every share; the other types take the first entry of the user
        for (item in profit.profitDetails) {
            val money = item.profit
            if (profit.profitType == 1) {
                if (item.userId == userId) personMoney = money
                allPersons += money
                continue
            }
            if (item.userId != userId) continue
            when (profit.profitType) {
                2 -> fixedMoney = money
                else -> personPercent = money / 100.0
            }
            break
        }

        // A local staffPrice, which shadows the bill field from here on. It is the staff share
        // taken out of actionSalePrice before partners split the rest.
        val staffPrice = (profit.staffProfitPer + profit.staffProfitPer2) / 100.0 * actionSalePrice

        return when (profit.profitType) {
            1 -> {
                val salePersonPercent = profit.salePersonProfit + profit.getcarPersonProfit
                // Weighted split. For example, sale 100000, cost 80000, no staff or person shares,
                // and weights 3 and 1 give this user (20000) * 3/4 = 15000. A total weight of 0
                // returns 0 instead of dividing by zero.
                if (allPersons == 0.0) 0.0 else (saleTotalSimple - costTotalSimple - salePersonPercent - staffPrice) * (personMoney / allPersons) + myProfitPercent * 100
            }
            // Fixed type: the stored amount is returned as is, or 0 when the user has no entry.
            2 -> fixedMoney
            0 -> {
                // Percentage type: for example, 20000 gross, no staff share and a 30 entry give
                // 6000. The join flags below add the staff percentage back for the person who also
                // holds that staff role.
                var myProfit = (saleTotalSimple - costTotalSimple - staffPrice) * (personPercent + myProfitPercent)
                if (profit.staffProfitJoin == 1 && salePersonId == userId) {
                    myProfit += profit.staffProfitPer / 100.0 * actionSalePrice
                }
                if (profit.staffProfitJoin2 == 1 && getcarPersonId == userId) {
                    myProfit += actionSalePrice * (profit.staffProfitPer2 / 100.0)
                }
                myProfit
            }
            else -> (saleTotalSimple - costTotalSimple) * personPercent
        }
    } else {
        // 员工账单权限
        var myProfitPercent = 0.0
        // Staff shares are taken only from the staff percentages, so a staff member who is neither
        // sale nor get-car person gets 0 under types 0 and 1.
        if (salePersonId == userId) myProfitPercent += profit.staffProfitPer / 100.0
        if (getcarPersonId == userId) myProfitPercent += profit.staffProfitPer2 / 100.0

        val myProfitSimple = when (profit.profitType) {
            // For example, actionSalePrice 10000 and staffProfitPer 20 for the sale person give
            // 2000.
            0 -> actionSalePrice * myProfitPercent
            1 -> actionSalePrice * myProfitPercent
            2 -> profit.profitDetails.find { it.userId == userId }?.profit ?: 0.0
            else -> {
                val member = profit.profitDetails.find { it.userId == userId }
                grossRevenueSimple * ((member?.profit ?: 0.0) / 100.0)
            }
        }

        val onlyAllowGetcarSale = getcarPersonId == userId && authority.onlyAllowGetcarPersonSale
        val onlyAllowSalePersonSale = salePersonId == userId && authority.onlyAllowSalePersonSale
        // Grants full sale access when the bill allows it globally, or for core staff; otherwise
        // the restrictive flags decide between the bill's staffAllSale value and the per-person
        // sale flags.
        val hasAllGetSale = authority.getSale ||
            (isCoreStaff && authority.onlyAllowCoreStaffGetSale) ||
            (
                if (authority.onlyAllowStaffSale || (isCoreStaff && authority.onlyAllowCoreStaffSale) || onlyAllowGetcarSale || onlyAllowSalePersonSale) {
                    detailedStaffSalePrice
                } else {
                    (salePersonId == userId && authority.salePersonGetSale) ||
                    (getcarPersonId == userId && authority.getcarPersonGetSale)
                }
            )

        // The result is 0 whenever showProfit is off, otherwise myProfitSimple.
        return if (staffPrice > 0.0 && showInternalSalePrice && hasAllGetSale) {
            if (!profit.showProfit) 0.0 else myProfitSimple
        } else {
            if (!profit.showProfit) 0.0 else myProfitSimple
        }
    }
}

/**
 * Builds the page's route state. A bill service registered for the bill id takes precedence for
 * statistics, bill, book and closed state, with route values as fallback.
 */
private fun Map<String, Any?>.toProfitDetailsRouteState(): ProfitDetailsRouteState {
    val routeContainer = unwrapRouteParams()
    val rawBill = routeContainer["bill"]
    val billMap = rawBill.asMapValue()
    // A positive billId at the top level wins over the one inside the bill; 0 or unreadable ids
    // fall through.
    val routeBillId = routeContainer["billId"].asLong()
    val billId = if (rawBill is BillDetail) {
        rawBill.billId
    } else {
        billMap?.get("billId").asLong()
    }.let { value ->
        if (routeBillId > 0L) routeBillId else value
    }
    val billService = serviceRegistry.getBillService(billId)
    // The service's own route params are unwrapped the same way, so a service registered with
    // nested params still yields its book and target.
    val serviceRouteParams = billService?.routeParams?.unwrapRouteParams().orEmpty()
    val serviceBookMap = serviceRouteParams["book"].asMapValue()
    // Statistics come from the service, then the route map, then defaults; the route map is only
    // used when no service is registered.
    val fallbackStatistics = billService?.toProfitDetailsStatisticsInfo()
        ?: routeContainer["statistics"].asMapValue()?.toStatisticsInfo()
        ?: StatisticsInfo()
    val fallbackBillFromService = billService?.let { it.bill.toProfitDetailsBillInfo() }
    // The raw bill may be either the shared BillDetail model or a map, and a map may come from a
    // JSON string via asMapValue.
    val fallbackBill = fallbackBillFromService ?: when {
        rawBill is BillDetail -> rawBill.toProfitDetailsBillInfo()
        billMap != null -> billMap.toProfitDetailsBillInfo()
        else -> ProfitDetailsBillInfo()
    }
    val serviceBook = serviceBookMap?.toProfitDetailsBookInfo()
    val routeBook = routeContainer["book"].asMapValue()?.toProfitDetailsBookInfo()
        ?: ProfitDetailsBookInfo()
    // The service book wins, but an empty id or role falls back to the route book
    val finalBook = serviceBook?.copy(
        bookId = serviceBook.bookId.takeIf { it > 0L } ?: routeBook.bookId,
        bookRole = if (serviceBook.bookRole.isBlank()) routeBook.bookRole else serviceBook.bookRole
    ) ?: routeBook
    // A target from the service wins over one in the route; a blank name yields null, meaning the
    // page is not viewed as another member.
    val routeTarget = serviceRouteParams["target"].toTargetInfo()
        ?: routeContainer["target"].toTargetInfo()
    val state = ProfitDetailsRouteState(
            bill = fallbackBill,
            statistics = fallbackStatistics.syncFallback(fallbackBill),
            book = finalBook,
            closed = when {
                billService != null -> billService.bill.closed
                else -> routeContainer["closed"].asBoolean()
            },
            target = routeTarget
        )
    profitDetailsLogger.warn(
        "[ProfitDetailsTrace] route.parse root=${routeContainer.traceMapSummary()} " +
            "billId=$billId serviceHit=${billService != null} serviceBillId=${billService?.bill?.billId ?: 0L} " +
            "serviceParams=${serviceRouteParams.traceMapSummary()} state=${state.traceSummary()}"
    )
    return state
}

/**
 * Unwraps one level only: the first of "param", "params" or "data" that reads as a map, else the
 * map itself. For example, {"data": {"billId": 5}} returns {"billId": 5}.
 */
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    return this["param"].asMapValue()
        ?: this["params"].asMapValue()
        ?: this["data"].asMapValue()
        ?: this
}

/**
 * Fills a statistic whose money is the literal "0" from the bill's figure. For example, yingli "0"
 * and bill yingli "1200.00" show 1200.00; "0.00" is not replaced, since only "0" matches.
 */
private fun StatisticsInfo.syncFallback(bill: ProfitDetailsBillInfo): StatisticsInfo =
    copy(
        yingli = if (yingli.money.name == "0" && bill.yingli.name.isNotBlank()) {
            yingli.copy(money = bill.yingli)
        } else {
            yingli
        },
        lirun = if (lirun.money.name == "0" && bill.lirun.name.isNotBlank()) {
            lirun.copy(money = bill.lirun)
        } else {
            lirun
        }
    )

/**
 * Statistics for the current viewer: staff roles see performance and commission, while admin and
 * partner see total profit and their own profit.
 */
private fun BillService.toProfitDetailsStatisticsInfo(): StatisticsInfo {
    val currentBookRole = this.currentBookRole()
    val isStaff = currentBookRole != "管理员" && currentBookRole != "合伙人"
    val statisticsLockState = this.statisticsLockState()
    return StatisticsInfo(
        showDijia = showInternalFloorPrice(),
        lockCost = statisticsLockState.first,
        lockSale = statisticsLockState.second,
        yingli = StatisticsItem(
            name = if (isStaff) "总业绩" else "总利润",
            money = (if (isStaff) bill.yeji else bill.yingli).toProfitDetailsMoneyInfo()
        ),
        lirun = StatisticsItem(
            name = if (isStaff) "我的提成" else "我的利润",
            money = (if (isStaff) bill.ticheng else bill.lirun).toProfitDetailsMoneyInfo()
        )
    )
}

/**
 * Accepts a map or a JSON object string; the trimmed name must be non-blank, or there is no
 * target.
 */
private fun Any?.toTargetInfo(): ProfitDetailsTargetInfo? {
    val map = asMapValue()
    val name = map?.get("name").asString().trim()
    return if (name.isBlank()) null else ProfitDetailsTargetInfo(name)
}

private fun Map<String, Any?>.toProfitDetailsBookInfo(): ProfitDetailsBookInfo {
    return ProfitDetailsBookInfo(
        bookId = this["bookId"].asLong(),
        bookRole = this["bookRole"].asString()
    )
}

/**
 * Flags accept Boolean, 1 or "true" through asBoolean; missing keys read as false.
 */
private fun Map<String, Any?>.toStatisticsInfo(): StatisticsInfo {
    return StatisticsInfo(
        showDijia = this["showDijia"].asBoolean(),
        lockCost = this["lockCost"].asBoolean(),
        lockSale = this["lockSale"].asBoolean(),
        yingli = this["yingli"].toStatisticsItem(),
        lirun = this["lirun"].toStatisticsItem()
    )
}

/**
 * Accepts either {"name", "money"} or a bare amount; a bare value such as "88" becomes the money
 * with an empty name.
 */
private fun Any?.toStatisticsItem(): StatisticsItem {
    val map = asMapValue()
    val nestedMoney = map?.get("money")?.toMoneyInfo()
    return StatisticsItem(
        name = map?.get("name").asString(),
        money = nestedMoney ?: toMoneyInfo()
    )
}

/**
 * Copies the shared model into page types. hecheProfit and allYeji are not passed here, so the
 * constructor defaults apply; staffAllSale becomes true when staffSaleMoney is above 0.
 */
internal fun BillDetail.toProfitDetailsBillInfo(): ProfitDetailsBillInfo {
    return ProfitDetailsBillInfo(
        billId = billId,
        carImageFirst = carImage.first,
        carSystem = carSystem,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        vehicleMileage = vehicleMileage,
        carType = carType,
        carMotor = carMotor,
        carGearbox = carGearbox,
        getcarPersonInfo = ProfitDetailsPersonInfo(
            userId = getcarPersonInfo.userId,
            name = getcarPersonInfo.name
        ),
        salePersonInfo = ProfitDetailsPersonInfo(
            userId = salePersonInfo.userId,
            name = salePersonInfo.name
        ),
        getCarDate = getCarDate,
        saleStatus = saleStatus,
        saleDate = saleDate,
        salePerson = salePerson,
        saleType = saleType.toSaleTypeInfo(),
        profitSetting = profitSetting.toProfitSettingInfo(),
        allSale = ProfitDetailsMoneyInfo(allSale.name, allSale.value),
        allCost = ProfitDetailsMoneyInfo(allCost.name, allCost.value),
        yingli = ProfitDetailsMoneyInfo(yingli.name, yingli.value),
        lirun = ProfitDetailsMoneyInfo(lirun.name, lirun.value),
        dijia = ProfitDetailsMoneyInfo(dijia.name, dijia.value),
        staffPrice = staffPrice.toDouble(),
        staffAllSale = billAuthority.staffSaleMoney > 0.0,
        getcarPersonId = getcarPersonId,
        salePersonId = salePersonId.asLong(),
        billAuthority = billAuthority.toBillAuthorityInfo(),
        costList = costList.map { it.toCostGroup() },
        saleList = saleList.map { it.toSaleGroup() }
    )
}

/**
 * Same shape built from a map; every field goes through the lenient readers, so missing or
 * mistyped keys become defaults instead of throwing.
 */
private fun Map<String, Any?>.toProfitDetailsBillInfo(): ProfitDetailsBillInfo {
    return ProfitDetailsBillInfo(billId = this["billId"].asLong(), carImageFirst = this["carImage"].asMapValue()?.get("first").asString(), carSystem = this["carSystem"].asString(), billType = this["billType"].asString(), firstLicenceDate = this["firstLicenceDate"].asString(), departureDate = this["departureDate"].asString(), vehicleMileage = this["vehicleMileage"].asString(), carType = this["carType"].asString(), carMotor = this["carMotor"].asString(), carGearbox = this["carGearbox"].asString(), getcarPersonInfo = this["getcarPersonInfo"].toPersonInfo(), salePersonInfo = this["salePersonInfo"].toPersonInfo(), getCarDate = this["getCarDate"].asString(), saleStatus = this["saleStatus"].asString(), saleDate = this["saleDate"].asString(), salePerson = this["salePerson"].asString(), saleType = this["saleType"].toSaleTypeInfo(), profitSetting = this["profitSetting"].toProfitSettingInfo(), allSale = this["allSale"].toMoneyInfo(), allCost = this["allCost"].toMoneyInfo(), allYeji = this["allYeji"].toMoneyInfo(), yingli = this["yingli"].toMoneyInfo(), lirun = this["lirun"].toMoneyInfo(), dijia = this["dijia"].toMoneyInfo(), staffPrice = this["staffPrice"].asDouble(), hecheProfit = this["hecheProfit"].asDouble(), staffAllSale = this["staffAllSale"].asBoolean(), getcarPersonId = this["getcarPersonId"].asLong(), salePersonId = this["salePersonId"].asLong(), billAuthority = this["billAuthority"].toBillAuthorityInfo(), costList = this["costList"].toCostGroups(), saleList = this["saleList"].toSaleGroups())
}

// Prefers an explicit "value", then a numeric "name", then the raw value itself.
private fun Any?.toMoneyInfo(): ProfitDetailsMoneyInfo {
    // Also reads JSON object strings, since asMapValue parses those.
    val src = this.asMapValue()
    val rawName = src?.get("name").asString().trim()
    val hasValueField = src?.containsKey("value") == true
    val valueField = src?.get("value").asDouble()

    // A present "value" key wins even when null or unreadable; {"value": null} reads as 0 and is
    // formatted by makeMoney.
    if (hasValueField) return makeMoney(valueField)
    // Keeps the hidden-amount marker, which the stat card checks to show its lock.
    if (rawName == "--") return ProfitDetailsMoneyInfo(name = "--", value = 0.0)
    if (rawName.isNotBlank()) {
        // Commas are stripped, so a name of "1,200.50" gives 1200.5.
        val parsedName = parseStrictNumber(rawName)
        if (parsedName != null) return makeMoney(parsedName)
    }

    val parsedSource = parseStrictNumber(this.asString())
    // Zero from a bare value falls through to the literal "0" below, whose name is the marker that
    // syncFallback and the group converters test for.
    if (parsedSource != null && parsedSource != 0.0) return makeMoney(parsedSource)
    return ProfitDetailsMoneyInfo(name = "0", value = 0.0)
}

private fun Any?.toPersonInfo(): ProfitDetailsPersonInfo {
    val map = this.asMapValue()
    return ProfitDetailsPersonInfo(userId = map?.get("userId").asLong(), name = map?.get("name").asString(), portrait = map?.get("portrait").asString())
}

private fun Any?.toApprovalInfo(): ProfitDetailsApprovalInfo {
    val map = this.asMapValue()
    // A missing, null or blank status reads as the not-applied label.
    return ProfitDetailsApprovalInfo(status = map?.get("status").asString(defaultValue = "未申请").ifBlank { "未申请" }, recheck = map?.get("recheck").asBoolean())
}

private fun ProfitSetting.toProfitSettingInfo(): ProfitSettingInfo {
    // Entries that are neither ProfitDetail nor maps are dropped by mapNotNull instead of failing
    // the whole conversion.
    return ProfitSettingInfo(showProfit = showProfit, profitType = profitType, getcarPersonProfit = getcarPersonProfit.asDouble(), salePersonProfit = salePersonProfit.asDouble(), staffProfitPer = staffProfitPer.asDouble(), staffProfitPer2 = staffProfitPer2.asDouble(), staffProfitJoin = staffProfitJoin, staffProfitJoin2 = staffProfitJoin2, profitDetails = (profitDetails as List<*>).mapNotNull { it.toProfitDetailInfo() })
}

private fun Any?.toProfitSettingInfo(): ProfitSettingInfo {
    val map = this.asMapValue()
    return ProfitSettingInfo(showProfit = map?.get("showProfit").asBoolean(), profitType = map?.get("profitType").asInt(), getcarPersonProfit = map?.get("getcarPersonProfit").asDouble(), salePersonProfit = map?.get("salePersonProfit").asDouble(), staffProfitPer = map?.get("staffProfitPer").asDouble(), staffProfitPer2 = map?.get("staffProfitPer2").asDouble(), staffProfitJoin = map?.get("staffProfitJoin").asInt(), staffProfitJoin2 = map?.get("staffProfitJoin2").asInt(), profitDetails = map?.get("profitDetails").asListValue().mapNotNull { it.toProfitDetailInfo() })
}

/**
 * Returns null for anything other than the model or a map, so callers using mapNotNull skip it.
 */
private fun Any?.toProfitDetailInfo(): ProfitDetailInfo? {
    if (this is ProfitDetail) return ProfitDetailInfo(userId = this.userId, profit = this.profit, name = this.name)
    val map = this.asMapValue() ?: return null
    return ProfitDetailInfo(userId = map["userId"].asLong(), profit = map["profit"].asDouble(), name = map["name"].asString())
}

private fun BillAuthority.toBillAuthorityInfo(): BillAuthorityInfo {
    return BillAuthorityInfo(getSaleMoney = getSaleMoney, coreStaffGetSaleMoney = coreStaffGetSaleMoney, getcarPersonGetSaleMoney = getcarPersonGetSaleMoney, salePersonGetSaleMoney = salePersonGetSaleMoney, getSale = getSale, onlyAllowCoreStaffGetSale = onlyAllowCoreStaffGetSale, onlyAllowStaffSale = onlyAllowStaffSale, onlyAllowCoreStaffSale = onlyAllowCoreStaffSale, onlyAllowGetcarPersonSale = onlyAllowGetcarPersonSale, onlyAllowSalePersonSale = onlyAllowSalePersonSale, salePersonGetSale = salePersonGetSale, getcarPersonGetSale = getcarPersonGetSale)
}

private fun Any?.toBillAuthorityInfo(): BillAuthorityInfo {
    val map = this.asMapValue()
    return BillAuthorityInfo(getSaleMoney = map?.get("getSaleMoney").asBoolean(), coreStaffGetSaleMoney = map?.get("coreStaffGetSaleMoney").asBoolean(), getcarPersonGetSaleMoney = map?.get("getcarPersonGetSaleMoney").asBoolean(), salePersonGetSaleMoney = map?.get("salePersonGetSaleMoney").asBoolean(), getSale = map?.get("getSale").asBoolean(), onlyAllowCoreStaffGetSale = map?.get("onlyAllowCoreStaffGetSale").asBoolean(), onlyAllowStaffSale = map?.get("onlyAllowStaffSale").asBoolean(), onlyAllowCoreStaffSale = map?.get("onlyAllowCoreStaffSale").asBoolean(), onlyAllowGetcarPersonSale = map?.get("onlyAllowGetcarPersonSale").asBoolean(), onlyAllowSalePersonSale = map?.get("onlyAllowSalePersonSale").asBoolean(), salePersonGetSale = map?.get("salePersonGetSale").asBoolean(), getcarPersonGetSale = map?.get("getcarPersonGetSale").asBoolean())
}

private fun SaleType.toSaleTypeInfo(): SaleTypeInfo {
    // A blank sale type reads as the full-payment label, so BillItem always receives a type.
    return SaleTypeInfo(type = type.ifBlank { "全款销售" }, money = money, downPayment = downPayment, monthlyMoney = monthlyMoney)
}

private fun Any?.toSaleTypeInfo(): SaleTypeInfo {
    val map = this.asMapValue()
    return SaleTypeInfo(type = map?.get("type").asString(defaultValue = "全款销售").ifBlank { "全款销售" }, money = map?.get("money").asString(), downPayment = map?.get("downPayment").asString(), monthlyMoney = map?.get("monthlyMoney").asString())
}

/**
 * Mixed lists are allowed: model items and maps are converted, and other entries are dropped.
 */
private fun Any?.toCostGroups(): List<BillCostGroup> {
    return this.asListValue().mapNotNull { item ->
        when (item) {
            is CommonCostItem -> item.toCostGroup()
            else -> item.asMapValue()?.toCostGroup()
        }
    }
}

private fun Any?.toSaleGroups(): List<BillSaleGroup> {
    return this.asListValue().mapNotNull { item ->
        when (item) {
            is CommonSaleItem -> item.toSaleGroup()
            else -> item.asMapValue()?.toSaleGroup()
        }
    }
}

/**
 * Converts a shared cost item into a page group; a blank name falls back to costName.
 */
private fun CommonCostItem.toCostGroup(): BillCostGroup {
    val allMoneyInfo = this.allMoney.toMoneyInfo()
    return BillCostGroup(costId = costId, costName = costName, costAmount = costAmount, costTime = costTime, name = name.ifBlank { costName }, allMoney = allMoneyInfo, payStatus = payStatus, payer = ProfitDetailsPersonInfo(userId = payer.userId.asLong(), name = payer.name, portrait = payer.portrait), payDate = payDate, remarks = remarks, imgList = imgList, refund = refund, refundId = refundId, lastApproval = lastApproval.ifBlank { "未申请" }, items = items.map { it.toCostSubItem() }, isOffChildItem = isOffChildItem)
}

private fun Map<String, Any?>.toCostGroup(): BillCostGroup {
    val costAmount = this["costAmount"].asDouble()
    val allMoney = this["allMoney"].toMoneyInfo()
    // A missing name key uses costName, but a blank string stays blank. An allMoney that read as
    // "0" is replaced by costAmount when that is nonzero. Non-map sub-items are dropped, and
    // isOffChildItem defaults to true.
    return BillCostGroup(costId = this["costId"].asLong(), costName = this["costName"].asString(), costAmount = costAmount, costTime = this["costTime"].asString(), name = this["name"].asString(defaultValue = this["costName"].asString()), allMoney = if (allMoney.name == "0" && costAmount != 0.0) makeMoney(costAmount) else allMoney, payStatus = this["payStatus"].asString(), payer = this["payer"].toPersonInfo(), payDate = this["payDate"].asString(), remarks = this["remarks"].asString(), imgList = this["imgList"].asStringList(), refund = this["refund"].asDouble(), refundId = this["refundId"].asLong(), lastApproval = this["lastApproval"].asString(defaultValue = "未申请").ifBlank { "未申请" }, items = this["items"].asListValue().mapNotNull { item ->
        val sub = item.asMapValue() ?: return@mapNotNull null
        val money = sub["money"].toMoneyInfo()
        val remainder = sub["remainder"].toMoneyInfo()
        ProfitDetailsCostSubItem(money = money, remainder = remainder, payStatus = sub["payStatus"].asString(), payer = sub["payer"].toPersonInfo(), payDate = sub["payDate"].asString(), approval = sub["approval"].toApprovalInfo())
    }.ifEmpty {
        // An empty sub-item list becomes one default sub-item, so each group has at least one and
        // counts as single for the done check.
        listOf(ProfitDetailsCostSubItem())
    }, isOffChildItem = this["isOffChildItem"].asBoolean(defaultValue = true))
}

/**
 * Sub-item copy whose payer id goes through asLong, so a numeric string id is read and anything
 * unreadable becomes 0.
 */
private fun BillCostSubItem.toCostSubItem(): ProfitDetailsCostSubItem {
    return ProfitDetailsCostSubItem(money = this.money.toMoneyInfo(), remainder = this.remainder.toMoneyInfo(), payStatus = this.payStatus, payer = ProfitDetailsPersonInfo(this.payer.userId.asLong(), this.payer.name, this.payer.portrait), payDate = this.payDate, approval = ProfitDetailsApprovalInfo(status = this.approval.status.ifBlank { "未申请" }, recheck = this.approval.recheck))
}

// Conversions between bill, cost, sale and profit-detail models, plus formatting and trace summary helpers.

private fun CommonSaleItem.toSaleGroup(): BillSaleGroup =
    BillSaleGroup(
        saleId = saleId,
        saleName = saleName,
        saleAmount = saleAmount,
        saleTime = saleTime,
        name = name.ifBlank { saleName },
        allMoney = allMoney.toMoneyInfo(),
        saleStatus = saleStatus,
        payee = ProfitDetailsPersonInfo(
            userId = payee.userId.asLong(),
            name = payee.name,
            portrait = payee.portrait
        ),
        receiptDate = receiptDate,
        remarks = remarks,
        imgList = imgList,
        refund = refund,
        refundId = refundId,
        lastApproval = lastApproval.ifBlank { "未申请" },
        items = items.map { it.toSaleSubItem() },
        isOffChildItem = isOffChildItem
    )

/**
 * Sale group from a map, with the same defaults as the cost version: name from saleName, the
 * not-applied approval label, isOffChildItem true and one default sub-item.
 */
private fun Map<String, Any?>.toSaleGroup(): BillSaleGroup {
    val saleAmount = this["saleAmount"].asDouble()
    val parsedMoney = this["allMoney"].toMoneyInfo()
    // Fall back to the plain sale amount when the parsed money has no readable name
    val money = if (parsedMoney.name == "0" && saleAmount != 0.0) makeMoney(saleAmount) else parsedMoney
    // The name uses saleName only when the key is missing or not a readable type; an empty string
    // is kept.
    return BillSaleGroup(
        saleId = this["saleId"].asLong(),
        saleName = this["saleName"].asString(),
        saleAmount = saleAmount,
        saleTime = this["saleTime"].asString(),
        name = this["name"].asString(this["saleName"].asString()),
        allMoney = money,
        saleStatus = this["saleStatus"].asString(),
        payee = this["payee"].toPersonInfo(),
        receiptDate = this["receiptDate"].asString(),
        remarks = this["remarks"].asString(),
        imgList = this["imgList"].asStringList(),
        refund = this["refund"].asDouble(),
        refundId = this["refundId"].asLong(),
        lastApproval = this["lastApproval"].asString("未申请").ifBlank { "未申请" },
        items = this["items"].asListValue().mapNotNull { value ->
            value.asMapValue()?.let { item ->
                ProfitDetailsSaleSubItem(
                    money = item["money"].toMoneyInfo(),
                    remainder = item["remainder"].toMoneyInfo(),
                    saleStatus = item["saleStatus"].asString(),
                    payee = item["payee"].toPersonInfo(),
                    receiptDate = item["receiptDate"].asString(),
                    approval = item["approval"].toApprovalInfo(),
                    serviceCharge = item["serviceCharge"].toMoneyInfo()
                )
            }
        }.ifEmpty { listOf(ProfitDetailsSaleSubItem()) },
        isOffChildItem = this["isOffChildItem"].asBoolean(true)
    )
}

/**
 * Carries serviceCharge as well, which the cost sub-item has no field for.
 */
private fun BillSaleSubItem.toSaleSubItem(): ProfitDetailsSaleSubItem =
    ProfitDetailsSaleSubItem(
        money = money.toMoneyInfo(),
        remainder = remainder.toMoneyInfo(),
        saleStatus = saleStatus,
        payee = ProfitDetailsPersonInfo(
            userId = payee.userId.asLong(),
            name = payee.name,
            portrait = payee.portrait
        ),
        receiptDate = receiptDate,
        approval = ProfitDetailsApprovalInfo(
            status = approval.status.ifBlank { "未申请" },
            recheck = approval.recheck
        ),
        serviceCharge = serviceCharge.toMoneyInfo()
    )

/**
 * Converts back to the shared model for BillItem; person repeats the payer, with userId kept in
 * its numeric form here.
 */
private fun BillCostGroup.toCommonCostItem(): CommonCostItem =
    CommonCostItem(
        costId = costId,
        costName = costName,
        costAmount = costAmount,
        costTime = costTime,
        name = name,
        allMoney = allMoney.toBillItemMoney(),
        payStatus = payStatus,
        payer = payer.toBillItemPerson(),
        payDate = payDate,
        items = items.map { it.toBillCostSubItem() },
        remarks = remarks,
        refund = refund,
        refundId = refundId,
        person = PersonInfo(
            userId = payer.userId,
            name = payer.name,
            portrait = payer.portrait
        ),
        imgList = imgList,
        isOffChildItem = isOffChildItem,
        lastApproval = lastApproval
    )

private fun ProfitDetailsCostSubItem.toBillCostSubItem(): BillCostSubItem =
    BillCostSubItem(
        money = money.toBillItemMoney(),
        remainder = remainder.toBillItemMoney(),
        payStatus = payStatus,
        payer = payer.toBillItemPerson(),
        payDate = payDate,
        approval = approval.toBillApprovalInfo()
    )

/**
 * Sale-side counterpart; person repeats the payee.
 */
private fun BillSaleGroup.toCommonSaleItem(): CommonSaleItem =
    CommonSaleItem(
        saleId = saleId,
        saleName = saleName,
        saleAmount = saleAmount,
        saleTime = saleTime,
        name = name,
        allMoney = allMoney.toBillItemMoney(),
        saleStatus = saleStatus,
        payee = payee.toBillItemPerson(),
        receiptDate = receiptDate,
        items = items.map { it.toBillSaleSubItem() },
        remarks = remarks,
        refund = refund,
        refundId = refundId,
        person = PersonInfo(
            userId = payee.userId,
            name = payee.name,
            portrait = payee.portrait
        ),
        imgList = imgList,
        isOffChildItem = isOffChildItem,
        lastApproval = lastApproval
    )

private fun ProfitDetailsSaleSubItem.toBillSaleSubItem(): BillSaleSubItem =
    BillSaleSubItem(
        money = money.toBillItemMoney(),
        remainder = remainder.toBillItemMoney(),
        serviceCharge = serviceCharge.toBillItemMoney(),
        saleStatus = saleStatus,
        payee = payee.toBillItemPerson(),
        receiptDate = receiptDate,
        approval = approval.toBillApprovalInfo()
    )

/**
 * The shared model stores the amount as a string, formatted to two digits by FormatUtil.
 */
private fun ProfitDetailsMoneyInfo.toBillItemMoney(): BillItemMoney =
    BillItemMoney(name = name, value = formatAmount(value, 2))

/**
 * Ids become strings, so 0 becomes "0".
 */
private fun ProfitDetailsPersonInfo.toBillItemPerson(): BillItemPerson =
    BillItemPerson(userId = userId.toString(), name = name, portrait = portrait)

private fun ProfitDetailsApprovalInfo.toBillApprovalInfo(): BillApprovalInfo =
    BillApprovalInfo(status = status, recheck = recheck)

/**
 * The value string is parsed first; if that fails, the name is parsed, and then 0 is used.
 */
private fun BillItemMoney.toMoneyInfo(): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = name.ifBlank { "0" }, value = value.asDouble(name.asDouble()))

/**
 * Keeps the numeric value as is; only a blank name is replaced by "0".
 */
private fun MoneyInfo.toProfitDetailsMoneyInfo(): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = name.ifBlank { "0" }, value = value)

private fun SaleTypeInfo.toBillItemSaleTypeView(): BillItemSaleTypeView =
    BillItemSaleTypeView(money = money, downPayment = downPayment, monthlyMoney = monthlyMoney, type = type)

/**
 * Every computed amount goes through here, so names are formatted by FormatUtil.formatStatAmount
 * with two digits.
 */
private fun makeMoney(value: Double): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = formatAmount(value, 2), value = value)

private fun formatAmount(value: Double, digits: Int): String = FormatUtil.formatStatAmount(value, digits)

/**
 * True for either of the two listed status strings.
 */
internal fun ProfitDetailsBillInfo.soldStatus(): Boolean =
    saleStatus == "已售" || saleStatus == "宸插敭"

/**
 * Motorcycles use a different mileage unit string than other car types.
 */
internal fun ProfitDetailsBillInfo.mileageUnit(): String =
    if (carType == "摩托车") "公里" else "万公里"

/**
 * True when the bill has an id but carries none of its content, so the page only knows the id and
 * must fetch details.
 */
fun ProfitDetailsBillInfo.needsServerDetail(): Boolean =
    billId > 0 &&
        carSystem.isBlank() &&
        carImageFirst.isBlank() &&
        allCost.value == 0.0 &&
        allSale.value == 0.0 &&
        costList.isEmpty() &&
        saleList.isEmpty()

private fun Map<String, Any?>.traceMapSummary(): String {
    // At most 12 key names, followed by ",..." if there are more.
    val keys = keys.take(12).joinToString(",")
    val overflow = if (size > 12) ",..." else ""
    val bill = this["bill"].asMapValue()
    // Reads common id keys at the top level and under "bill" and "book"; missing ones log as 0.
    return "Map(size=$size keys=$keys$overflow billId=${this["billId"].asLong()} routeBillId=${this["routeBillId"].asLong()} id=${this["id"].asLong()} nestedBillId=${bill?.get("billId").asLong()} bookId=${this["bookId"].asLong()} nestedBookId=${this["book"].asMapValue()?.get("bookId").asLong()})"
}

/**
 * One-line snapshot for the trace log; a null target logs as an empty name.
 */
private fun ProfitDetailsRouteState.traceSummary(): String =
    "route(bill=${bill.traceSummary()} stats=${statistics.traceSummary()} bookId=${book.bookId} bookRole=${book.bookRole} closed=$closed target=${target?.name ?: ""})"

private fun StatisticsInfo.traceSummary(): String =
    "yingli=${yingli.money.name}/${yingli.money.value} lirun=${lirun.money.name}/${lirun.money.value} showDijia=$showDijia lockCost=$lockCost lockSale=$lockSale"

/**
 * Long car system names are cut by tracePreview, and the image only logs as 1 or 0.
 */
internal fun ProfitDetailsBillInfo.traceSummary(): String =
    "billId=$billId car=${tracePreview(carSystem)} img=${if (carImageFirst.isBlank()) 0 else 1} mileage=$vehicleMileage allCost=${allCost.name}/${allCost.value} allSale=${allSale.name}/${allSale.value} cost=${costList.size} sale=${saleList.size} profitDetails=${profitSetting.profitDetails.size} getcar=${getcarPersonInfo.userId}:${getcarPersonInfo.name} salePerson=${salePersonInfo.userId}:${salePersonInfo.name}"

// Loose-value conversion helpers for the profit details page, plus trace and date helpers for bill details.
private fun isDoneStatus(status: String, isCost: Boolean): Boolean {
    // Matches by substring, so variants that contain the settled word count, while the explicit
    // "not yet settled" forms are excluded. Blank status is not done.
    val text = status.trim()
    if (text.isBlank()) return false
    return if (isCost) {
        (text == "已付清" || text.contains("付清")) && !text.contains("未付清")
    } else {
        (text == "已收清" || text.contains("收清")) && !text.contains("未收清")
    }
}

/**
 * Same trace format as the page info version, built straight from the shared model.
 */
internal fun traceSummary(bill: BillDetail): String {
    return "billId=${bill.billId} car=${tracePreview(bill.carSystem)} img=${if (bill.carImage.first.isNotBlank()) 1 else 0} mileage=${bill.vehicleMileage} allCost=${bill.allCost.name}/${bill.allCost.value} allSale=${bill.allSale.name}/${bill.allSale.value} cost=${bill.costList.size} sale=${bill.saleList.size} profitDetails=${bill.profitSetting.profitDetails.size} getcar=${bill.getcarPersonInfo.userId}:${bill.getcarPersonInfo.name} salePerson=${bill.salePersonInfo.userId}:${bill.salePersonInfo.name}"
}

/**
 * Keeps at most maxLength characters and adds "..." when cut, so an 18-character name logs whole.
 */
private fun tracePreview(value: String, maxLength: Int = 18): String {
    if (value.length <= maxLength) return value
    return value.take(maxLength) + "..."
}

/**
 * Keeps the text before the first space; a value without a space comes back whole, and an empty
 * string stays empty.
 */
internal fun splitDate(value: String): String {
    return value.split(" ").firstOrNull().orEmpty()
}

// The same readers in receiver form, as most of the page calls them.
@JvmName("asMapValueOf") private fun Any?.asMapValue(): Map<String, Any?>? = asMapValue(this)
/**
 * The JvmName on each wrapper is needed because a receiver function and a plain function with one
 * Any? parameter compile to the same JVM signature.
 */
@JvmName("asListValueOf") private fun Any?.asListValue(): List<Any?> = asListValue(this)
@JvmName("asStringOf") private fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
@JvmName("asStringListOf") private fun Any?.asStringList(): List<String> = asStringList(this)
@JvmName("asLongOf") private fun Any?.asLong(defaultValue: Long = 0L): Long = asLong(this, defaultValue)
@JvmName("asIntOf") private fun Any?.asInt(defaultValue: Int = 0): Int = asInt(this, defaultValue)
@JvmName("asDoubleOf") private fun Any?.asDouble(defaultValue: Double = 0.0): Double = asDouble(this, defaultValue)
@JvmName("asBooleanOf") private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = asBoolean(this, defaultValue)

/**
 * Converts maps, JSON objects and brace-wrapped JSON strings to a String-keyed map. Keys are
 * turned into strings, and JSON nulls stay as JSONObject.NULL values.
 */
private fun asMapValue(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        is String -> {
            val raw = value.trim()
            if (raw.startsWith("{") && raw.endsWith("}")) {
                runCatching {
                    // Any parse failure returns null instead of throwing, so a malformed JSON
                    // string reads as no map.
                    JSONObject(raw).keys().asSequence().associateWith { key -> JSONObject(raw).opt(key) }
                }.getOrNull()
            } else {
                null
            }
        }
        else -> null
    }
}

/**
 * Lists are returned as they are; JSON arrays and bracket-wrapped strings are expanded, and
 * anything else, including a malformed array string, gives an empty list.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { value.opt(it) }
        is String -> {
            val raw = value.trim()
            if (raw.startsWith("[") && raw.endsWith("]")) {
                runCatching {
                    val arr = JSONArray(raw)
                    (0 until arr.length()).map { arr.opt(it) }
                }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // JSON null is treated like Kotlin null, so it never shows up as the text "null".
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    // Blank and unreadable entries are dropped, so [" ", "a"] gives ["a"].
    return asListValue(value).mapNotNull { item -> asString(item).takeIf { it.isNotBlank() } }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.replace(",", "").trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // Goes through Long, so a value outside Int range keeps only its low 32 bits.
    return asLong(value, defaultValue.toLong()).toInt()
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.replace(",", "").trim().toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.trim().lowercase() == "true" || value.trim() == "1"
        else -> defaultValue
    }
}

/**
 * Returns null instead of 0 for blank or non-numeric text, so callers can tell "0" apart from
 * unreadable input.
 */
private fun parseStrictNumber(value: String): Double? {
    val text = value.replace(",", "").trim()
    if (text.isBlank()) return null
    return text.toDoubleOrNull()
}
