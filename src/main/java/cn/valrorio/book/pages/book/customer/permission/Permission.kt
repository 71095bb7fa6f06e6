/*
 * Shows and edits the customer permissions of each member of the current account book. A
 * LaunchedEffect runs loadData once, which fetches two book-wide flags and the member list, sorts
 * members by role, fills in approver names and appends placeholder columns. The results live in
 * remembered Compose states owned by CashbookCustomerPermissionPermissionPage. Every write request
 * first checks the shared isOperating flag and patches local state only after a 200 response code.
 * Choosing an approver is a round trip: the target member id is saved, the selector route opens,
 * and the chosen member returns as a "customer-approver" event handled by approverEffect.
 */
package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.ImageThumb
import org.json.JSONArray
import org.json.JSONObject

private const val SELECTOR_ROUTE = "pages/book/common/selector/selector"

private const val API_SAME_PHONE_GET = "accountBook/get/customer/samephone/status"
private const val API_SAME_PHONE_SET = "accountBook/set/customer/samephone/status"
private const val API_AUTO_BACK_GET = "accountBook/get/customer/autoBackToCom/status"
private const val API_AUTO_BACK_SET = "accountBook/set/customer/autoBackToCom/status"
private const val API_SET_APPROVER = "accountBook/set/customer/approver"

private const val STORAGE_APPROVER_TARGET_ID = "customer_permission_approver_target_id"

/**
 * Width of the fixed title column. MemberTitleHeader, PermissionTitleColumn and IndexedTitleCell
 * all use it, so the header corner and the title cells line up.
 */
private val LeftColumnWidth = 90.dp
/**
 * Width of every member column. MemberHeaderCell and PermissionValueCell both use it, so header
 * cells stay above their body columns while both scroll together.
 */
private val MemberColumnWidth = 72.5.dp
private val HeaderHeight = 70.dp
/**
 * Row heights reach the layout through CustomerPermissionRow.height. Both IndexedTitleCell and
 * PermissionValueCell read that same value, which keeps each title aligned with the values beside
 * it.
 */
private val NormalRowHeight = 55.dp
private val LargeRowHeight = 70.dp
private val ExtraLargeRowHeight = 90.dp

// Rows of the permission table, top to bottom.
private val CustomerPermissionRows = listOf(
    CustomerPermissionRow("1", "成员身份", NormalRowHeight, CustomerPermissionRowType.Role),
    CustomerPermissionRow("2", "成员的主管", LargeRowHeight, CustomerPermissionRowType.Approver),
    CustomerPermissionRow("3", "管理自己团\n队成员跟进\n的客户", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.MyCustomer),
    CustomerPermissionRow("4", "管理账本内\n所有客户", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Customer),
    CustomerPermissionRow("5", "允许搜索到\n其他成员跟\n进的客户", ExtraLargeRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Search, "(无法点进客\n户里查看客户\n详情)"),
    CustomerPermissionRow("6", "删除客户时\n需要通过主\n管审批", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Delete),
    CustomerPermissionRow("7", "改成战败流\n失客户时需\n要填写流失\n原因并且需\n要通过主管\n审批", ExtraLargeRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Fail)
)

private const val ROLE_ADMIN = "管理员"

/**
 * Entry point that only forwards to CashbookCustomerPermissionPermissionPage. No modifier is
 * passed, so the page gets the default Modifier.
 */
