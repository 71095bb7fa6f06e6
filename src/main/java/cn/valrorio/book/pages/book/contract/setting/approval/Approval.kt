/*
 * Renders a settings screen where a book's contract approval is switched on or off and three
 * approvers are chosen, then posts that choice to the server. The composable keeps type, version,
 * book context, the on/off flag and the approver slots in saveable state, and fills them once from
 * the route parameters; an empty slot falls back to the book's administrator contact. Tapping an
 * approver row subscribes to a per-slot event key and opens a selector page, which reports the
 * pick through that key; picks posted as sticky events are drained each time params change. The
 * switch and the save button both go through saveApproval, which checks ids, posts the setting and
 * reports the outcome with toasts. Loosely typed route and response values pass through the
 * asApproval converters, which accept JSON objects, maps, strings and numbers alike.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.State
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Prefix of the per-slot event keys built by personEventKey; the selector page receives the full
 * key as its "event" parameter.
 */
private const val APPROVAL_PERSON_EVENT_PREFIX = "approval.person"
/**
 * Route of the approver selector page opened by onApproverPicked.
 */
private const val ROUTE_SELECTOR = "pages/book/common/selector/selector"

/**
 * Saves the book context as a three-element list [bookId, bookRole, manageContract]. Restore casts
 * by position, so a new field must be added to both lambdas in the same place.
 */
private val ApprovalBookContextSaver = listSaver<ApprovalBookContext, Any>(
    save = {
        listOf(it.bookId, it.bookRole, it.manageContract)
    },
    restore = {
        ApprovalBookContext(
            bookId = it[0] as Long,
            bookRole = it[1] as String,
            manageContract = it[2] as Boolean
        )
    }
)

/**
 * Same positional scheme for an approver: [userId, name, portrait, realname]. Restore casts each
 * slot to a fixed type, so the two lambdas must change together.
 */
private val ApprovalPersonSaver = listSaver<ApprovalPerson, Any>(
    save = {
        listOf(it.userId, it.name, it.portrait, it.realname)
    },
    restore = {
        ApprovalPerson(
            userId = it[0] as Long,
            name = it[1] as String,
            portrait = it[2] as String,
            realname = it[3] as String
        )
    }
)

/**
 * Entry point under the book route name; it forwards every argument unchanged to the
 * cashbook-named page.
 */
@Composable
fun BookContractSettingApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = CashbookContractSettingApprovalApprovalPage(params, onBack, onNavigate)

/**
 * Owns every piece of page state and passes the MutableState holders into top-level helpers. Those
 * helpers read and write the holders directly instead of returning values.
 */
