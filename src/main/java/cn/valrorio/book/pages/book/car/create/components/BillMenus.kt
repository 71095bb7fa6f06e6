/*
 * Builds and draws a horizontally scrolling strip of action menus for a car bill. resolveBillMenus
 * picks allowed menu names from the bill, the route parameters and, when one is given, the
 * BillService. It then filters a configured order down to those names and chunks the result into
 * groups of four. BillMenus lays each group out as a row of BillMenuCell entries, taking labels
 * and icons from resolveBillMenuDisplayText and resolveBillMenuIcon. Route values arrive loosely
 * typed, so the asBillMenu* extensions coerce them with defaults, and a passed service's answers
 * take precedence over the local fallbacks.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillAuthority
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService

import kotlinx.coroutines.delay

/**
 * Fallback order used when neither the route nor the service supplies a menu list; it always goes
 * through normalizeLocalBillMenuList before use.
 */
private val pageBillMenuDefaultOrder = listOf(
    "员工权限",
    "改成已售",
    "设置利润",
    "签合同",
    "发送到库存",
    "出入库申请",
    "开发票",
    "历史存根",
    "车辆账单",
    "公共便签",
    "个人便签",
    "临时合车",
    "设置提醒",
    "成员收支",
    "维保记录",
    "出险记录",
    "里程记录",
    "电池报告",
    "计算器",
    "车险计算",
    "车贷计算",
    "发送车辆",
    "删除车辆"
)

/**
 * The name is both the key for label and icon lookups and the value handed to the click callback;
 * data class equality lets an item serve as a remember key.
 */
data class BillMenuItem(
    val itemName: String
)

/**
 * Defaults chain: bill comes from the service, isCreateBill is true when billId is zero or
 * negative, and menusData is resolved from both. A caller that overrides bill therefore changes
 * the other defaults too.
 */
@Composable
fun BillMenus(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    bill: BillDetail = billService.bill,
    isCreateBill: Boolean = bill.billId <= 0L,
    topMenus: Boolean = true,
    menusData: List<List<BillMenuItem>> = resolveBillMenus(bill, isCreateBill, billService),
    scrollState: ScrollState = rememberScrollState(),
    onMenuClick: (String) -> Unit = {}
) {
    // Creating a bill or disabling top menus leaves a zero-height spacer, so the slot stays in the
    // layout with no visible content.
    if (isCreateBill || !topMenus) {
        Spacer(modifier = modifier.fillMaxWidth().height(0.dp))
        return
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .horizontalScroll(scrollState)
            .padding(start = 0.dp, end = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each inner list is a chunk of up to four items, and chunks sit side by side in the
        // scrolling row, so chunking groups cells rather than wrapping them onto new lines.
        menusData.forEach { rows ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                rows.forEach { item ->
                    val displayText = resolveBillMenuDisplayText(item.itemName, bill)
                    val iconRes = resolveBillMenuIcon(item.itemName, bill)
                    // Keyed on the callback and the item, so the lambda is reused across
                    // recompositions unless either changes.
                    val onClick = remember(onMenuClick, item) {
                        { onMenuClick(item.itemName) }
                    }
                    BillMenuCell(
                        displayText = displayText,
                        iconRes = iconRes,
                        onClick = onClick
                    )
                }
            }
        }
    }
}

/**
 * Candidates decide which menus are allowed, while resolveBillMenuOrder decides their sequence. A
 * candidate missing from that order is dropped. Example: a staff user on a non-assess bill with
 * exitStatus 0 gets "改成已售" and "发送车辆" but never "员工权限" or "设置利润".
 */