@Composable
fun Permission(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerPermissionPermissionPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Second entry point, with the same forwarding as Permission.
 */
@Composable
fun CustomerPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerPermissionPermissionPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Owns all page state. It wires the loading effect, the approver event effect and four click
 * handlers to the stateless CustomerPermissionContent.
 */
@Composable
fun CashbookCustomerPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomerPermissionPage") }
    val scope = rememberCoroutineScope()
    // The StorageUtil instance handed to the approver round trip, which saves and reads the id of
    // the member whose approver is being changed.
    val util = remember { StorageUtil.getInstance() }
    // onSelectApprover is remembered only once per key set. Reading navigation through this State
    // lets it call the newest onNavigate passed by the caller.
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    val isAutoBack = remember { mutableStateOf(false) }
    val isAddSamePhone = remember { mutableStateOf(false) }
    val contactList = remember { mutableStateOf(emptyList<CustomerPermissionContact>()) }
    // Starts at 0 and is written by loadData. toggleGlobalStatus refuses to run while it is 0 or
    // less, and setApprover falls back to bookService.bookId in that case.
    val bookId = remember { mutableLongStateOf(0L) }
    // The single in-flight guard shared by toggleGlobalStatus, togglePermission and setApprover.
    // Each of them returns early while it is true, and the UI is disabled through canSubmit.
    val isOperating = remember { mutableStateOf(false) }
    // Holds the userId of the member whose approver is being chosen, from the moment the selector
    // opens until setApprover succeeds.
    val selectedApproverTargetId = remember { mutableLongStateOf(0L) }

    // Load permission settings and contacts
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) is not restarted by recomposition, so the data loads once per entry
        // of the page into composition.
        loadData(logger, bookId, isAutoBack, isAddSamePhone, contactList)
    }

    // Observe approver selection result
    approverEffect(scope, util, selectedApproverTargetId, bookId, isOperating, logger, contactList)

    val currentIsAutoBack by isAutoBack
    val currentIsAddSamePhone by isAddSamePhone
    val currentContactList by contactList
    val contacts = currentContactList
    // Every clickable element below gets this as enabled, so a second click cannot start a
    // parallel request while one is running.
    val canSubmit = !isOperating.value

    // The lambdas capture the state holders rather than their values. Keying remember only on
    // scope and logger therefore still reads current values at click time.
    val onAutoBackToggle = remember(scope, logger) {
        { autoBackToComSwitch(isAutoBack, scope, isOperating, bookId, logger) }
    }

    val onAddSamePhoneToggle = remember(scope, logger) {
        { samePhoneSwitch(isAddSamePhone, scope, isOperating, bookId, logger) }
    }

    // Only util, latestOnNavigate and scope are keys. contactList, bookId and
    // selectedApproverTargetId are remembered holders, so the lambda sees their current contents
    // when clicked.
    val onSelectApprover = remember(util, latestOnNavigate, scope) {
        { contact: CustomerPermissionContact ->
            selectApprover(scope, util, selectedApproverTargetId, contactList, latestOnNavigate, bookId, contact)
        }
    }

    val onTogglePermission = remember(scope, logger) {
        { contact: CustomerPermissionContact, key: CustomerPermissionKey ->
            togglePermission(scope, isOperating, logger, bookId, contactList, contact, key)
        }
    }

    CustomerPermissionContent(
        modifier = modifier,
        isAutoBack = currentIsAutoBack,
        isAddSamePhone = currentIsAddSamePhone,
        contacts = contacts,
        enabled = canSubmit,
        onBack = onBack,
        onAutoBackClick = onAutoBackToggle,
        onSamePhoneClick = onAddSamePhoneToggle,
        onApproverClick = onSelectApprover,
        onToggleClick = onTogglePermission
    )
}

/**
 * Read endpoint used by loadData. The matching write endpoint passed to toggleGlobalStatus is
 * KEY_SET_CUSTOMER_AUTO_BACK_TO_COM.
 */
private const val AutoBackUrl = "accountBook/get/customer/autoBackToCom/status"

/**
 * Read endpoint used by loadData. The matching write endpoint is KEY_SET_CUSTOMER_SAME_PHONE.
 */
private const val SamePhoneStatusUrl = "accountBook/get/customer/samephone/status"

// Loads the auto-back and same-phone flags and the sorted member list of the current book into the given states.
private suspend fun loadData(
    logger: Logger,
    bookIdState: MutableLongState,
    autoBackCustomerState: MutableState<Boolean>,
    samePhoneApproveState: MutableState<Boolean>,
    contactsState: MutableState<List<CustomerPermissionContact>>,
) {
    val bookId = bookService.getBookId()
    val userId = userService.getUser().userId
    // Stored before the check below, so an invalid id still reaches the state, and
    // toggleGlobalStatus later sees it and refuses to run.
    bookIdState.longValue = bookId
    // Both ids must be positive. This return comes before showLoading, so no hideLoading is needed
    // on this path.
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("账本参数异常")
        return
    }
    Uni.showLoading("加载中...")
    try {
        val params = mapOf(
            "userId" to userId,
            "bookId" to bookId,
        )
        // The three requests run one after another on the IO dispatcher. An exception in any of
        // them skips the remaining ones and lands in catch; for example, a failed flag request
        // leaves the member list empty.
        val autoBackResp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(AutoBackUrl, params)
        }
        // Any code other than 200 keeps the flag at its current value, which is false on first
        // load. responseCode reads "code" first and then "status".
        if (autoBackResp.responseCode() == 200) {
            // asBoolean accepts true, a non-zero number, or strings such as "1" or "yes". Anything
            // else gives false.
            autoBackCustomerState.value = autoBackResp["data"].asBoolean()
        }
        val samePhoneResp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(SamePhoneStatusUrl, params)
        }
        if (samePhoneResp.responseCode() == 200) {
            samePhoneApproveState.value = samePhoneResp["data"].asBoolean()
        }
        // Members are converted and then ranked by hmMemberOrderPriority. sortedBy is stable, so
        // members of equal rank keep the order returned by getContactsV2.
        val members = withContext(Dispatchers.IO) {
            bookContactService.getContactsV2(bookId)
        }
            .map { it.toCustomerPermissionContact() }
            .sortedBy { it.hmMemberOrderPriority() }
        // Approver names are filled in before placeholders are appended, so a placeholder is never
        // matched as an approver.
        contactsState.value = withCustomerPermissionPlaceholders(members.withApproverNames())
    } catch (e: Throwable) {
        logger.error("[CustomerPermission] loadData error", e.message.orEmpty())
        Uni.showFailToast("加载失败")
    } finally {
        // Runs on success, on failure and on cancellation, so the loading overlay never stays up
        // once the request has started.
        Uni.hideLoading()
    }
}

/**
 * Shared body of both book-wide switches. currentValue is the switch value at click time, and
 * after a 200 response the new value is simply its negation. For example, with the switch on
 * (true), a success writes false and shows the "已关闭" toast. requestGlobalStatus builds the request
 * from api and the book id state.
 */
