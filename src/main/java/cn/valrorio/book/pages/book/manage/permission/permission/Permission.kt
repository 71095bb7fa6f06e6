/*
 * Renders a grid of a book's members (columns) against permissions (rows) and lets a book manager
 * change them. PermissionTable owns the shared state (book, bookId, contacts, isLoading,
 * isOperating) and passes it into top-level suspend functions. loadContacts fills contacts from
 * bookService. A toggle runs toggle, then togglePermission, which takes the request path from
 * toggleConfig, posts through httpManager and finally calls updateContact to swap in a changed
 * copy of that one member. The header row and every value row scroll on one shared ScrollState, so
 * a member's cells stay under its name. Nothing can be changed until book has loaded, because
 * canManage reads book.value.bookRole.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.manage.permission.export.ExportPermissionType
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * Routes handed to onNavigate. The export route opens from the nav bar; the role and date-range
 * routes open from the first two rows.
 */
private const val EXPORT_PERMISSION_ROUTE = "pages/book/manage/permission/export/export"
private const val ROLE_ROUTE = "pages/book/manage/contacts/role/role"
private const val DATE_RANGE_ROUTE = "pages/book/manage/contacts/date_range/date_range"
/**
 * Width in dp of the left title column. The header and each row use it, so the 90dp member columns
 * start at the same x.
 */
private const val TITLE_COLUMN_WIDTH = 140

/**
 * Display order of the table. Line rows are section headings (five here) with no key, drawn 30dp
 * high because a row's height is heightValue / 2. ViewBase and ViewScope rows have no key and open
 * other pages. Every Toggle row carries a key, which PermissionValueRow reads with !!.
 */