fun resolveBillMenus(
    bill: BillDetail,
    isCreateBill: Boolean,
    billService: BillService? = null
): List<List<BillMenuItem>> {
    val routeParams = billService?.routeParamsWithTarget() ?: emptyMap<String, Any?>()
    // A missing or unparsable bookId falls back to the book service's current bookId.
    val bookId = routeParams["bookId"].asBillMenuLong(getBookService().bookId)
    val book = getBookService().getBook(bookId)
    // Without a service, the role comes from route params and the book. isStaff then treats any
    // role other than "管理员" or "合伙人" as staff, including a blank one.
    val bookRole = billService?.currentBookRole() ?: resolveBillMenuBookRole(book, routeParams)
    val isStaff = billService?.isStaff() ?: (bookRole != "管理员" && bookRole != "合伙人")
    // Either the bill flag or the route flag makes this true, and route values such as "1", "yes"
    // or 1 count.
    val isAssess = bill.isAssess || routeParams["isAssess"].asBillMenuBoolean(false)
    val showMaintenance = billService?.canViewMaintenance()
        ?: resolveBillMenuShowMaintenance(bill, book, routeParams, isCreateBill, isStaff, bookRole)
    val configContext = routeParams["configContext"].asBillMenuMap()
    // Both switches default to true, so a missing configContext or key leaves these menus enabled.
    val showBreakRules = configContext?.get("breakrules").asBillMenuBoolean(true)
    val showBatteryReport = configContext?.get("batteryReport").asBillMenuBoolean(true)
    // The linked set drops duplicates; only membership is used later, because the sequence comes
    // from the configured order.
    val candidates = linkedSetOf<String>()

    if (!isStaff) {
        candidates.add("员工权限")
        if (!isAssess && bill.exitStatus != 1) {
            candidates.add("改成已售")
        }
        candidates.add("设置利润")
        candidates.add("车辆账单")
        candidates.add("成员收支")
        candidates.add("历史存根")
        if (!isAssess) {
            candidates.add("发送车辆")
        }
    } else {
        if (!isAssess && bill.exitStatus != 1) {
            candidates.add("改成已售")
        }
        if (!isAssess) {
            candidates.add("发送车辆")
        }
    }

    candidates.add("设置提醒")
    if (isAssess) {
        candidates.add("发送到库存")
    }
    candidates.add("删除车辆")
    candidates.add("签合同")
    candidates.add("出入库申请")
    candidates.add("开发票")
    // "公共便签" is offered to non-staff, or to anyone while the bill is being created.
    if (isCreateBill || !isStaff) {
        candidates.add("公共便签")
    }
    if (!isAssess) {
        candidates.add("临时合车")
    }
    candidates.add("个人便签")
    if (showMaintenance && !isAssess) {
        candidates.add("维保记录")
        candidates.add("出险记录")
        // The battery report also needs the bill judged by resolveBillMenuIsXny and the config
        // switch not turned off.
        if (resolveBillMenuIsXny(bill, isCreateBill) && showBatteryReport) {
            candidates.add("电池报告")
        }
        candidates.add("里程记录")
    }
    if (showBreakRules) {
        candidates.add("违章查询")
    }
    candidates.add("车险计算")
    candidates.add("车贷计算")
    candidates.add("计算器")

    // The configured order decides both which candidates appear and in what sequence.
    val ordered = resolveBillMenuOrder(routeParams, billService).filter { it in candidates }
    val final = ordered.toMutableList()
    // "功能排序" is appended after filtering, so it always comes last for non-staff and never appears
    // for staff.
    if (!isStaff) {
        final.add("功能排序")
    }
    // Example: ten ordered names become chunks of 4, 4 and 2.
    return final.map { BillMenuItem(it) }.chunked(4)
}

/**
 * An empty saleStatus counts as "库存", so the toggle reads "改成已售" for stock and "改成库存" for any
 * other status. Names without a case are shown unchanged.
 */
fun resolveBillMenuDisplayText(itemName: String, bill: BillDetail): String {
    return when (itemName) {
        "改成已售" -> {
            val status = bill.saleStatus.ifEmpty { "库存" }
            if (status == "库存") "改成已售" else "改成库存"
        }

        "成员收支" -> "成员收付款"
        "退库" -> if (bill.exitStatus == 0) "退库" else "还原"
        else -> itemName
    }
}