private fun toggleGlobalStatus(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
    api: String,
    currentValue: Boolean,
    onLocalUpdate: (Boolean) -> Unit,
) {
    // Ignores the click while another request runs, or before a positive book id has been loaded.
    if (isOperating.value || bookId.longValue <= 0) return
    // Set before launching, so a second click arriving before the coroutine starts is already
    // rejected.
    isOperating.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val response = withContext(Dispatchers.IO) { requestGlobalStatus(api, bookId) }
            val code = response.responseCode()
            if (code == 200) {
                onLocalUpdate(!currentValue)
                Uni.showSuccessToast(if (!currentValue) "已开启" else "已关闭")
            } else {
                // responseMsg prefers "msg", then "message", and falls back to the given text when
                // both are missing or blank.
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (throwable: Throwable) {
            logger.error("[CustomerPermission] toggleGlobalStatus error", throwable.message.orEmpty())
            Uni.showFailToast("网络异常")
        } finally {
            Uni.hideLoading()
            // Reset in finally, so a thrown request error does not leave every control disabled.
            isOperating.value = false
        }
    }
}

/**
 * Flips one permission flag of one member. Nothing happens unless checkRole accepts the contact
 * and no request is running. The new value comes from the stored flag via permissionValue, not
 * from toggleViewValue. After a 200 response, updateContact replaces the member with this userId,
 * setting the flag and adjusting the linked flag.
 */
private fun togglePermission(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    logger: Logger,
    bookId: MutableLongState,
    contactList: MutableState<List<CustomerPermissionContact>>,
    contact: CustomerPermissionContact,
    key: CustomerPermissionKey,
) {
    if (isOperating.value || !checkRole(contact)) return
    // Both values are captured before launch, so the request and the local patch use what was seen
    // at click time even if the list changes meanwhile.
    val next = !contact.permissionValue(key)
    val targetId = contact.userId
    isOperating.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val response = withContext(Dispatchers.IO) {
                requestPermission(key, targetId, bookId)
            }
            val code = response.responseCode()
            if (code == 200) {
                // Only the local list is adjusted here. Example: turning MyCustomer off for a
                // member whose isCustomer is true leaves both false, and turning Customer on also
                // sets isMyCustomer to true.
                updateContact(contactList, targetId) { current ->
                    current.withPermission(key, next)
                        .applyLinkedPermission(key, next)
                }
                Uni.showSuccessToast(if (next) "已开启" else "已关闭")
            } else {
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (throwable: Throwable) {
            logger.error("[CustomerPermission] togglePermission error", throwable.message.orEmpty())
            Uni.showFailToast("网络异常")
        } finally {
            Uni.hideLoading()
            isOperating.value = false
        }
    }
}

// Uses the contact's own approver if present, otherwise falls back to the first administrator.
private fun List<CustomerPermissionContact>.selectedApprover(contact: CustomerPermissionContact): ApproverSelectionResult {
    // Placeholders are skipped in both lookups. With no match and no admin, the result is userId 0
    // and an empty name, and that pair is what the selector receives as item.
    val manager = find { it.role == "管理员" && it.isPlaceholder().not() }
    val target = find { it.userId == contact.customerApprover && it.isPlaceholder().not() } ?: manager
    return ApproverSelectionResult(
        userId = target?.userId ?: 0L,
        name = target?.name.orEmpty(),
    )
}

/**
 * Starts the approver round trip. The selection event only carries the chosen approver's id and
 * name, so the member being edited is saved through saveApproverTargetId before navigating.
 * handleApproverPayload later reads it back. The "event" parameter must equal
 * SELECT_APPROVER_EVENT_KEY for approverEffect to receive the answer.
 */
private fun selectApprover(
    scope: CoroutineScope,
    util: StorageUtil,
    approverTargetId: MutableLongState,
    contactList: MutableState<List<CustomerPermissionContact>>,
    openSelector: State<(String, Map<String, Any?>) -> Unit>,
    bookIdState: MutableLongState,
    contact: CustomerPermissionContact,
) {
    if (!checkRole(contact)) return
    saveApproverTargetId(util, approverTargetId, contact.userId)
    val selected = contactList.value.selectedApprover(contact)
    openSelector.value(
        "pages/book/common/selector/selector",
        mapOf(
            "title" to "选择成员主管",
            "event" to "customer-approver",
            "item" to mapOf("userId" to selected.userId, "name" to selected.name),
            "isCustom" to false,
            "bookId" to bookIdState.longValue,
        ),
    )
    // The behavior log runs on its own. runCatching swallows any failure, so logging never affects
    // the selection.
    scope.launch {
        runCatching { getSystemService().reportBehaviorLog("设置", "管理客户权限-选择对应成员的销售主管或审批人") }
    }
}

/**
 * Must equal the "event" value sent to the selector in selectApprover, because approverEffect
 * listens on this key.
 */
private const val SELECT_APPROVER_EVENT_KEY = "customer-approver"
/**
 * Write endpoints passed as api to toggleGlobalStatus by the two switch functions below.
 */