private val PermissionRows = listOf(
    PermissionRow("成员身份", PermissionRowType.ViewBase),
    PermissionRow("查看账单日期范围", PermissionRowType.ViewScope),
    PermissionRow("车辆账单", PermissionRowType.Line, heightValue = 60),
    PermissionRow("新建车辆", PermissionRowType.Toggle, PermissionKey.CarCreate),
    PermissionRow("修改车辆信息", PermissionRowType.Toggle, PermissionKey.CarModify),
    PermissionRow("修改收车信息", PermissionRowType.Toggle, PermissionKey.GetcarModify),
    PermissionRow("修改收车人/销售人", PermissionRowType.Toggle, PermissionKey.PersonModify),
    PermissionRow("修改车辆状态", PermissionRowType.Toggle, PermissionKey.UptStatus),
    PermissionRow("修改自己车辆的图片", PermissionRowType.Toggle, PermissionKey.ImgOwnerModify),
    PermissionRow("修改所有车辆的图片", PermissionRowType.Toggle, PermissionKey.ImgModify),
    PermissionRow("修改自己车辆的价格", PermissionRowType.Toggle, PermissionKey.PriceOwnerModify),
    PermissionRow("修改所有车辆的价格", PermissionRowType.Toggle, PermissionKey.PriceModify),
    PermissionRow("调整价格", PermissionRowType.Toggle, PermissionKey.AdjustPrice),
    PermissionRow("自己车辆新增成本/收入", PermissionRowType.Toggle, PermissionKey.AddOwnerItem),
    PermissionRow("所有车辆新增成本/收入", PermissionRowType.Toggle, PermissionKey.AddItem),
    PermissionRow("修改自己车辆的成本/收入", PermissionRowType.Toggle, PermissionKey.CarOwnerItemModify),
    PermissionRow("修改所有车辆的成本/收入", PermissionRowType.Toggle, PermissionKey.CarItemModify),
    PermissionRow("删除成本/收入", PermissionRowType.Toggle, PermissionKey.CarItemDel),
    PermissionRow("删除车辆", PermissionRowType.Toggle, PermissionKey.CarDel),
    PermissionRow("查看车辆成本", PermissionRowType.Toggle, PermissionKey.CarAuthority),
    PermissionRow("设置利润", PermissionRowType.Toggle, PermissionKey.CarProfit),
    PermissionRow("设置提醒", PermissionRowType.Toggle, PermissionKey.CarAlarm),
    PermissionRow("同步车辆到店铺", PermissionRowType.Toggle, PermissionKey.SyncShopOwner),
    PermissionRow("管理合同", PermissionRowType.Toggle, PermissionKey.ManageContract),
    PermissionRow("查看未结清款项", PermissionRowType.Toggle, PermissionKey.Uncleared),
    PermissionRow("结账", PermissionRowType.Toggle, PermissionKey.AcctClosed),
    PermissionRow("日常账单", PermissionRowType.Line, heightValue = 60),
    PermissionRow("新建日常账单", PermissionRowType.Toggle, PermissionKey.DailyCreate),
    PermissionRow("查看自己的日常账单", PermissionRowType.Toggle, PermissionKey.DailyOwnerGet),
    PermissionRow("修改自己的日常账单", PermissionRowType.Toggle, PermissionKey.DailyOwnerUpt),
    PermissionRow("修改所有日常账单", PermissionRowType.Toggle, PermissionKey.DailyModify),
    PermissionRow("修改已审批的日常账单", PermissionRowType.Toggle, PermissionKey.DailyModify2),
    PermissionRow("删除日常账单", PermissionRowType.Toggle, PermissionKey.DailyDelete),
    PermissionRow("修改审批", PermissionRowType.Toggle, PermissionKey.UptAppr),
    PermissionRow("考核", PermissionRowType.Line, heightValue = 60),
    PermissionRow("新建考核", PermissionRowType.Toggle, PermissionKey.CreateAssess),
    PermissionRow("查看自己的考核", PermissionRowType.Toggle, PermissionKey.GetOwnerAssess),
    PermissionRow("查看所有考核", PermissionRowType.Toggle, PermissionKey.GetAssess),
    PermissionRow("发送考核", PermissionRowType.Toggle, PermissionKey.SendAssess),
    PermissionRow("账本", PermissionRowType.Line, heightValue = 60),
    PermissionRow("查看统计", PermissionRowType.Toggle, PermissionKey.Statistics),
    PermissionRow("查看账本明细", PermissionRowType.Toggle, PermissionKey.BookDetails),
    PermissionRow("账本公告", PermissionRowType.Toggle, PermissionKey.BookBoard),
    PermissionRow("自定义项目", PermissionRowType.Toggle, PermissionKey.CustomItem),
    PermissionRow("添加成员", PermissionRowType.Toggle, PermissionKey.AddMember),
    PermissionRow("修改成员身份", PermissionRowType.Toggle, PermissionKey.RoleModify),
    PermissionRow("查看人事档案", PermissionRowType.Toggle, PermissionKey.GetDoc),
    PermissionRow("修改人事档案", PermissionRowType.Toggle, PermissionKey.ModifyDoc),
    PermissionRow("发票", PermissionRowType.Line, heightValue = 60),
    PermissionRow("开收购票", PermissionRowType.Toggle, PermissionKey.MakeSg),
    PermissionRow("开销售票", PermissionRowType.Toggle, PermissionKey.MakeXs),
    PermissionRow("开增值税票", PermissionRowType.Toggle, PermissionKey.MakeZzs),
    PermissionRow("开其他票", PermissionRowType.Toggle, PermissionKey.MakeOw),
    PermissionRow("打印发票", PermissionRowType.Toggle, PermissionKey.PrintFp),
    PermissionRow("查看收购票", PermissionRowType.Toggle, PermissionKey.GetSg),
    PermissionRow("查看销售票", PermissionRowType.Toggle, PermissionKey.GetXs),
    PermissionRow("查看增值税票", PermissionRowType.Toggle, PermissionKey.GetZzs),
    PermissionRow("查看其他票", PermissionRowType.Toggle, PermissionKey.GetOw),
    PermissionRow("作废发票", PermissionRowType.Toggle, PermissionKey.CancelFp),
)