/**
 * Unknown names fall back to menu_send, so a menu without a case still renders. "临时合车" switches
 * icon once the bill's hecheList has entries.
 */
fun resolveBillMenuIcon(itemName: String, bill: BillDetail): Int {
    return when (itemName) {
        "员工权限" -> R.drawable.menu_authority
        "改成已售" -> R.drawable.menu_switch
        "设置利润" -> R.drawable.menu_profit
        "签合同" -> R.drawable.menu_contract
        "发送到库存" -> R.drawable.menu_send
        "出入库申请" -> R.drawable.churu_icon
        "开发票" -> R.drawable.fp_icon
        "历史存根" -> R.drawable.menu_record
        "车辆账单" -> R.drawable.car_bill
        "公共便签" -> R.drawable.menu_notepad
        "个人便签" -> R.drawable.menu_notepad2
        "临时合车" -> if (bill.hecheList.isNotEmpty()) R.drawable.menu_heche2 else R.drawable.menu_heche
        "设置提醒" -> R.drawable.menu_alarm
        "成员收支" -> R.drawable.menu_profit_details
        "维保记录" -> R.drawable.maintenance_icon
        "出险记录" -> R.drawable.maintain_icon
        "电池报告" -> R.drawable.battery
        "违章查询" -> R.drawable.break_rules_icon
        "车险计算" -> R.drawable.car_insurance
        "车贷计算" -> R.drawable.loan_calc
        "计算器" -> R.drawable.calculator
        "发送车辆" -> R.drawable.menu_send
        "删除车辆" -> R.drawable.menu_delete
        "退库" -> R.drawable.exit_icon
        "功能排序" -> R.drawable.menu_sort
        "里程记录" -> R.drawable.mileagerecord
        else -> R.drawable.menu_send
    }
}

/**
 * A fixed 64 by 54 dp cell shows an icon above a single-line, ellipsized label. The highlight
 * shows while a touch is held, and pressFeedback keeps it for about 100 ms after a click, so quick
 * taps still flash.
 */