private const val KEY_SET_CUSTOMER_AUTO_BACK_TO_COM = "accountBook/set/customer/autoBackToCom/status"
private const val KEY_SET_CUSTOMER_SAME_PHONE = "accountBook/set/customer/samephone/status"

/**
 * Saves the chosen approver for the member targetId.
 */
private fun setApprover(
    scope: CoroutineScope,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    targetId: Long,
    result: ApproverSelectionResult,
) {
    // Falls back to bookService.bookId when the state is still 0 or negative. The fallback is
    // written back to the state below, so later toggles can use it too.
    val effectiveBookId = bookId.longValue.takeIf { it > 0L } ?: bookService.bookId
    // All three ids must be positive and no request may be running. A call rejected here leaves
    // the stored target id in place.
    if (targetId <= 0L || result.userId <= 0L || effectiveBookId <= 0L || isOperatingState.value) return
    bookId.longValue = effectiveBookId
    isOperatingState.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val response = withContext(Dispatchers.IO) {
                requestApprover(targetId, effectiveBookId, result)
            }
            // On success the member's customerApprover and approverName are patched locally and
            // the stored target is cleared through clearApproverTargetId. On failure the target is
            // kept.
            if (response.responseCode() == 200) {
                updateContact(contacts, targetId) { item -> item.copy(customerApprover = result.userId, approverName = result.name) }
                clearApproverTargetId(storage, targetIdState)
                Uni.showSuccessToast("已修改")
            } else {
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (error: Throwable) {
            logger.error("[CustomerPermission] setApprover error", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isOperatingState.value = false
        }
    }
}

private fun handleApproverPayload(
    scope: CoroutineScope,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
    payload: Any?,
) {
    // Accepts a map, a JSONObject or a JSON string (see toApproverSelectionResult). A payload
    // without a positive userId or id is dropped.
    val result = payload.toApproverSelectionResult()
    if (result.userId <= 0L) return
    scope.launch {
        // Waits 100 ms before reading the target member id. The whole step runs inside scope, so
        // leaving the page cancels it.
        delay(100L)
        val targetId = readApproverTargetId(targetIdState, storage)
        // Without a positive target id the selection is ignored. setApprover then starts its own
        // coroutine for the request.
        if (targetId > 0L) setApprover(scope, bookId, isOperatingState, logger, contacts, storage, targetIdState, targetId, result)
    }
}

@Composable
internal fun approverEffect(
    scope: CoroutineScope,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
) {
    DisposableEffect(Unit) {
        // The lambda captures the arguments of the first composition. All of them are remembered
        // holders or a remembered scope, so later reads still see current values.
        val listenerId = EventUtil.on(SELECT_APPROVER_EVENT_KEY) { payload ->
            handleApproverPayload(scope, storage, targetIdState, bookId, isOperatingState, logger, contacts, payload)
        }
        // A selection posted before the listener was registered is kept as a sticky event
        EventUtil.consumeSticky(SELECT_APPROVER_EVENT_KEY)?.let { payload ->
            handleApproverPayload(scope, storage, targetIdState, bookId, isOperatingState, logger, contacts, payload)
        }
        // Unregisters by the id returned from EventUtil.on, so only this page's listener is
        // removed.
        onDispose { EventUtil.off(SELECT_APPROVER_EVENT_KEY, listenerId) }
    }
}

private fun autoBackToComSwitch(
    autoBackEnabledState: MutableState<Boolean>,
    scope: CoroutineScope,
    isOperatingState: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
) {
    // Passes the switch value at click time and a setter that stores the negated value after a
    // successful response.
    toggleGlobalStatus(scope, isOperatingState, bookId, logger, KEY_SET_CUSTOMER_AUTO_BACK_TO_COM, autoBackEnabledState.value) { autoBackEnabledState.value = it }
}

private fun samePhoneSwitch(
    samePhoneEnabledState: MutableState<Boolean>,
    scope: CoroutineScope,
    isOperatingState: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
) {
    // Same pattern as autoBackToComSwitch, for the same-phone flag.
    toggleGlobalStatus(scope, isOperatingState, bookId, logger, KEY_SET_CUSTOMER_SAME_PHONE, samePhoneEnabledState.value) { samePhoneEnabledState.value = it }
}

// Page body: nav bar, settings toggles, contact header, and the title column
// beside the permission matrix. Header and matrix share one scroll state.
@Composable
private fun CustomerPermissionContent(
    modifier: Modifier,
    isAutoBack: Boolean,
    isAddSamePhone: Boolean,
    contacts: List<CustomerPermissionContact>,
    enabled: Boolean,
    onBack: () -> Unit,
    onAutoBackClick: () -> Unit,
    onSamePhoneClick: () -> Unit,
    onApproverClick: (CustomerPermissionContact) -> Unit,
    onToggleClick: (CustomerPermissionContact, CustomerPermissionKey) -> Unit
) {
    val bgWhite = colorResource(id = R.color.color_FFFFFF)
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    // Despite its name, this state also drives the matrix's horizontal scroll through
    // horizontalScrollState below. That sharing keeps each header cell above its column.
    val headerScrollState = rememberScrollState()
    // Vertical scroll for the title column and the matrix together. The header row sits outside it
    // and stays in place.
    val bodyScrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bgWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "管理客户权限", onBackClick = onBack)

        SettingsPanel(
            isAutoBack = isAutoBack,
            isAddSamePhone = isAddSamePhone,
            enabled = enabled,
            onAutoBackClick = onAutoBackClick,
            onSamePhoneClick = onSamePhoneClick
        )

        PermissionHeader(
            contacts = contacts,
            scrollState = headerScrollState,
            dividerColor = lineColor
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F)
                .background(bgWhite)
                .verticalScroll(bodyScrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The same row list drives both the title column and every member column, so their
            // cells pair up by index.
            val rows = CustomerPermissionRows
            PermissionTitleColumn(rows = rows, dividerColor = lineColor)
            PermissionMatrix(
                modifier = Modifier.weight(1F),
                contacts = contacts,
                rows = rows,
                horizontalScrollState = headerScrollState,
                dividerColor = lineColor,
                enabled = enabled,
                onApproverClick = onApproverClick,
                onToggleClick = onToggleClick
            )
        }
    }
}