/**
 * 账本成员权限: one column per member of the book (params "bookId", else the current book), one row per permission.
 * A manager switches a member's permission on or off, sets the member's role and date range, and renames a member;
 * the export permissions are on their own page. Managers (管理员) have every permission and show "全部".
 */
@Composable
fun BookManagePermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = PermissionTable("账本成员权限", PermissionRows, params, onBack, onNavigate)

/**
 * The members (columns) by permissions (rows) table of this page and of the export permission page, which shows the
 * export rows only and has no way on (no onNavigate).
 */
@Composable
internal fun PermissionTable(
    title: String,
    rows: List<PermissionRow>,
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: ((String, Map<String, Any?>) -> Unit)? = null
) {
    val logger = remember { Logger("BookManagePermissionPage") }
    val scope = rememberCoroutineScope()
    // Filled by loadContacts. canManage reads its bookRole and openContactPage its bookType, so
    // both refuse until it has loaded.
    val book = remember { mutableStateOf<Book?>(null) }
    // Book id the page works on. It stays 0 until loadContacts resolves one, and it is sent with
    // every toggle and navigation.
    val bookId = remember { mutableLongStateOf(0L) }
    val contacts = remember { mutableStateOf<List<BookPermissionContact>>(emptyList()) }
    // Set while loadContacts runs; an unforced load that finds it true returns at once.
    val isLoading = remember { mutableStateOf(false) }
    // True from a toggle's launch until its coroutine completes, so a second tap during a request
    // is dropped without a toast.
    val isOperating = remember { mutableStateOf(false) }
    // One state shared by the header's member row and each PermissionValueRow, so scrolling any of
    // them moves all columns together.
    val columnScroll = rememberScrollState()

    // Keyed on params, so entering the page or receiving new params reloads with force = true,
    // which shows the loading overlay.
    LaunchedEffect(params) { loadContacts(params, book, bookId, contacts, isLoading, logger, force = true) }
    // Keyed on Unit, so the three listeners are registered once and capture the params of the
    // first composition. The handles that EventUtil.on returns go to PermissionDisposable as the
    // effect's dispose result. A role change reloads through loadContacts, and the two init events
    // call contactsInitId and bookContactsInitId with the same state.
    DisposableEffect(Unit) {
        PermissionDisposable(
            EventUtil.on("contact-info.role") { scope.launch { loadContacts(params, book, bookId, contacts, isLoading, logger, force = true) } },
            EventUtil.on("contacts.init") { scope.launch { contactsInitId(params, book, bookId, contacts, isLoading, logger) } },
            EventUtil.on("bcontacts.init") { scope.launch { bookContactsInitId(params, book, bookId, contacts, isLoading, logger) } }
        )
    }

    // True only when the current user's role in this book is 管理员. While book is still null it is
    // false and the fail toast shows.
    fun canManage(): Boolean {
        if (book.value?.bookRole == "管理员") return true
        Uni.showFailToast("仅账本管理员可以设置成员权限")
        return false
    }

    // Switches one member's permission. Rows without a key return silently. isOperating is checked
    // before canManage, so taps during a running request get no toast. Members whose role is 管理员
    // are refused, since they hold every permission.
    fun toggle(contact: BookPermissionContact, row: PermissionRow) {
        val key = row.key ?: return
        if (isOperating.value || !canManage()) return
        if (contact.role == "管理员") {
            Uni.showToast("管理员拥有全部权限")
            return
        }
        // Set before launch and cleared in invokeOnCompletion, which runs whether the coroutine
        // ends normally, throws or is cancelled.
        isOperating.value = true
        scope.launch { togglePermission(contact, key, bookId, contacts, logger) }.invokeOnCompletion { isOperating.value = false }
    }

    // Tapping a member's header renames them. The modal is prefilled with the current nickname and
    // limited to 10 characters, and the trimmed entry goes to updateAlias.
    fun editAlias(contact: BookPermissionContact) {
        if (!canManage()) return
        Uni.showModal(title = "修改备注名", content = contact.nickname, editable = true, placeholderText = "请输入备注名", maxLength = 10) { result ->
            if (!result.confirm) return@showModal
            Uni.showLoading("正在修改...")
            scope.launch { updateAlias(contact, result.content.trim(), bookId, contacts, logger) }
        }
    }

    // Opens the page behind a ViewBase or ViewScope cell. Only a manager may do so, and never for
    // a 管理员 member. On the export page onNavigate is null, so nothing opens.
    fun openContactPage(contact: BookPermissionContact, row: PermissionRow) {
        if (!canManage()) return
        if (contact.role == "管理员") {
            Uni.showToast("不能修改管理员的身份和账单日期范围")
            return
        }
        if (row.type == PermissionRowType.ViewBase) {
            // The role page gets the member's raw map and isOverview, which is true only when
            // bookType is 总览账本.
            onNavigate?.invoke(ROLE_ROUTE, mapOf("info" to contact.toRaw(), "type" to "设置", "isOverview" to (book.value?.bookType == "总览账本")))
        } else {
            // Any other row that reaches here (ViewScope) opens the date-range page, passing
            // bookId and userId along with the raw map.
            onNavigate?.invoke(DATE_RANGE_ROUTE, mapOf("bookId" to bookId.longValue, "userId" to contact.userId, "info" to contact.toRaw(), "type" to "设置"))
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Without onNavigate the right text is empty; onRightClick stays set, but invoking a null
        // onNavigate does nothing.
        NavBar(
            title = title,
            rightText = if (onNavigate == null) "" else "导出权限",
            onBackClick = onBack,
            onRightClick = { onNavigate?.invoke(EXPORT_PERMISSION_ROUTE, mapOf("bookId" to bookId.longValue)) }
        )
        // Header: the fixed title cell, then one column per member, 90dp wide and 70dp high, the
        // same width as the value cells below.
        Row(modifier = Modifier.fillMaxWidth().height(70.dp).background(colorResource(R.color.color_FFFFFF))) {
            PermissionTitleCell("权限 \\ 成员")
            Row(modifier = Modifier.horizontalScroll(columnScroll)) {
                contacts.value.forEach { contact ->
                    Column(
                        modifier = Modifier.width(90.dp).height(70.dp).clickable { editAlias(contact) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(contact.displayName, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(13f).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Shows roleName, or role when roleName is blank.
                        Text(contact.roleName.ifBlank { contact.role }, color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(11f).sp, maxLines = 1)
                    }
                }
            }
        }
        // weight(1f) gives the body the height left under the header. It scrolls vertically on its
        // own state, while the columns scroll on columnScroll.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // Padding placed before background leaves a 0.5dp strip of the parent's F0F0F0 above
            // each row as a divider. Row height is heightValue / 2 dp, so a section row with 60 is
            // 30dp high.
            rows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth().padding(top = 0.5.dp).height((row.heightValue / 2).dp).background(colorResource(if (row.type == PermissionRowType.Line) R.color.color_F0F0F0 else R.color.color_FFFFFF))) {
                    PermissionTitleCell(row.title, row.type == PermissionRowType.Line)
                    // Section rows show only their title; other rows add one cell per member.
                    if (row.type != PermissionRowType.Line) {
                        PermissionValueRow(contacts.value, row, columnScroll, ::toggle, ::openContactPage)
                    }
                }
            }
        }
    }
}