@Composable
private fun BillMenuCell(
    displayText: String,
    iconRes: Int,
    onClick: () -> Unit
) {
    // The size comes from the display service with 12 as the base, and the line height is set 2
    // above it.
    val fontSize = getDisplayService().getFontSize(12f)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var pressFeedback by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(3.dp)

    // Setting pressFeedback to true starts this effect, which waits 100 ms and clears the flag.
    // Clearing it restarts the effect, which then does nothing.
    LaunchedEffect(pressFeedback) {
        if (pressFeedback) {
            delay(100)
            pressFeedback = false
        }
    }

    // Feedback is set before the callback runs, so the highlight is requested even if the callback
    // navigates away.
    val clickAction = remember(onClick) {
        {
            pressFeedback = true
            onClick()
        }
    }

    // With indication null, the only press visual is the custom background, which clip keeps
    // inside the rounded corners.
    Column(
        modifier = Modifier
            .width(64.dp)
            .height(54.dp)
            .clip(shape)
            .background(
                color = if (pressed || pressFeedback) colorResource(R.color.color_pressed) else Color.Transparent,
                shape = shape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = clickAction
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = displayText,
            modifier = Modifier.size(20.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = displayText,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(R.color.color_333333),
            fontSize = fontSize.sp,
            lineHeight = (fontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * A non-empty route menuList wins, then the service's saved list, then the default order. Route
 * entries may be BillMenuItem values, strings, or maps carrying itemName or name. Blank or
 * unreadable entries are dropped.
 */
private fun resolveBillMenuOrder(routeParams: Map<String, Any?>, billService: BillService?): List<String> {
    val bgMenuList = buildList {
        for (item in routeParams["menuList"].asBillMenuList()) {
            val value = when (item) {
                is BillMenuItem -> item.itemName
                is String -> item
                is Map<*, *> -> (item as Map<String, Any?>)["itemName"]?.toString() ?: item["name"]?.toString()
                else -> (item.asBillMenuMap())?.get("itemName")?.toString()
            }
            if (value != null) add(value)
        }
    }.filter { it.isNotBlank() }

    if (bgMenuList.isNotEmpty()) {
        // Route lists are normalized by the service when one is present, otherwise locally.
        return billService?.normalizeBillMenuList(bgMenuList) ?: normalizeLocalBillMenuList(bgMenuList)
    }

    // A saved service list is returned as it is, without local normalization.
    val localOrder = billService?.getBillMenuList().orEmpty()
    if (localOrder.isNotEmpty()) return localOrder
    return normalizeLocalBillMenuList(pageBillMenuDefaultOrder)
}

/**
 * Maps legacy names, then removes blanks, "违章查询" and duplicates, keeping the first occurrence. It
 * then inserts required menus after their anchors. The inserts run in sequence, so later ones can
 * anchor on names added earlier: "出险记录" lands after "删除车辆", then "里程记录" after it.
 */
private fun normalizeLocalBillMenuList(source: List<String>): List<String> {
    val normalized = source
        .map { normalizeLocalBillMenuName(it) }
        .filter { it.isNotBlank() && it != "违章查询" }
        .distinct()
        .toMutableList()

    ensureLocalBillMenuAfter(normalized, "签合同", "设置利润")
    ensureLocalBillMenuAfter(normalized, "出入库申请", "签合同")
    ensureLocalBillMenuAfter(normalized, "开发票", "出入库申请")
    ensureLocalBillMenuAfter(normalized, "个人便签", "公共便签")
    ensureLocalBillMenuAfter(normalized, "车辆账单", "设置利润")
    ensureLocalBillMenuAfter(normalized, "出险记录", "删除车辆")
    ensureLocalBillMenuAfter(normalized, "里程记录", "出险记录")
    ensureLocalBillMenuAfter(normalized, "电池报告", "里程记录")
    ensureLocalBillMenuAfter(normalized, "车险计算", "电池报告")
    ensureLocalBillMenuAfter(normalized, "车贷计算", "车险计算")
    ensureLocalBillMenuAfter(normalized, "计算器", "车贷计算")
    return normalized
}

private fun normalizeLocalBillMenuName(itemName: String): String {
    // Matching happens after trimming, so " 备忘录 " also maps to "公共便签".
    return when (itemName.trim()) {
        "备忘录" -> "公共便签"
        "车辆提醒" -> "设置提醒"
        "违章记录" -> "违章查询"
        else -> itemName.trim()
    }
}

/**
 * An existing target stays where it is. Otherwise the target goes right after the anchor, or at
 * the end if the anchor is absent. Example: ["设置利润","开发票"] with target "签合同" becomes
 * ["设置利润","签合同","开发票"].
 */
private fun ensureLocalBillMenuAfter(source: MutableList<String>, target: String, anchor: String) {
    if (source.contains(target)) return
    val index = source.indexOf(anchor)
    if (index == -1) {
        source.add(target)
    } else {
        source.add(index + 1, target)
    }
}

/**
 * Any of the three sell-car flags forces "管理员". Otherwise a non-blank bookRole in the route target
 * wins, then the book's role, then an empty string.
 */
private fun resolveBillMenuBookRole(book: Book?, routeParams: Map<String, Any?>): String {
    if (routeParams["isSellCar"].asBillMenuBoolean(false) ||
        routeParams["sellCar"].asBillMenuBoolean(false) ||
        routeParams["fromSellCar"].asBillMenuBoolean(false)
    ) {
        return "管理员"
    }
    val target = routeParams["target"].asBillMenuMap()
    val targetRole = target?.get("bookRole").asBillMenuString()
    return targetRole.ifBlank { book?.bookRole.orEmpty() }
}

private fun resolveBillMenuShowMaintenance(
    bill: BillDetail,
    book: Book?,
    routeParams: Map<String, Any?>,
    isCreateBill: Boolean,
    isStaff: Boolean,
    bookRole: String
): Boolean {
    // Non-staff users, and any bill being created, always get maintenance menus.
    if (!isStaff || isCreateBill) return true
    val authority = bill.billAuthority
    val target = routeParams["target"].asBillMenuMap()
    // The bill's getcar and sale person ids are compared with the route target's userId, which
    // defaults to the current runtime user.
    val targetUserId = target?.get("userId").asBillMenuLong(getUserService().runtimeUserId)
    val role = resolveBillMenuRoleAuth(authority, book)
    val selfStaff = bookRole == "员工"
    val coreStaff = bookRole == "核心员工"
    val getcar = billMenuUserIdMatches(bill.getcarPersonId, targetUserId) && authority.getcarPersonGetMaintenance
    val salecar = billMenuUserIdMatches(bill.salePersonId, targetUserId) && authority.salePersonGetMaintenance
    // A matched role takes over: its getMaintenance flag or a getcar/salecar match grants access,
    // and the "员工"/"核心员工" flags are not consulted. Without a role, those flags are checked first,
    // then the person matches.
    return when {
        role != null -> role["getMaintenance"].asBillMenuBoolean(false) || getcar || salecar
        (selfStaff && authority.getMaintenance) || (coreStaff && authority.coreStaffGetMaintenance) -> true
        getcar || salecar -> true
        else -> false
    }
}

/**
 * Returns the auth map of the role whose id matches the book's roleId. It returns null for a
 * missing book, a roleId of 0, no match, or no map under "auth". Ids are compared as trimmed
 * strings, so a numeric 12 matches "12".
 */
private fun resolveBillMenuRoleAuth(authority: BillAuthority, book: Book?): Map<String, Any?>? {
    val roleId = (book?.roleId ?: 0L).toString().trim()
    if (roleId.isBlank() || roleId == "0") return null
    return authority.roles
        .mapNotNull { it.asBillMenuMap() }
        .firstOrNull { it["id"].asBillMenuString().trim() == roleId }
        ?.get("auth")
        .asBillMenuMap()
}

private fun resolveBillMenuIsXny(bill: BillDetail, isCreateBill: Boolean): Boolean {
    // A blank carSystem during creation counts as matching. Otherwise the four fields are joined
    // and searched, and the single-character checks "混" and "电" match any field containing them.
    if (isCreateBill && bill.carSystem.isBlank()) return true
    val value = bill.energyType + bill.carMotor + bill.carSystem + bill.huandian
    return value.contains("新能源") || value.contains("纯电动") || value.contains("增程") ||
        value.contains("氢燃料") || value.contains("混") || value.contains("电")
}

/**
 * A non-positive user id never matches. The stored value is trimmed and parsed as a Long, so "42 "
 * and 42 both match 42.
 */
private fun billMenuUserIdMatches(value: Any?, userId: Long): Boolean {
    if (userId <= 0L) return false
    return value?.toString()?.trim()?.toLongOrNull() == userId
}

/**
 * Numbers go through toInt and are true when nonzero, so 0.5 is false. Strings are trimmed and
 * matched case-insensitively against the listed words. Anything else, including null, gives the
 * default.
 */
private fun Any?.asBillMenuBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "yes", "y", "on", "是", "open" -> true
            "0", "false", "no", "n", "off", "否", "close" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3, and booleans become 1 or 0. Unparsable strings and
 * other types give the default.
 */
private fun Any?.asBillMenuLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Only strings, numbers and booleans convert; maps, lists and null give the default, which is
 * empty unless one is passed.
 */
private fun Any?.asBillMenuString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Builds a new map with keys converted by toString, so a null key becomes "null", and a later key
 * with the same string form overwrites an earlier one.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asBillMenuMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        else -> null
    }
}

/**
 * Arrays are wrapped as lists; anything else, including null, gives an empty list.
 */
private fun Any?.asBillMenuList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is Array<*> -> this.asList()
        else -> emptyList()
    }
}