/**
 * Two book-wide switches. The 5 dp divider under the second row separates the panel from the table
 * header.
 */
@Composable
private fun SettingsPanel(
    isAutoBack: Boolean,
    isAddSamePhone: Boolean,
    enabled: Boolean,
    onAutoBackClick: () -> Unit,
    onSamePhoneClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingToggleRow(
            text = "接待公共客户24小时内未添加跟进记录，将自动返回至公共客户里",
            checked = isAutoBack,
            enabled = enabled,
            dividerHeight = 0.5.dp,
            onClick = onAutoBackClick
        )
        SettingToggleRow(
            text = "允许新建相同手机号的客户",
            checked = isAddSamePhone,
            enabled = enabled,
            dividerHeight = 5.dp,
            onClick = onSamePhoneClick
        )
    }
}

@Composable
private fun SettingToggleRow(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    dividerHeight: Dp,
    onClick: () -> Unit
) {
    // The whole row is the click target and ignores clicks while enabled is false; the image has
    // no handler of its own. (3.75f * 4).dp is 15 dp, the same inset the image uses at its end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = (3.75f * 4).dp, top = (3.75f * 4).dp, bottom = (3.75f * 4).dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标题
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(end = (2.5f * 4).dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(18f).sp
        )

        // 开关图片：选中 toggle2，未选 toggle1
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = (3.75f * 4).dp)
                .size(width = 37.5.dp, height = 22.5.dp)
        )
    }

    // 分割线高于 1dp 时用 color_F0F0F0，否则用 color_DCDCDC
    val dividerColor = if (dividerHeight > 1.dp) {
        R.color.color_F0F0F0
    } else {
        R.color.color_DCDCDC
    }
    // Full-width divider drawn after the row, whose height and color come from dividerHeight.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(dividerHeight)
            .background(colorResource(id = dividerColor))
    )
}

@Composable
private fun PermissionHeader(
    contacts: List<CustomerPermissionContact>,
    scrollState: ScrollState,
    dividerColor: Color
) {
    // MemberTitleHeader stays fixed while the member strip scrolls with scrollState. A header cell
    // is drawn for every contact, placeholders included, and a 50 dp filler then matches
    // PermissionTrailingColumn, so header and body have the same scroll width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        MemberTitleHeader(dividerColor)

        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            contacts.forEach { contact ->
                MemberHeaderCell(contact, dividerColor)
            }

            // 末尾 50dp 宽的留白列
            Spacer(
                modifier = Modifier
                    .width(50.dp)
                    .height(HeaderHeight)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .permissionCellBorder(dividerColor, bottom = true)
            )
        }
    }
}