/**
 * Left-hand title cell. section = true draws it in 606060 at size 13 instead of 333333 at 14, both
 * scaled by displayService.getFontSize.
 */
@Composable
private fun PermissionTitleCell(title: String, section: Boolean = false) {
    Box(modifier = Modifier.width(TITLE_COLUMN_WIDTH.dp).fillMaxHeight().padding(horizontal = 15.dp), contentAlignment = Alignment.CenterStart) {
        Text(
            text = title,
            color = colorResource(if (section) R.color.color_606060 else R.color.color_333333),
            fontSize = displayService.getFontSize(if (section) 13f else 14f).sp
        )
    }
}

/**
 * One row of member cells, scrolled by the same ScrollState as the header. The when checks row
 * type before role, so 管理员 columns still show their role and date range (tapping them is refused
 * by openContactPage). Their toggle rows show a no-op "全部". Other members get toggle2 when the
 * permission is on and toggle1 when it is off.
 */
@Composable
private fun PermissionValueRow(
    contacts: List<BookPermissionContact>,
    row: PermissionRow,
    scroll: ScrollState,
    onToggle: (BookPermissionContact, PermissionRow) -> Unit,
    onOpen: (BookPermissionContact, PermissionRow) -> Unit
) {
    Row(modifier = Modifier.horizontalScroll(scroll)) {
        contacts.forEach { contact ->
            Box(modifier = Modifier.width(90.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                when {
                    // Falls back from defaultText to roleName to 员工, each taken only when the one
                    // before it is blank.
                    row.type == PermissionRowType.ViewBase -> PermissionValueText(contact.defaultText().ifBlank { contact.roleName.ifBlank { "员工" } }) { onOpen(contact, row) }
                    // A limited range shows start and end on two lines; otherwise the cell reads
                    // 不限.
                    row.type == PermissionRowType.ViewScope -> PermissionValueText(if (contact.hasLimitedDateRange()) "${contact.startDate}\n${contact.endDate}" else "不限") { onOpen(contact, row) }
                    contact.role == "管理员" -> PermissionValueText("全部") {}
                    else -> Image(
                        painter = painterResource(if (contact.permissionValue(row.key!!)) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = row.title,
                        modifier = Modifier.size(37.5.dp, 22.5.dp).clickable { onToggle(contact, row) }
                    )
                }
            }
        }
    }
}

/**
 * Centered grey text that runs onClick when tapped.
 */
@Composable
private fun PermissionValueText(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(12f).sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Loads the members of the book (params "bookId", else the current book) with their permissions. A load while one
 * runs is skipped unless forced; a forced load shows the loading overlay.
 */
internal suspend fun loadContacts(
    params: Map<String, Any?>,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    contacts: MutableState<List<BookPermissionContact>>,
    isLoading: MutableState<Boolean>,
    logger: Logger,
    force: Boolean
) {
    // Both calls in this file pass force = true, so they load even while another load is running.
    if (isLoading.value && !force) return
    // A bookId param that is not positive falls back to the current book; for example, bookId 0
    // loads the current book.
    val id = params["bookId"].asLong().takeIf { it > 0L } ?: bookService.getCurrentBookId()
    // With no usable id it toasts and returns, leaving all state as it was.
    if (id <= 0L) {
        Uni.showFailToast("页面参数错误")
        return
    }
    // bookId and book are set before the member request, so canManage and the navigations still
    // work if that request fails.
    bookId.longValue = id
    book.value = bookService.getBook(id)
    isLoading.value = true
    if (force) Uni.showLoading("加载中...")
    try {
        // Each field is read under its long key, else its short key (name/na, nickname/nk,
        // phone/ph, portrait/pt, roleName/rN). permissions maps every PermissionKey to the Boolean
        // under its rawName, else under its alias. withDateRange then reads the date range from
        // the same raw map.
        contacts.value = bookService.getBookContacts(id).map { raw ->
            BookPermissionContact(
                userId = raw["userId"].asLong(), name = raw["name"].asString(raw["na"].asString()),
                nickname = raw["nickname"].asString(raw["nk"].asString()), phone = raw["phone"].asString(raw["ph"].asString()),
                portrait = raw["portrait"].asString(raw["pt"].asString()), role = raw["role"].asString(),
                roleId = raw["roleId"].asLong(), roleName = raw["roleName"].asString(raw["rN"].asString()),
                permissions = PermissionKey.entries.associateWith { (raw[it.rawName] ?: raw[it.alias]).asBoolean() }
            ).withDateRange(raw)
        }
    } catch (e: Exception) {
        // On failure contacts keeps the previous list.
        logger.error("[BookManagePermissionPage] contacts error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs in finally, so the flag and overlay are cleared on success, on error and on
        // cancellation.
        isLoading.value = false
        if (force) Uni.hideLoading()
    }
}

/**
 * The request that switches one permission of a member: most keys have their own path, the assess, contract and
 * export keys share one path and name the permission by type.
 */
internal fun toggleConfig(key: PermissionKey): ToggleConfig = when (key) {
    // The assess keys share one path and are told apart by type "1" to "4"; ManageContract uses
    // its own path with type "6".
    PermissionKey.CreateAssess -> ToggleConfig("accountBook/set/assess/permission", "1")
    PermissionKey.GetAssess -> ToggleConfig("accountBook/set/assess/permission", "2")
    PermissionKey.GetOwnerAssess -> ToggleConfig("accountBook/set/assess/permission", "3")
    PermissionKey.SendAssess -> ToggleConfig("accountBook/set/assess/permission", "4")
    PermissionKey.ManageContract -> ToggleConfig("accountBook/set/contract/permission", "6")
    // These three have their own path and no type, so togglePermission sends no type field for
    // them.
    PermissionKey.BookBoard -> ToggleConfig("accountBook/set/board/permission")
    PermissionKey.BookDetails -> ToggleConfig("accountBook/set/detail/permission")
    PermissionKey.CarAlarm -> ToggleConfig("accountBook/set/alarm/permission")
    else -> if (key.name.startsWith("Export")) {
        ToggleConfig("accountBook/set/export/permission", ExportPermissionType.valueOf(key.name.removePrefix("Export")).apiValue)
    } else {
        // The path comes from rawName: a rawName "isAbcDef" gives "abcDef" and the path
        // accountBook/set/abcDef/permission.
        ToggleConfig("accountBook/set/${key.rawName.removePrefix("is").replaceFirstChar { it.lowercase() }}/permission")
    }
}

/**
 * Switches one permission of a member; the server flips it, the page shows the new value once it answers 200.
 */
internal suspend fun togglePermission(
    contact: BookPermissionContact,
    key: PermissionKey,
    bookId: MutableLongState,
    contacts: MutableState<List<BookPermissionContact>>,
    logger: Logger
) {
    // next is computed from the member as passed in, before the request. The request itself
    // carries no value, only userId, bookId and possibly type.
    val config = toggleConfig(key)
    val next = !contact.permissionValue(key)
    Uni.showLoading("正在修改...")
    runCatching {
        val payload = mapOf("userId" to contact.userId, "bookId" to bookId.longValue)
        // type is added to the payload only when the config has a non-blank one.
        httpManager.post<Map<String, Any?>>(config.url, if (config.type.isBlank()) payload else payload + ("type" to config.type))
    }.onSuccess { response ->
        if (response.responseCode() == 200) {
            // Local state changes only on code 200, by replacing this member with a copy that
            // holds next. Any other code shows the server's message, or 修改失败.
            contacts.updateContact(contact.userId) { it.withPermission(key, next) }
            Uni.showSuccessToast(if (next) "已开启权限" else "已关闭权限")
        } else {
            Uni.showFailToast(response.apiMessage("修改失败"))
        }
    }.onFailure { error ->
        logger.error("[BookManagePermissionPage] toggle error", error.message ?: "")
        // An exception thrown by the post lands here, and the list is left as it was.
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Reached after either branch, so the overlay shown above always closes.
    Uni.hideLoading()
}

/**
 * Replaces each contact whose userId matches with update's result and keeps the rest. With no
 * match it still assigns a new, equal list.
 */
internal fun MutableState<List<BookPermissionContact>>.updateContact(
    userId: Long,
    update: (BookPermissionContact) -> BookPermissionContact
) {
    value = value.map { if (it.userId == userId) update(it) else it }
}