@Composable
fun CashbookContractSettingApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Scope tied to this composition; the switch and save coroutines launched in it are cancelled
    // when the page leaves. saveApproval handles that cancellation by hiding its loading indicator
    // and rethrowing.
    val scope = rememberCoroutineScope()
    // Wrapped so that click handlers and the delayed back call in saveApproval invoke the newest
    // callback, even if the caller passes a new lambda on recomposition.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Maps each event key to the subscription id of an approver picker that is still waiting. It
    // is not saveable, so it is lost with the composition and cleaned up in the DisposableEffect
    // below.
    val callbackRegistry = remember { mutableMapOf<String, Any>() }
    // Saveable so the event keys stay the same after recreation, which lets consumePickedPersons
    // find picks sent for this page instance. Example: slot 2 gets a key of the form
    // approval.person.2.<millis>.<nanos>.
    val callbackScopeId = rememberSaveable { newInstanceKey() }
    // Guards readRouteParams so that a later change of params does not overwrite choices already
    // made on the page.
    val routeParamsInitialized = rememberSaveable { mutableStateOf(false) }
    // Blank until route params supply a type. The value appears in the nav title and the section
    // heading, and it is sent with each save.
    val type = rememberSaveable { mutableStateOf("") }
    val version = rememberSaveable { mutableStateOf("") }
    // Saved through ApprovalBookContextSaver, so the book id survives recreation. saveApproval
    // rejects a non-positive id.
    val book = rememberSaveable(stateSaver = ApprovalBookContextSaver) { mutableStateOf(ApprovalBookContext()) }
    // Drives both the switch icon and whether the approver list and save button are shown.
    val approvalEnabled = rememberSaveable { mutableStateOf(false) }
    // Each approver slot is saved through ApprovalPersonSaver, so chosen approvers survive
    // recreation.
    val person1 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf(ApprovalPerson()) }
    val person2 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf(ApprovalPerson()) }
    val person3 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf(ApprovalPerson()) }
    // Cached administrator contact used as the default approver. It uses plain remember, so after
    // recreation it is null and loadDefaultApproverIfNeeded fetches the contacts again.
    val adminApprover = remember { mutableStateOf<ApprovalPerson?>(null) }
    // Route params are read only once; persons returned by the picker are applied every time.
    LaunchedEffect(params) {
        // Example: the first composition reads type, book and approvers from params and then sets
        // the flag. Any later params value skips this branch and only drains picked persons.
        if (!routeParamsInitialized.value) {
            readRouteParams(params, type, version, book, adminApprover, approvalEnabled, person1, person2, person3)
            routeParamsInitialized.value = true
        }
        // Runs on every params change, including the first, so picks posted for this instance's
        // keys are applied even when no live subscription received them.
        consumePickedPersons(callbackScopeId, approvalEnabled, person1, person2, person3)
    }
    // Keyed on Unit, so it is set up once; onDispose unsubscribes any picker listeners still
    // registered when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Copies the entries before iterating because clear follows. An entry whose value is
            // not a String is not unsubscribed.
            callbackRegistry.toList().forEach { (key, id) -> (id as? String)?.let { EventUtil.off(key, it) } }
            callbackRegistry.clear()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏组件
        NavBar(
            title = navTitle(type, version),
            onBackClick = currentOnBack.value
        )
        // weight(1f) keeps the nav bar fixed while this column takes the remaining height and
        // scrolls.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(id = R.color.color_F0F0F0)).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Toggling launches a coroutine that may fill the approvers and then saves at once,
            // without the save button.
            ApprovalSwitchRow(
                enabled = approvalEnabled.value,
                onClick = { toggleApprovalClick(scope, approvalEnabled, adminApprover, book, person1, person2, person3, type, version, currentOnBack) }
            )
            // When approval is off, the approver rows and the save button are hidden. The switch
            // is then the only control that can save the off state.
            if (approvalEnabled.value) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(modifier = Modifier.fillMaxWidth().height(60.dp).padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The heading embeds the current contract type; a blank type simply drops
                        // out of the text.
                        Text(text = "设置此账本下${type.value}审批人", color = colorResource(id = R.color.color_333333), fontSize = getDisplayService().getFontSize(14.0f * 1f).sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
                    // Each row passes its slot number, 1 to 3. onApproverPicked uses that number
                    // to choose the state holder and to build the event key.
                    ApprovalApproverRow(
                        title = "审批人1",
                        person = person1.value,
                        onClick = { onApproverPicked(1, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    ApprovalApproverRow(
                        title = "审批人2",
                        person = person2.value,
                        onClick = { onApproverPicked(2, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    ApprovalApproverRow(
                        title = "审批人3",
                        person = person3.value,
                        onClick = { onApproverPicked(3, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    Text(text = "*提示：以上审批人都可以审批。", modifier = Modifier.fillMaxWidth().padding(start = 25.dp, top = 10.dp, end = 15.dp, bottom = 10.dp), color = colorResource(id = R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(10.0f * 1f).sp, textAlign = TextAlign.Start)
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
                }
                // Saves with showDialogs set to true. That path shows the loading text, a success
                // toast, waits 1.5 s and then navigates back.
                ApprovalSaveButton(
                    modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 100.dp, end = 0.dp, bottom = 20.dp),
                    onClick = { saveApprovalClick(scope, approvalEnabled, person1, person2, person3, book, type, version, currentOnBack) }
                )
            }
        }
    }
}

/**
 * Joins wall-clock millis and the nano counter, so two pages created within the same millisecond
 * are unlikely to share a key.
 */
private fun newInstanceKey(): String = "${System.currentTimeMillis()}.${System.nanoTime()}"

private fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newTypeState(): MutableState<String> = mutableStateOf("销售合同")

private fun readType(state: MutableState<String>): String = state.value

private fun newVersionState(): MutableState<String> = mutableStateOf("个人版")

private fun readVersion(state: MutableState<String>): String = state.value

private fun newBookContextState(): MutableState<ApprovalBookContext> = mutableStateOf(ApprovalBookContext())

private fun readBookContext(state: MutableState<ApprovalBookContext>): ApprovalBookContext = state.value

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newFirstApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readFirstApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun newSecondApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readSecondApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun newThirdApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readThirdApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun readAdminApprover(state: MutableState<ApprovalPerson?>): ApprovalPerson? = state.value

private fun writeAdminApprover(state: MutableState<ApprovalPerson?>, value: ApprovalPerson?) {
    state.value = value
}

private fun writeType(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeVersion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun noOpUnit() = Unit

private fun ignoreParams(name: String, params: Map<String, Any?>) = Unit

/**
 * Example: type 销售合同 and version 个人版 give 设置销售合同个人版审批人; blank values just drop out of the string.
 */
private fun navTitle(type: MutableState<String>, version: MutableState<String>): String =
    "设置${readType(type)}${readVersion(version)}审批人"

// The book's contact with the administrator role serves as the default approver.
private fun defaultApproverFromAdmin(book: Map<String, Any?>): ApprovalPerson? {
    // The contacts value may be a list, a JSON array string, or a map that wraps data, list or
    // rows; asApprovalMapList accepts all of these. Only the first contact whose trimmed role
    // equals 管理员 is used.
    val admin = book["contacts"].asApprovalMapList().firstOrNull {
        it["role"].asApprovalString().trim() == "管理员"
    } ?: return null
    // The admin's map is converted the same way as a picked person, so a blank portrait falls back
    // to portraitUrl.
    return admin.toApprovalPerson()
}

/**
 * Keeps a non-empty person as is. An empty person is replaced by the default only when the default
 * itself is non-empty; otherwise the empty person stays. Example: an empty slot with an admin
 * gives the admin, and an empty slot with null stays empty.
 */
private fun ApprovalPerson.withDefault(defaultPerson: ApprovalPerson?): ApprovalPerson {
    if (!isEmpty) return this
    return defaultPerson?.takeIf { !it.isEmpty } ?: this
}

/**
 * Unlike withDefault, this overwrites all three slots with the admin, whether or not they are set.
 * It is called only from readRouteParams when the route carries no approval setup.
 */
private fun fillDefaultApproverFromAdmin(
    first: MutableState<ApprovalPerson>,
    second: MutableState<ApprovalPerson>,
    third: MutableState<ApprovalPerson>,
    book: Map<String, Any?>
) {
    // Without an admin contact, the slots keep their current values.
    val defaultPerson = defaultApproverFromAdmin(book) ?: return
    writeFirstApprover(first, defaultPerson)
    writeSecondApprover(second, defaultPerson)
    writeThirdApprover(third, defaultPerson)
}

/**
 * Copies route params into state once per page instance. Missing or blank values leave the current
 * state in place, except the admin cache and the approval flag, which are always written.
 */
private fun readRouteParams(
    params: Map<String, Any?>,
    type: MutableState<String>,
    version: MutableState<String>,
    bookContext: MutableState<ApprovalBookContext>,
    adminApprover: MutableState<ApprovalPerson?>,
    hasExistingApprovalSetup: MutableState<Boolean>,
    firstPerson: MutableState<ApprovalPerson>,
    secondPerson: MutableState<ApprovalPerson>,
    thirdPerson: MutableState<ApprovalPerson>
) {
    // Params may arrive wrapped under data, params or param; see unwrapApprovalRouteParams.
    val routeParams = params.unwrapApprovalRouteParams()
    val nextType = routeParams["type"].asApprovalString().trim()
    val nextVersion = routeParams["version"].asApprovalString().trim()
    if (nextType.isNotBlank()) writeType(type, nextType)
    if (nextVersion.isNotBlank()) writeVersion(version, nextVersion)
    // An absent or unparseable book yields an empty map. The book context then keeps its default,
    // and the admin lookup below finds nobody.
    val book = routeParams["book"].asApprovalMap().orEmpty()
    if (book.isNotEmpty()) {
        writeBookContext(
            bookContext,
            ApprovalBookContext(
                bookId = book["bookId"].asApprovalLong(),
                bookRole = book["bookRole"].asApprovalString().trim(),
                manageContract = book["manageContract"].asApprovalBoolean()
            )
        )
    }
    val approval = routeParams["approval"].asApprovalMap().orEmpty()
    // Computed even for an empty book, so the cache is reset to null and
    // loadDefaultApproverIfNeeded can fetch contacts later.
    val defaultPerson = defaultApproverFromAdmin(book)
    writeAdminApprover(adminApprover, defaultPerson)
    // A non-empty approval map alone switches approval on; none of its fields is read for the
    // on/off state. Each slot takes the person from the map, or the admin when that person is
    // empty.
    if (approval.isNotEmpty()) {
        writeFlag(hasExistingApprovalSetup, true)
        writeFirstApprover(firstPerson, approval["person1"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
        writeSecondApprover(secondPerson, approval["person2"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
        writeThirdApprover(thirdPerson, approval["person3"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
    } else {
        writeFlag(hasExistingApprovalSetup, false)
        // With no stored setup, the switch starts off and all three slots are prefilled with the
        // admin, if there is one.
        fillDefaultApproverFromAdmin(firstPerson, secondPerson, thirdPerson, book)
    }
}

/**
 * Returns the cached admin when it is non-empty. Otherwise, for a positive book id, it fetches the
 * contacts on the IO dispatcher and caches the first admin found. A book id of zero or less
 * returns null without a request. A null result is cached too, so the next call requests the
 * contacts again.
 */
private suspend fun loadDefaultApproverIfNeeded(
    adminApprover: MutableState<ApprovalPerson?>,
    bookContext: MutableState<ApprovalBookContext>
): ApprovalPerson? {
    val cachedAdmin = readAdminApprover(adminApprover)?.takeIf { !it.isEmpty }
    if (cachedAdmin != null) return cachedAdmin
    if (readBookContext(bookContext).bookId <= 0L) return null

    val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(readBookContext(bookContext).bookId)
    }
    // Uses the same trimmed 管理员 role test as defaultApproverFromAdmin.
    val admin = contacts.firstOrNull { contact ->
        contact["role"].asApprovalString().trim() == "管理员"
    }?.toApprovalPerson()
    writeAdminApprover(adminApprover, admin)
    return admin
}

/**
 * Makes sure every slot has someone before approval is switched on. The admin fills empty slots
 * first; with no admin, the first non-empty slot fills the others. Example: slots [empty, B,
 * empty] with no admin become [B, B, B]. Returns false only when no admin exists and all three
 * slots are empty.
 */
private suspend fun ensureApprovalPersons(
    adminApprover: MutableState<ApprovalPerson?>,
    bookContext: MutableState<ApprovalBookContext>,
    first: MutableState<ApprovalPerson>,
    second: MutableState<ApprovalPerson>,
    third: MutableState<ApprovalPerson>
): Boolean {
    // takeIf drops an admin whose data is empty, such as a fetched contact without fields, so the
    // fallback path is tried instead.
    val defaultPerson = loadDefaultApproverIfNeeded(adminApprover, bookContext)?.takeIf { !it.isEmpty }
    if (defaultPerson != null) {
        writeFirstApprover(first, readFirstApprover(first).withDefault(defaultPerson))
        writeSecondApprover(second, readSecondApprover(second).withDefault(defaultPerson))
        writeThirdApprover(third, readThirdApprover(third).withDefault(defaultPerson))
        return true
    }
    val fallback = listOf(
        readFirstApprover(first),
        readSecondApprover(second),
        readThirdApprover(third)
    ).firstOrNull { !it.isEmpty }
    if (fallback != null) {
        writeFirstApprover(first, readFirstApprover(first).withDefault(fallback))
        writeSecondApprover(second, readSecondApprover(second).withDefault(fallback))
        writeThirdApprover(third, readThirdApprover(third).withDefault(fallback))
        return true
    }
    return false
}

/**
 * Switch handler. The parameter named person1 is the admin cache, and person2 to person4 are the
 * three approver slots; toggleApprovalClick passes them in this same order. The target value is
 * computed at tap time, before the coroutine starts.
 */
private fun toggleApproval(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson?>,
    book: MutableState<ApprovalBookContext>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    person4: MutableState<ApprovalPerson>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) {
    // previous is kept so the flip can be undone if the save fails.
    val previous = enabled.value
    val nextEnabled = !enabled.value
    scope.launch {
        if (nextEnabled) {
            // Only when turning on: if the slots cannot be filled, the flag stays as it was and
            // nothing is sent.
            val ready = ensureApprovalPersons(person1, book, person2, person3, person4)
            if (!ready) {
                Uni.showFailToast("请先设置审批人")
                return@launch
            }
        }
        // The switch flips right away and falls back to the previous value if saving fails.
        enabled.value = nextEnabled
        // Passes nextEnabled and the slot values read after ensureApprovalPersons. With
        // showDialogs false, success shows only the 已开启 or 已关闭 toast and does not navigate back.
        val success = saveApproval(enabled, person2, person3, person4, book, type, version, onBackState, false, nextEnabled, person2.value, person3.value, person4.value)
        // Any false result, including a rejected id check inside saveApproval, returns the switch
        // to previous.
        if (!success) {
            enabled.value = previous
        }
    }
}

@Composable
private fun ApprovalSwitchRow(enabled: Boolean, onClick: () -> Unit) {
    // The whole row is the click target. The toggle image only reflects enabled, and the state
    // changes in the click handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.approval_icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = "开启审批",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp)
        )
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(id = if (enabled) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 38.dp, height = 23.dp),
            contentScale = ContentScale.Fit
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Forwards to toggleApproval with the same parameter order.
 */
private fun toggleApprovalClick(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson?>,
    book: MutableState<ApprovalBookContext>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    person4: MutableState<ApprovalPerson>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) = toggleApproval(scope, enabled, person1, book, person2, person3, person4, type, version, onBackState)

/**
 * Save button handler. On success saveApproval navigates back by itself; on failure the page
 * stays, with the toast shown.
 */
private fun saveApprovalClick(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    book: MutableState<ApprovalBookContext>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) {
    scope.launch { saveApproval(enabled, person1, person2, person3, book, type, version, onBackState, true) }
}

// Returns true only when the server answers with code 200. A save with dialogs shows a save toast
// and navigates back; the switch's save only reports the new on/off status.
private suspend fun saveApproval(
    approvalEnabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    book: MutableState<ApprovalBookContext>,
    type: MutableState<String>,
    version: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    showDialogs: Boolean,
    enabled: Boolean = readBoolean(approvalEnabled),
    approver1: ApprovalPerson = readFirstApprover(person1),
    approver2: ApprovalPerson = readSecondApprover(person2),
    approver3: ApprovalPerson = readThirdApprover(person3)
): Boolean {
    // Rejects a missing user or book id before any loading indicator is shown.
    if (userService.user.userId <= 0L || readBookContext(book).bookId <= 0L) {
        Uni.showFailToast("参数异常，请重试")
        return false
    }
    // When turning on, all three slots need a positive user id; turning off skips this check.
    if (enabled && (approver1.userId <= 0L || approver2.userId <= 0L || approver3.userId <= 0L)) {
        Uni.showFailToast("请先设置审批人")
        return false
    }
    if (showDialogs) {
        Uni.showLoading("正在保存")
    } else {
        Uni.showLoading()
    }
    // runCatching turns network and parse errors into a null response. Coroutine cancellation is
    // the exception: it hides the loading indicator and is rethrown so the scope cancels normally.
    val response = runCatching {
        withContext(Dispatchers.IO) {
            // When off, every person id is sent as 0. Example: enabled false with approvers 12, 34
            // and 56 sends status 关闭 and person1 to person3 all as 0.
            httpManager.post<Map<String, Any?>>(
                "contract/set/contractApprovalSetting",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to readBookContext(book).bookId,
                    "type" to readType(type),
                    "version" to readVersion(version),
                    "status" to if (enabled) "开启" else "关闭",
                    "person1" to if (enabled) approver1.userId else 0L,
                    "person2" to if (enabled) approver2.userId else 0L,
                    "person3" to if (enabled) approver3.userId else 0L
                )
            )
        }
    }.onFailure {
        if (it is CancellationException) {
            Uni.hideLoading()
            throw it
        }
    }.getOrNull()
    // Reached on both success and failure, so every non-cancelled path hides the loading indicator
    // exactly once.
    Uni.hideLoading()
    if (response == null) {
        Uni.showFailToast("保存失败，请稍后再试")
        return false
    }
    // responseCode reads code first and falls back to status only when code is absent. A code sent
    // as the string "200" also passes.
    if (response.responseCode() != 200) {
        Uni.showFailToast(response.responseMessage("保存失败，请稍后再试"))
        return false
    }
    if (!showDialogs) {
        Uni.showSuccessToast(if (enabled) "已开启" else "已关闭")
    } else {
        Uni.showSuccessToast("保存成功")
        // The pause lets the success toast show before the page is left, and latestOnBack supplies
        // the newest back callback.
        delay(1500)
        latestOnBack.value()
    }
    return true
}

// Event key under which the selector page reports the picked approver for the given slot; the
// page's scope id keeps keys apart across page instances.
private fun personEventKey(index: Int, callbackScopeId: String): String =
    "$APPROVAL_PERSON_EVENT_PREFIX.$index.$callbackScopeId"

/**
 * Shared by the live subscription and the sticky drain. An empty or unparseable value is ignored.
 * Otherwise approval is switched on locally and the person is stored in its slot, but nothing is
 * saved until a save runs.
 */
private fun applyPickedPerson(
    index: Int,
    value: Any?,
    approvalEnabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>
) {
    val map = value.asApprovalMap().orEmpty()
    if (map.isEmpty()) return
    val person = map.toApprovalPerson()
    writeBoolean(approvalEnabled, true)
    // Any index other than 1 or 2 writes slot 3.
    when (index) {
        1 -> writeFirstApprover(person1, person)
        2 -> writeSecondApprover(person2, person)
        else -> writeThirdApprover(person3, person)
    }
}

// Applies picks for slots 1 to 3 that were posted as sticky events while this page was not listening.
private fun consumePickedPersons(
    callbackScopeId: String,
    approvalEnabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>
) {
    // 1 until 4 covers slots 1, 2 and 3.
    for (index in 1 until 4) {
        val value = EventUtil.consumeSticky(personEventKey(index, callbackScopeId))
        if (value != null) {
            applyPickedPerson(index, value, approvalEnabled, person1, person2, person3)
        }
    }
}

/**
 * Subscribes for one pick on the slot's key, then opens the selector with the current person
 * preselected. Any earlier subscription on the same key is removed first, so repeated taps leave a
 * single listener.
 */
private fun onApproverPicked(
    index: Int,
    callbackRegistry: MutableMap<String, Any>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    callbackScopeId: String,
    approvalEnabled: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    book: MutableState<ApprovalBookContext>
) {
    val current = when (index) {
        1 -> readFirstApprover(person1)
        2 -> readSecondApprover(person2)
        else -> readThirdApprover(person3)
    }
    val key = personEventKey(index, callbackScopeId)
    (callbackRegistry.remove(key) as? String)?.let { EventUtil.off(key, it) }
    // The handler lambda captures this var, so it uses the id that on returns once the assignment
    // has completed.
    var subscriptionId = ""
    subscriptionId = EventUtil.on(key) { value ->
        applyPickedPerson(index, value, approvalEnabled, person1, person2, person3)
        // One-shot handler: after the first value it unsubscribes itself and drops its registry
        // entry.
        EventUtil.off(key, subscriptionId)
        callbackRegistry.remove(key)
    }
    callbackRegistry[key] = subscriptionId
    // The selector receives the event key to report on, the current userId and name as the
    // preselected item, and the book id. The remaining flags are fixed values.
    latestOnNavigate.value(
        ROUTE_SELECTOR,
        mapOf(
            "title" to "选择电子合同审批人$index",
            "event" to key,
            "item" to mapOf("userId" to current.userId, "name" to current.name),
            "isCustom" to false,
            "noStaff" to true,
            "realname" to true,
            "bookId" to readBookContext(book).bookId
        )
    )
}

// Tappable approver row: flow marker and title on the left, the approver's
// portrait, name and an arrow on the right, optionally followed by a divider.
@Composable
private fun ApprovalApproverRow(
    title: String,
    showTopLine: Boolean = false,
    showBottomLine: Boolean = false,
    showDivider: Boolean = true,
    person: ApprovalPerson,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier, verticalAlignment = Alignment.CenterVertically
        ) {
            ApprovalFlowMarker(
                showTopLine = showTopLine,
                showBottomLine = showBottomLine
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13F).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.weight(1F))
        Row(
            modifier = Modifier, verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank portrait shows the bundled default image instead of loading one.
            ApprovalPortrait(person.portrait)
            Text(
                text = person.displayName(),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 120.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15F).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Image(
                painter = painterResource(id = R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(width = 11.dp, height = 8.dp)
                    .rotate(-90F),
                contentScale = ContentScale.Fit
            )
        }
    }
    if (showDivider) {
        HorizontalDivider(
            thickness = 0.5F.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun ApprovalSaveButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .width(325.dp)
                .height(38.dp)
                .background(
                    colorResource(R.color.color_C40000),
                    RoundedCornerShape(20.dp)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "保存",
                color = Color.White,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Vertical connector with a dot in the middle; the line runs up, down or both ways.
@Composable
private fun ApprovalFlowMarker(showTopLine: Boolean, showBottomLine: Boolean) {
    val lineColor = colorResource(R.color.color_8B8B8B)
    val totalHeight = 55.dp
    val dotSize = 9.dp
    // Example: (55 - 9) / 2 = 23 dp, the distance from the box edge to the nearer side of the
    // centred dot, which is the length of a one-sided line.
    val half = (totalHeight - dotSize) / 2f
    Box(
        modifier = Modifier
            .width(21.dp)
            .height(totalHeight),
        contentAlignment = Alignment.Center
    ) {
        when {
            // With both lines, a single full-height line is drawn, and the dot added afterwards
            // sits on top of it.
            showTopLine && showBottomLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(1.dp)
                        .height(totalHeight)
                        .background(lineColor)
                )
            }
            showTopLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .width(1.dp)
                        .height(half)
                        .background(lineColor)
                )
            }
            showBottomLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(1.dp)
                        .height(half)
                        .background(lineColor)
                )
            }
        }
        // Drawn last, so the dot covers the line.
        Box(
            modifier = Modifier
                .size(dotSize)
                .background(lineColor, CircleShape)
        )
    }
}

// Portrait composable and helpers that normalise and convert loosely typed
// JSON-like values.

@Composable
private fun ApprovalPortrait(
    portrait: String,
) {
    Box(
        modifier = Modifier.size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The background circle is 28 dp and the photo 25 dp, leaving a 1.5 dp ring on each side.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )

        if (portrait.isBlank()) {
            Image(
                painter = painterResource(R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Coil shows the default portrait while loading, on error and when the model is null.
            AsyncImage(
                model = portrait,
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Returns the first non-empty wrapper among data, params and param, in that order, or else the map
 * itself. Example: {data: {type: X}} gives {type: X}, and {type: X} is returned unchanged. A
 * wrapper given as a JSON string is parsed as well.
 */
private fun Map<String, Any?>.unwrapApprovalRouteParams(): Map<String, Any?> {
    val data = this["data"].asApprovalMap()
    if (data != null && data.isNotEmpty()) return data

    val params = this["params"].asApprovalMap()
    if (params != null && params.isNotEmpty()) return params

    val param = this["param"].asApprovalMap()
    if (param != null && param.isNotEmpty()) return param

    return this
}

/**
 * Every text field is trimmed, and a blank portrait falls back to portraitUrl. A missing id
 * becomes 0 and missing text becomes empty.
 */
internal fun Map<String, Any?>.toApprovalPerson(): ApprovalPerson {
    val portrait = this["portrait"].asApprovalString().trim()
    val portraitUrl = this["portraitUrl"].asApprovalString().trim()
    return ApprovalPerson(
        userId = this["userId"].asApprovalLong(),
        name = this["name"].asApprovalString().trim(),
        portrait = portrait.ifBlank { portraitUrl },
        realname = this["realname"].asApprovalString().trim(),
    )
}

/**
 * Uses code whenever that key holds a non-null value; a value that does not convert gives 0, with
 * no fallback to status. Example: {code: "200"} gives 200, {status: 500} gives 500, and {code:
 * "ok", status: 200} gives 0.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    val code = this["code"]
    return if (code != null) {
        code.asApprovalInt()
    } else {
        this["status"].asApprovalInt()
    }
}

/**
 * A missing, null or blank msg yields defaultValue.
 */
internal fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asApprovalString(defaultValue).trim().ifBlank { defaultValue }
}

/**
 * Only strings, numbers and booleans convert; maps, lists and JSON null give defaultValue.
 * Example: 12 gives "12" and 1.5 gives "1.5".
 */
private fun Any?.asApprovalString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Strings are parsed as doubles and truncated, so "12.9" gives 12 and "abc" gives 0. Null and any
 * other type also give 0.
 */
private fun Any?.asApprovalLong(): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toDoubleOrNull()?.toLong() ?: 0L
        is Boolean -> if (this) 1L else 0L
        else -> 0L
    }
}

/**
 * Narrows through Long, so a value outside the Int range wraps instead of failing.
 */
private fun Any?.asApprovalInt(): Int {
    return asApprovalLong().toInt()
}

/**
 * A string counts as true only if, after trimming and lowercasing, it is 1, true, on, yes or 开启.
 * Any non-zero number counts as true.
 */
private fun Any?.asApprovalBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toLong() != 0L
        is String -> this.trim().lowercase() in setOf("1", "true", "on", "yes", "开启")
        else -> false
    }
}

/**
 * Maps keep only String keys, with their values normalised recursively. A String is parsed as a
 * JSON object, and the result is null if the string is blank or is not an object.
 */
internal fun Any?.asApprovalMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> this.entries
            .mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                key to v.normalizeApprovalValue()
            }
            .toMap()
        is JSONObject -> this.toApprovalMap()
        is String -> {
            val text = this.trim()
            if (text.isEmpty()) null else runCatching { JSONObject(text).toApprovalMap() }.getOrNull()
        }

        else -> null
    }
}

/**
 * Same approach for lists: a List or JSONArray is normalised, a String is parsed as a JSON array,
 * and anything else, null included, gives an empty list.
 */
private fun Any?.asApprovalList(): List<Any?> {
    return when (this) {
        is List<*> -> this.map { it.normalizeApprovalValue() }
        is JSONArray -> this.toApprovalList()
        is String -> {
            val text = this.trim()
            if (text.isEmpty()) emptyList() else runCatching { JSONArray(text).toApprovalList() }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

/**
 * Tries, in order: the value as a list of maps; a map whose data, list or rows entry is a
 * non-empty list; and finally the single map wrapped in a list. Example: {rows: [{role: A}]} gives
 * [{role: A}], and {role: A} gives [{role: A}].
 */
private fun Any?.asApprovalMapList(): List<Map<String, Any?>> {
    val direct = asApprovalList().mapNotNull { it.asApprovalMap() }
    if (direct.isNotEmpty()) return direct

    val map = asApprovalMap()
    if ((map?.get("data")).asApprovalList().isNotEmpty()) {
        return (map?.get("data")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    if ((map?.get("list")).asApprovalList().isNotEmpty()) {
        return (map?.get("list")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    if ((map?.get("rows")).asApprovalList().isNotEmpty()) {
        return (map?.get("rows")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    return if (map != null) listOf(map) else emptyList()
}

/**
 * linkedMapOf keeps entries in the order keys() yields them. Each value is normalised so that
 * nested JSON becomes Kotlin maps and lists.
 */
private fun JSONObject.toApprovalMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).normalizeApprovalValue()
    }
    return result
}

/**
 * Builds a list of exactly length() entries, each one normalised like a map value.
 */
private fun JSONArray.toApprovalList(): List<Any?> {
    return List(length()) { index -> opt(index).normalizeApprovalValue() }
}

/**
 * Converts org.json containers into Kotlin maps and lists at every depth, and turns JSON null into
 * null. Callers therefore see only Kotlin types; all other values pass through unchanged.
 */
private fun Any?.normalizeApprovalValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> this.toApprovalMap()
        is JSONArray -> this.toApprovalList()
        is Map<*, *> -> this.entries
            .mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                key to v.normalizeApprovalValue()
            }
            .toMap()
        is List<*> -> this.map { it.normalizeApprovalValue() }
        else -> this
    }
}

// Small state setters and the disposable-effect helper used by the cashbook contract setting approval page.

private fun writeBookContext(state: MutableState<ApprovalBookContext>, context: ApprovalBookContext) {
  state.value = context
}

private fun writeFirstApprover(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun writeSecondApprover(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun writeThirdApprover(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun cashbookContractSettingApprovalApprovalPageLambda52(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

internal fun cashbookContractSettingApprovalApprovalPageLambda68Lambda67(map: Map<String, Any?>, effectScope: DisposableEffectScope): DisposableEffectResult =
  effectScope.onDispose { }