@Composable
private fun MemberTitleHeader(
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .width(LeftColumnWidth)
            .height(HeaderHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .permissionCellBorder(
                dividerColor = dividerColor,
                bottom = true,
                right = true,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 34 dp and 5 dp spacers mirror the avatar and the gap in MemberHeaderCell, so this
        // label lines up with the member names.
        Spacer(modifier = Modifier.size(34.dp))
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = "账本成员",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun MemberHeaderCell(
    contact: CustomerPermissionContact,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .width(MemberColumnWidth)
            .height(HeaderHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .permissionCellBorder(
                dividerColor = dividerColor,
                bottom = true,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Placeholders keep their bordered cell but show no avatar or name.
        if (!contact.isPlaceholder()) {
            MemberAvatar(
                portrait = contact.portrait,
                modifier = Modifier.size(34.dp),
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = contact.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PermissionTitleColumn(
    rows: List<CustomerPermissionRow>,
    dividerColor: Color,
) {
    // One IndexedTitleCell per row, stacked without gaps. The vertical scroll comes from the
    // surrounding Row, not from this Column.
    Column(
        modifier = Modifier
            .width(LeftColumnWidth)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            IndexedTitleCell(
                row = row,
                dividerColor = dividerColor,
            )
        }
    }
}

// Left-column cell of the permission table: a bordered box with a small index label in the
// top-start corner and a centered title with an optional subtitle.
@Composable
private fun IndexedTitleCell(
    row: CustomerPermissionRow,
    dividerColor: androidx.compose.ui.graphics.Color,
) {
    Box(
        modifier = Modifier
            .width(LeftColumnWidth)
            .height(row.height)
            .background(colorResource(id = R.color.color_FFFFFF))
            .permissionCellBorder(dividerColor, bottom = true, right = true),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first and aligned to TopStart, so it overlaps the title Column. That column's 15
        // dp start padding keeps the title clear of the index.
        Text(
            text = row.indexText,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 3.dp, top = 2.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(10f).sp,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 5.dp
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = row.title,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = TextAlign.Center,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
            )
            // The subtitle is only drawn for rows that define one; in CustomerPermissionRows that
            // is only the search row.
            if (row.subTitle.isNotBlank()) {
                Text(
                    text = row.subTitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
    }
}

@Composable
private fun PermissionMatrix(
    modifier: Modifier,
    contacts: List<CustomerPermissionContact>,
    rows: List<CustomerPermissionRow>,
    horizontalScrollState: ScrollState,
    dividerColor: Color,
    enabled: Boolean,
    onApproverClick: (CustomerPermissionContact) -> Unit,
    onToggleClick: (CustomerPermissionContact, CustomerPermissionKey) -> Unit
) {
    // Builds the body column by column: each contact gets a MemberColumnWidth column with one cell
    // per row. The positional lambda is onApproverClick and the trailing lambda is onToggleClick,
    // both bound to that column's contact.
    Row(
        modifier = modifier.horizontalScroll(horizontalScrollState),
        verticalAlignment = Alignment.Top
    ) {
        contacts.forEach { contact ->
            Column(modifier = Modifier.width(MemberColumnWidth)) {
                rows.forEach { row ->
                    PermissionValueCell(
                        contact = contact,
                        row = row,
                        dividerColor = dividerColor,
                        enabled = enabled,
                        { onApproverClick(contact) }
                    ) { key ->
                        onToggleClick(contact, key)
                    }
                }
            }
        }
        // Filler after the last member column, matching the 50 dp spacer at the end of
        // PermissionHeader.
        PermissionTrailingColumn(
            rows = rows,
            dividerColor = dividerColor
        )
    }
}

// Blank filler cells after the member columns, one per row.
@Composable
private fun PermissionTrailingColumn(
    rows: List<CustomerPermissionRow>,
    dividerColor: Color
) {
    Column(modifier = Modifier.width(50.dp)) {
        // The positional true in permissionCellBorder is the bottom flag, so these cells draw only
        // a bottom line.
        rows.forEach { row ->
            Spacer(
                modifier = Modifier
                    .width(50.dp)
                    .height(row.height)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .permissionCellBorder(dividerColor, true)
            )
        }
    }
}

@Composable
private fun PermissionValueCell(
    contact: CustomerPermissionContact,
    row: CustomerPermissionRow,
    dividerColor: Color,
    enabled: Boolean,
    onApproverClick: () -> Unit,
    onToggleClick: (CustomerPermissionKey) -> Unit,
) {
    // Passes true as bottom, so value cells draw only a bottom line, with no right edge between
    // member columns.
    Row(
        modifier = Modifier
            .width(MemberColumnWidth)
            .height(row.height)
            .background(colorResource(id = R.color.color_FFFFFF))
            .permissionCellBorder(dividerColor, true),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Placeholder columns stay empty
        if (contact.isPlaceholder()) return@Row

        // Role and Approver rows carry no key. A Toggle row whose key is null renders an empty
        // bordered cell.
        when (row.type) {
            CustomerPermissionRowType.Role -> RoleCell(contact)
            CustomerPermissionRowType.Approver -> ApproverCell(contact, enabled, onApproverClick)
            // The image follows toggleViewValue rather than the stored flag, so admins show fixed
            // states on every toggle row.
            CustomerPermissionRowType.Toggle -> row.key?.let { key ->
                ToggleCell(contact.toggleViewValue(key), enabled) { onToggleClick(key) }
            }
        }
    }
}

@Composable
private fun RoleCell(contact: CustomerPermissionContact) {
    // roleName was already given role as a fallback in toCustomerPermissionContact, so this second
    // fallback only matters for contacts built elsewhere.
    val roleText = contact.roleName.ifBlank { contact.role }
    val textSize = displayService.getFontSize(12f).sp
    val lineHeight = displayService.getFontSize(14f).sp
    // Bold applies only to the admin and partner display names. roleColor uses the same condition
    // to choose red.
    val roleWeight = if (contact.roleName == "管理员" || contact.roleName == "合伙人") {
        FontWeight.Bold
    } else {
        FontWeight.Normal
    }
    // With softWrap false, only explicit line breaks start a new line, and text wider than the
    // cell ends in an ellipsis.
    Text(
        text = roleText,
        color = roleColor(contact),
        fontSize = textSize,
        fontWeight = roleWeight,
        textAlign = TextAlign.Center,
        lineHeight = lineHeight,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

@Composable
private fun ApproverCell(
    contact: CustomerPermissionContact,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Admins have no approver. They get a plain "无" with no click handler, whatever enabled is.
    if (contact.role == "管理员") {
        Text(
            text = "无",
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
        )
        return
    }

    Row(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // approverName comes from withApproverNames or setApprover, and a blank value still shows
        // "无". The 50 dp cap leaves room for the icon inside the 72.5 dp column.
        Text(
            text = contact.approverName.ifBlank { "无" },
            modifier = Modifier.widthIn(max = 50f.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Icon(
            symbol = "\uEAB5",
            iconSize = 12f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 2f.dp),
        )
    }
}

/**
 * Role strings used for sorting and styling. They are compared against both role and roleName.
 */
const val HM_ROLE_ADMIN = "管理员"

const val HM_ROLE_MANAGER = "管理者"

const val HM_ROLE_PARTNER = "合伙人"

@Composable
private fun ToggleCell(
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The same two drawables as SettingToggleRow: toggle2 when checked, toggle1 otherwise. Clicks
    // are ignored while enabled is false.
    Image(
        painter = painterResource(
            if (checked) R.drawable.toggle2 else R.drawable.toggle1
        ),
        contentDescription = null,
        modifier = Modifier
            .size(width = 37.5.dp, height = 22.5.dp)
            .clickable(enabled = enabled, onClick = onClick),
    )
}

@Composable
private fun MemberAvatar(
    portrait: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        // portrait_bg is always drawn as the base layer, so a blank or failed portrait still shows
        // a filled circle.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // ImageThumb is layered on top only for a non-blank portrait, cropped to the same circle
        // size.
        if (portrait.isNotBlank()) {
            ImageThumb(
                src = portrait,
                modifier = Modifier.fillMaxSize(),
                imageBorderRadius = 34.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

private fun Modifier.permissionCellBorder(
    dividerColor: Color,
    bottom: Boolean = false,
    right: Boolean = false
): Modifier = drawBehind {
    // Lines are drawn behind the content and add no layout space. At density 2, the hairline is 1
    // px.
    val hairline = 0.5.dp.toPx()
    // A stroke is centered on its line, so shifting it by half its width keeps it inside the cell.
    // At density 2, a 140 px high cell draws its bottom line at y = 139.5.
    val inset = hairline / 2f
    if (bottom) {
        val y = size.height - inset
        drawLine(dividerColor, Offset(0f, y), Offset(size.width, y), hairline)
    }
    if (right) {
        val x = size.width - inset
        drawLine(dividerColor, Offset(x, 0f), Offset(x, size.height), hairline)
    }
}

@Composable
private fun roleColor(contact: CustomerPermissionContact): Color {
    // Same condition as the bold weight in RoleCell, written with the HM_ROLE constants.
    return if (contact.roleName == HM_ROLE_ADMIN || contact.roleName == HM_ROLE_PARTNER) {
        colorResource(R.color.color_C40000)
    } else {
        colorResource(R.color.color_333333)
    }
}

private fun BookServiceBookContact.toCustomerPermissionContact(): CustomerPermissionContact {
    // roleName falls back to role when blank. customerApprover goes through asLong, so "15"
    // becomes 15, while null or "abc" become 0, which later matches no member.
    return CustomerPermissionContact(
        userId = userId,
        name = name.ifBlank {
            // Name chain is name, then nickname, then realname, then phone; the first non-blank
            // value wins.
            nickname.ifBlank { realname.ifBlank { phone } }
        },
        portrait = portrait,
        roleName = roleName.ifBlank { role },
        role = role,
        isMyCustomer = isMyCustomer,
        isCustomer = isCustomer,
        isCustomerSearch = isCustomerSearch,
        isCustomerDelete = isCustomerDelete,
        isCustomerFail = isCustomerFail,
        customerApprover = customerApprover.asLong(),
    )
}

// Sort rank: admin first, then managers, then partners, then everyone else.
private fun CustomerPermissionContact.hmMemberOrderPriority(): Int {
    // Branches are checked in order, so role 管理员 wins first. Role 管理者, or roleName 管理员 without
    // that role, gives 1. Role or roleName 合伙人 gives 2, and anything else gives 3.
    return when {
        role == HM_ROLE_ADMIN -> 0
        role == HM_ROLE_MANAGER || roleName == HM_ROLE_ADMIN -> 1
        role == HM_ROLE_PARTNER || roleName == HM_ROLE_PARTNER -> 2
        else -> 3
    }
}

// Falls back to the admin's name, or "无" when there is none.
private fun List<CustomerPermissionContact>.withApproverNames(): List<CustomerPermissionContact> {
    // Looked up once before mapping. If several members have the admin role, the first in sorted
    // order is used.
    val adminName = firstOrNull { it.role == HM_ROLE_ADMIN }?.name.orEmpty()
    // Matched ids must be positive, so a member whose customerApprover is 0 matches nobody and
    // shows the admin name instead.
    return map { member ->
        val approverName = firstOrNull { it.userId == member.customerApprover && it.userId > 0 }?.name
            ?: adminName.ifBlank { "无" }
        member.copy(approverName = approverName)
    }
}

// Pads the member list with empty placeholder contacts (id -1) so the matrix keeps extra columns.
private fun withCustomerPermissionPlaceholders(
    contacts: List<CustomerPermissionContact>
): List<CustomerPermissionContact> {
    val result = contacts.toMutableList()
    // Short lists are padded to four entries and then get one more, so any list under four ends
    // with five columns; longer lists get three. E.g. 2 members gives 2 + 3 placeholders = 5, and
    // 6 members gives 9.
    if (result.size < 4) {
        repeat(4 - result.size) {
            result.add(CustomerPermissionContact(userId = -1L))
        }
        result.add(CustomerPermissionContact(userId = -1L))
    } else {
        repeat(3) {
            result.add(CustomerPermissionContact(userId = -1L))
        }
    }
    return result
}

private fun CustomerPermissionContact.permissionValue(key: CustomerPermissionKey): Boolean {
    // Returns the stored flag, as loaded or as patched after a successful toggle. togglePermission
    // derives the new value from this.
    return when (key) {
        CustomerPermissionKey.MyCustomer -> isMyCustomer
        CustomerPermissionKey.Customer -> isCustomer
        CustomerPermissionKey.Search -> isCustomerSearch
        CustomerPermissionKey.Delete -> isCustomerDelete
        CustomerPermissionKey.Fail -> isCustomerFail
    }
}

private fun CustomerPermissionContact.toggleViewValue(key: CustomerPermissionKey): Boolean {
    // What the switch shows. For role 管理员, the first three keys always read on and Delete and Fail
    // always read off, whatever is stored. Every other member shows the stored flag, so an admin
    // with isCustomerDelete true still shows Delete off.
    return when (key) {
        CustomerPermissionKey.MyCustomer,
        CustomerPermissionKey.Customer,
        CustomerPermissionKey.Search -> role == "管理员" || permissionValue(key)
        CustomerPermissionKey.Delete,
        CustomerPermissionKey.Fail -> role != "管理员" && permissionValue(key)
    }
}

private fun CustomerPermissionContact.withPermission(
    key: CustomerPermissionKey,
    value: Boolean
): CustomerPermissionContact {
    // Sets exactly one flag on a copy and leaves the original contact unchanged. Linked flags are
    // handled by applyLinkedPermission.
    return when (key) {
        CustomerPermissionKey.MyCustomer -> copy(isMyCustomer = value)
        CustomerPermissionKey.Customer -> copy(isCustomer = value)
        CustomerPermissionKey.Search -> copy(isCustomerSearch = value)
        CustomerPermissionKey.Delete -> copy(isCustomerDelete = value)
        CustomerPermissionKey.Fail -> copy(isCustomerFail = value)
    }
}

// Customer access depends on my-customer access: clearing the latter clears the former,
// and granting the former grants the latter.
private fun CustomerPermissionContact.applyLinkedPermission(
    key: CustomerPermissionKey,
    value: Boolean
): CustomerPermissionContact {
    // Applied after withPermission, with the same key and value. Search, Delete and Fail have no
    // links.
    return when (key) {
        CustomerPermissionKey.MyCustomer -> {
            if (!value) copy(isCustomer = false) else this
        }
        CustomerPermissionKey.Customer -> {
            if (value) copy(isMyCustomer = true) else this
        }
        CustomerPermissionKey.Search,
        CustomerPermissionKey.Delete,
        CustomerPermissionKey.Fail -> this
    }
}

private fun Any?.toApproverSelectionResult(): ApproverSelectionResult {
    // Anything asMap cannot read gives the default result, which handleApproverPayload drops
    // unless its userId is positive.
    val map = asMap() ?: return ApproverSelectionResult()
    // userId falls back from "userId" to "id", and name from "name" to "text". For example, {"id":
    // "42", "text": "A"} gives 42 and "A".
    return ApproverSelectionResult(
        userId = map["userId"].asLong(map["id"].asLong()),
        name = map["name"].asString(map["text"].asString())
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins when it is numeric. If it is missing or a non-numeric string, "status" is used,
    // and 0 when neither parses; {"status": "200"} gives 200.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // An empty "msg" string is returned as is by asString, so the ifBlank below is what restores
    // the default.
    return this["msg"].asString(this["message"].asString(defaultValue))
        .ifBlank { defaultValue }
}

private fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are cast unchecked to String. A string that is not valid JSON yields null through
    // runCatching.
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // Nested objects and arrays are converted recursively. The linked map keeps the order returned
    // by keys().
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for JSON null, which becomes a Kotlin null here.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // Element-wise counterpart of toMapValue, keeping the array's index order.
    return (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        // Only null and JSONObject.NULL take the default; every other value goes through toString.
        // Callers such as responseMsg add their own blank check.
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> toString()
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Numbers are truncated, so 3.9 gives 3. Numeric strings are parsed, but "12.5" is not a Long
    // and gives the default. true and false give 1 and 0.
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    // Same rules as asLong, producing an Int. responseCode relies on the default to chain "code"
    // to "status".
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Strings are trimmed and lowercased first, so " Yes " is true. Unrecognized strings such as
    // "2" and any other type fall back to defaultValue.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "yes" -> true
            "false", "0", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
