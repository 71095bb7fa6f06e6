/*
 * Builds a Compose screen for editing which staff roles may see or change each part of a car
 * record and its cost and income ledgers, then saves the choices over HTTP.
 * CashbookCarAuthorityPageBuilder owns the shared state: parsed route data, the bill-wide switch
 * map, the role columns, cached role auths, and the dirty and saving flags. A one-shot
 * LaunchedEffect fills that state from the route, loads authority according to the route type, and
 * merges the book's roles fetched from the server. Taps go through toggleRoleField, which uses
 * withDependencies to keep view and modify switches consistent. Saves go through onSaveClick,
 * which picks a request path by route type and builds most payloads with buildBillAuthority. The
 * header and the permission grid share one horizontal ScrollState, so the role columns scroll
 * together.
 */
package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.bookManagerService
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

private const val ROUTE_ROLES_EDIT = "pages/book/manage/contacts/roles/edit/edit"
private val logger = Logger("CarAuthority")

// Pairs each role's view field with its modify field for one section.
private fun viewModifyDependencies(
    getField: String,
    modifyField: String,
    suffix: String,
    extra: String? = null
): List<ViewModifyDependency> {
    // The first pair is the all-staff column, taken from getField and modifyField as given. The
    // other three pairs are built from suffix for the core-staff, getcar-person and sale-person
    // columns. For example, suffix "Detection" yields coreStaffGetDetection with
    // coreStaffModifyDetection, getcarPersonGetDetection with getcarPersonModifyDetection, and
    // salePersonGetDetection with salePersonModifyDetection.
    val rows = mutableListOf(
        ViewModifyDependency(getField, modifyField),
        ViewModifyDependency("coreStaffGet$suffix", "coreStaffModify$suffix"),
        ViewModifyDependency("getcarPersonGet$suffix", "getcarPersonModify$suffix"),
        ViewModifyDependency("salePersonGet$suffix", "salePersonModify$suffix")
    )
    // The extra view key is paired with the same modify key. withDependencies takes the first
    // matching pair, so toggling modifyField still resolves to the getField pair. Only turning
    // extra itself off reaches this pair, and that clears modifyField.
    if (extra != null) rows.add(ViewModifyDependency(extra, modifyField))
    return rows
}

/**
 * withDependencies scans this flat list for the toggled key, and the first pair whose view or
 * modify key matches wins. The price group is written out by hand because its modify keys follow
 * the onlyAllow…ModifyPrice pattern. The suffix helper would produce coreStaffModifyPrice instead
 * of onlyAllowCoreStaffModifyPrice.
 */
private val VIEW_MODIFY_DEPENDENCIES = listOf(
    listOf(
        ViewModifyDependency("getSaleMoney", "modifyPrice"),
        ViewModifyDependency("coreStaffGetSaleMoney", "onlyAllowCoreStaffModifyPrice"),
        ViewModifyDependency("getcarPersonGetSaleMoney", "onlyAllowGetcarPersonModifyPrice"),
        ViewModifyDependency("salePersonGetSaleMoney", "onlyAllowSalePersonModifyPrice")
    ),
    viewModifyDependencies("getCertificates", "modifyCertificates", "CertificatesImg"),
    viewModifyDependencies("getCondition", "modifyCondition", "ConditionImg"),
    viewModifyDependencies("getDetection", "modifyDetection", "Detection"),
    viewModifyDependencies("getGetcarInfo", "modifyGetcarInfo", "GetcarInfo"),
    viewModifyDependencies("getSaleInfo", "modifySaleInfo", "SaleInfo"),
    viewModifyDependencies("getMaintenance", "modifyMaintenance", "Maintenance"),
    viewModifyDependencies("getHeche", "modifyHeche", "Heche")
).flatten()

/**
 * There are eight entries: four for the cost ledger and then four for the income ledger, one per
 * grid column. Each entry holds that column's six ledger switches: the view and modify keys for
 * own bills, same-group bills and all bills. withDependencies uses them for chained enabling and
 * clearing.
 */
private val LEDGER_DEPENDENCIES = listOf(
    LedgerDependencyFields("onlyAllowStaffGetOwnerCost", "onlyAllowStaffOwnerCost", "onlyAllowStaffGetGroupCost", "onlyAllowStaffGroupCost", "getCost", "modifyCost"),
    LedgerDependencyFields("onlyAllowCoreStaffGetOwnerCost", "onlyAllowCoreStaffOwnerCost", "onlyAllowCoreStaffGetGroupCost", "onlyAllowCoreStaffGroupCost", "onlyAllowCoreStaffGetCost", "onlyAllowCoreStaffModifyCost"),
    LedgerDependencyFields("onlyAllowGetcarPersonGetOwnerCost", "onlyAllowGetcarPersonOwnerCost", "onlyAllowGetcarPersonGetGroupCost", "onlyAllowGetcarPersonGroupCost", "getcarPersonGetCost", "onlyAllowGetcarPersonModifyCost"),
    LedgerDependencyFields("onlyAllowSalePersonGetOwnerCost", "onlyAllowSalePersonOwnerCost", "onlyAllowSalePersonGetGroupCost", "onlyAllowSalePersonGroupCost", "salePersonGetCost", "onlyAllowSalePersonModifyCost"),
    LedgerDependencyFields("onlyAllowStaffGetOwnerSale", "onlyAllowStaffOwnerSale", "onlyAllowStaffGetGroupSale", "onlyAllowStaffGroupSale", "getSale", "modifySale"),
    LedgerDependencyFields("onlyAllowCoreStaffGetOwnerSale", "onlyAllowCoreStaffOwnerSale", "onlyAllowCoreStaffGetGroupSale", "onlyAllowCoreStaffGroupSale", "onlyAllowCoreStaffGetSale", "onlyAllowCoreStaffModifySale"),
    LedgerDependencyFields("onlyAllowGetcarPersonGetOwnerSale", "onlyAllowGetcarPersonOwnerSale", "onlyAllowGetcarPersonGetGroupSale", "onlyAllowGetcarPersonGroupSale", "getcarPersonGetSale", "onlyAllowGetcarPersonModifySale"),
    LedgerDependencyFields("onlyAllowSalePersonGetOwnerSale", "onlyAllowSalePersonOwnerSale", "onlyAllowSalePersonGetGroupSale", "onlyAllowSalePersonGroupSale", "salePersonGetSale", "onlyAllowSalePersonModifySale")
)

/**
 * Route entry that forwards its parameters to the shared builder. The builder's modifier parameter
 * keeps its default.
 */
@Composable
fun Authority(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}

// Composable entry points for the car authority pages. Each one forwards its
// parameters and callbacks to the shared builder, which is declared elsewhere in the file.
@Composable
fun BookCarAuthorityAuthorityPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _,_ -> }
) {
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AuthorityPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _,_ -> }
) {
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}

// Authority editing page: sets up the remembered state, loads the route state and role
// permissions, plays a one-time horizontal scroll hint, and lays out the nav bar, the car
// header, the role permission grid and the bottom bar.
@Composable
fun CashbookCarAuthorityPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // This scope runs the save requests, the three-second tap lock and the delayed back
    // navigation. Because it is tied to this composition, those coroutines are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Lambdas and coroutines that outlive one recomposition read these State holders. For example,
    // finishAfterSuccess calls onBack after a one-second delay, and it should get the newest
    // callback rather than the one captured on the first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val horizontalState = rememberScrollState()
    val verticalState = rememberScrollState()
    // Used only to turn the 52dp scroll hint into pixels.
    val density = LocalDensity.current
    // This flag is not keyed on params, so it survives a params change, and the load body below
    // runs at most once while this page stays composed.
    var initialized by remember {
        mutableStateOf(false)
    }
    // Starts as an empty AuthorityRouteState and is replaced as soon as the load effect parses
    // params.
    val routeState = remember {
        mutableStateOf(AuthorityRouteState())
    }
    // Bill-wide switch map. The columns of roles with id <= 0 read and write it, while roles with
    // a positive id keep their own auth map. It is seeded with defaultAuthorityValues, so the four
    // stock-visibility switches start on.
    val auth = remember {
        mutableStateOf(defaultAuthorityValues())
    }
    // One grid column per entry. It starts with the four built-in roles; the book's own roles are
    // appended during loading and again after fetchRoles.
    val roles = remember {
        mutableStateOf(defaultRoles())
    }
    // Last known auth maps of the book's own roles. syncRolesWithAuth and fetchRoles read it to
    // restore a role's switches whenever the role list is rebuilt.
    val cachedRoleAuths = remember {
        mutableStateOf(emptyList<AuthorityRoleState>())
    }
    // Dirty flag passed to the bottom bar as active. It is set by every toggle, and at load time
    // for the "设置" and "分享" types, so those two start with active buttons.
    val isModify = remember {
        mutableStateOf(false)
    }
    // True while a save request runs. It disables the bottom buttons and makes onSaveClick return
    // early.
    val saving = remember {
        mutableStateOf(false)
    }
    // Short tap lock set synchronously by onSaveClick and cleared three seconds later.
    val navigateLocked = remember {
        mutableStateOf(false)
    }
    // Keyed on params, so a new params map starts it at false again. The scroll hint and
    // rememberHasUnsavedChanges receive it.
    val formInitialized = remember(params) {
        mutableStateOf(false)
    }
    // Keyed on params like formInitialized, so the hint plays at most once for each route.
    val roleScrollHintPlayed = remember(params) {
        mutableStateOf(false)
    }
    // The steps run in a fixed order: parse params, apply any authority carried in the route, add
    // the book's roles, load by type, fetch server roles, and only then set formInitialized.
    // Setting it last means the hint effect and the unsaved-change tracker see true only after the
    // form holds loaded data.
    LaunchedEffect(params) {
        if (initialized) return@LaunchedEffect
        initialized = true
        val nextState = params.toRouteState()
        routeState.value = nextState
        // Applying the authority carried in the route first shows it before any network call
        // returns. The type-specific loads below may still replace it.
        nextState.billAuthority()?.let {
            applyAuthority(auth, cachedRoleAuths, roles, it)
        }
        // Book roles with id <= 0 are dropped, and each kept role starts with defaultRoleAuth,
        // where every switch is off. The list is rebuilt from fresh built-ins plus these roles,
        // and syncRolesWithAuth drops duplicate ids and takes cached auth where ids match. For
        // example, [{id:7}, {id:7}, {id:0}] yields the four built-ins plus a single column for 7.
        // An empty roles list leaves the roles state untouched.
        nextState.book["roles"].asMapList().takeIf { it.isNotEmpty() }?.mapNotNull { item ->
            val id = item["id"].asLong()
            if (id <= 0L) return@mapNotNull null
            AuthorityRoleState(id, item["role"].asString(), defaultRoleAuth())
        }?.let {
            roles.value = syncRolesWithAuth(defaultRoles() + it, cachedRoleAuths.value)
        }
        // "修改" loads the bill's saved authority. It falls back to defaults only when the route
        // carried no authority, which is the useDefault argument. Every other type, including
        // unknown ones, loads the defaults.
        when (nextState.type) {
            "修改" -> loadBillAuthorityForModify(
                routeState,
                auth,
                cachedRoleAuths,
                roles,
                nextState.billAuthority() == null,
            )
            "设置", "分享" -> {
                loadDefaultAuthority(routeState, auth, cachedRoleAuths, roles)
                isModify.value = true
            }
            else -> loadDefaultAuthority(routeState, auth, cachedRoleAuths, roles)
        }
        if (nextState.type == "设置" || nextState.type == "分享") {
            isModify.value = true
        }
        // Runs after the type-specific load so that the cached role auths filled by that load are
        // available when the server roles are merged.
        fetchRoles(routeState, roles, cachedRoleAuths)
        formInitialized.value = true
    }
    // Nudges the role columns once so the user notices they scroll horizontally.
    LaunchedEffect(formInitialized.value, roles.value.size, horizontalState.maxValue) {
        if (!formInitialized.value || roleScrollHintPlayed.value) return@LaunchedEffect
        if (horizontalState.maxValue <= 0) return@LaunchedEffect
        // If the user has already scrolled or is scrolling after the pause, the hint is skipped
        // without being marked as played.
        delay(350)
        if (horizontalState.value != 0 || horizontalState.isScrollInProgress) return@LaunchedEffect
        // Marked before animating, so a restart triggered during the animation cannot play the
        // hint again.
        roleScrollHintPlayed.value = true
        // The nudge is capped at the scroll range. For example, at density 3, 52dp is 156px; with
        // a maxValue of 100 the columns move 100px, then return to 0 after a 90ms pause.
        val nudge = minOf(with(density) { 52.dp.toPx() }.toInt(), horizontalState.maxValue)
        horizontalState.animateScrollTo(nudge, animationSpec = tween(420))
        delay(90)
        horizontalState.animateScrollTo(0, animationSpec = tween(420))
    }
    // The result drives both the NavBar's confirm-before-leaving prompt and the PromptBlockEffect
    // below.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(auth.value, roles.value),
        formInitialized.value,
        params,
    )
    // While hasUnsavedChanges is true, this registers a prompt block under the owner key
    // "car-authority" with the given reason.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-authority"),
        blocked = hasUnsavedChanges,
        reason = "车辆权限编辑中",
    )
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // If the user chooses to save from the unsaved-changes prompt, the same onSaveClick
            // path as the bottom save button runs.
            NavBar(
                title = pageTitle(routeState),
                onBackClick = latestOnBack.value,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    onSaveClick(
                        scope,
                        routeState,
                        saving,
                        navigateLocked,
                        auth,
                        roles,
                        latestOnBack,
                    )
                },
            )
            // The car header appears only when the route supplied a non-blank carSystem. Each of
            // its fields is read from billData by the header helpers at the end of the file.
            if (routeState.value.carSystem.isNotBlank()) {
                CarSystemHeader(
                    text = routeState.value.carSystem,
                    billType = routeState.value.headerBillType(),
                    firstLicenceDate = routeState.value.headerFirstLicenceDate(),
                    departureDate = routeState.value.headerDepartureDate(),
                    seatCount = routeState.value.headerSeatCount(),
                    price = routeState.value.headerPrice(),
                )
            }
            // Receives the same horizontalState as the grid below, so the role names stay above
            // their toggle columns while scrolling.
            AuthorityHeader(
                roles = roles.value,
                horizontalState = horizontalState,
                onAddRole = { onAddRole(routeState, latestOnNavigate) },
            )
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            // A null entry in rows is a section break. It is drawn as a 3dp grey spacer both here
            // and in AuthorityTitleColumn, so the title column and the grid keep identical
            // heights.
            val rows = visibleRows(routeState)
            // weight(1f) fills the space between the header and the bottom bar. The vertical
            // scroll wraps both the fixed title column and the grid, so they scroll vertically as
            // one, while only the grid scrolls horizontally.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(verticalState)
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                AuthorityTitleColumn(rows)
                Column(modifier = Modifier.horizontalScroll(horizontalState)) {
                    rows.forEachIndexed { index, row ->
                        if (row == null) {
                            // The separator is as wide as all role columns plus the add-role cell,
                            // so it spans the full horizontal scroll content.
                            Spacer(
                                modifier = Modifier
                                    .width(totalRoleWidth(roles.value))
                                    .height(3.dp)
                                    .background(colorResource(R.color.color_F0F0F0)),
                            )
                        } else {
                            // Toggles are disabled when the bill is closed or when the route names
                            // a target identity. The bottom divider uses the same rule as the
                            // title column's right border, so the two sides stay in step.
                            AuthorityPermissionRow(
                                config = row,
                                showBottomDivider = shouldShowAuthorityThinDivider(rows, index),
                                roles = roles.value,
                                auth = auth.value,
                                enabled = !routeState.value.closed && !hasTargetIdentity(routeState),
                                onToggle = { pos, key ->
                                    toggleRoleField(routeState, roles, auth, isModify, pos, key)
                                },
                            )
                        }
                    }
                    // Leaves 120dp of blank grey space after the last row, as wide as the grid
                    // content.
                    Spacer(
                        modifier = Modifier
                            .width(totalRoleWidth(roles.value))
                            .height(120.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                    )
                }
            }
            // setAll receives the same state holders as the save path, together with the scope and
            // the back callback.
            AuthorityBottomBar(
                type = routeState.value.type,
                isModify = isModify.value,
                saving = saving.value,
                onSetAll = { setAll(routeState, auth, roles, isModify, scope, saving, latestOnBack) },
                onSave = {
                    onSaveClick(
                        scope,
                        routeState,
                        saving,
                        navigateLocked,
                        auth,
                        roles,
                        latestOnBack,
                    )
                },
            )
        }
    }
}


/**
 * With no positive billId it does not call the network, and loads defaults only when useDefault is
 * set. Otherwise it posts the user and bill ids to bill/get/authority on the IO dispatcher. A 200
 * response whose data is a map goes to applyAuthority, while a 200 response without a data map
 * changes nothing. A non-200 code or a thrown exception, which is only logged, falls back to
 * defaults when useDefault is true. The list arguments are passed on in the same order they
 * arrive.
 */
private suspend fun loadBillAuthorityForModify(routeState: MutableState<AuthorityRouteState>, authState: MutableState<Map<String, Any?>>, roles: MutableState<List<AuthorityRoleState>>, defaultRoles: MutableState<List<AuthorityRoleState>>, useDefault: Boolean) {
    val billId = routeState.value.billId
    if (billId <= 0L) {
        if (useDefault) loadDefaultAuthority(routeState, authState, roles, defaultRoles)
        return
    }
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("bill/get/authority", mapOf("userId" to userService.user.userId, "billId" to routeState.value.billId))
        }
        if (res.responseCode() == 200) {
            val data = asMap(res["data"])
            if (data != null) applyAuthority(authState, roles, defaultRoles, data)
        } else if (useDefault) {
            loadDefaultAuthority(routeState, authState, roles, defaultRoles)
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] loadBillAuthorityForModify error", e.message)
        if (useDefault) loadDefaultAuthority(routeState, authState, roles, defaultRoles)
    }
}

/**
 * Both the book id and the user id must be positive, or the method returns without any request. On
 * a 200 response, the server becomes the source of the book's own roles: local entries with a
 * positive id are discarded and rebuilt from the server list. For example, local [four built-ins,
 * 7] and server [7, 9] become the four built-ins, then 7 and 9. Their names come from the server,
 * or from the cache when blank, and their auth comes from the cache or defaults. Any other code
 * leaves the roles untouched, and exceptions are only logged.
 */
private suspend fun fetchRoles(routeState: MutableState<AuthorityRouteState>, bookRoles: MutableState<List<AuthorityRoleState>>, roleList: MutableState<List<AuthorityRoleState>>) {
    val bookId = getBookId(routeState)
    val uid = userService.user.userId
    if (bookId <= 0L || uid <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("bookRole/get", mapOf("userId" to uid, "bookId" to bookId))
        }
        if (res.responseCode() == 200) {
            val data = asMap(res["data"])
            val serverRoles = asMapList(data?.get("roles"))
            // Keep roles not yet saved on the server, then append server roles that are not listed yet
            val localRoles = bookRoles.value.filterNot { it.id > 0L }.toMutableList()
            serverRoles.forEach { item ->
                val roleId = asLong(item["id"])
                // This check also skips a server id that is listed twice, and entries whose id is
                // not positive.
                if (roleId > 0L && localRoles.none { it.id == roleId }) {
                    val name = asString(item["role"])
                    val cached = roleList.value.find { it.id == roleId }
                    localRoles.add(
                        AuthorityRoleState(
                            id = roleId,
                            role = name.ifBlank { cached?.role ?: "" },
                            auth = cached?.auth ?: defaultRoleAuth()
                        )
                    )
                }
            }
            // The roles built above already carry cached auth. This pass mainly drops duplicate
            // built-in names and keeps the merge rules in one place.
            val merged = syncRolesWithAuth(localRoles, roleList.value)
            bookRoles.value = merged
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] fetchRoles error", e.message)
    }
}

/**
 * checkOverviewAuth gates every toggle, and an index outside the role list is ignored. The source
 * choice below mirrors the one in AuthorityPermissionRow, so the value flipped is the same one the
 * cell displays.
 */
private fun toggleRoleField(
    routeState: MutableState<AuthorityRouteState>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    billAuthority: MutableState<Map<String, Any?>>,
    dirty: MutableState<Boolean>,
    index: Int,
    field: String,
) {
    if (!checkOverviewAuth(routeState)) return
    if (index !in roleStates.value.indices) return
    val role = roleStates.value[index]
    // Roles without an id edit the bill-wide authority map instead of their own.
    val source = if (role.id <= 0L) billAuthority.value else role.auth
    // The switch is flipped from its current value as read by asBoolean.
    val next = !asBoolean(source[field])
    if (role.id <= 0L) {
        // withDependencies runs after the flip, so the switches it depends on or that depend on it
        // are corrected in the same assignment.
        billAuthority.value = withDependencies(billAuthority.value + (field to next), field, next)
    } else {
        val auth = withDependencies(role.auth + (field to next), field, next)
        // The role is replaced through copy, and a new list is assigned to the state instead of
        // being mutated. Assigning the state value is what notifies Compose. cachedRoleAuths is
        // not touched here.
        roleStates.value = roleStates.value.replaceAt(index, role.copy(auth = auth))
    }
    dirty.value = true
}

/**
 * Copies the bill-wide map and sets "roles" to the book's own roles, replacing any "roles" entry
 * already there. Only roles with a positive id are included, and seen keeps the first occurrence
 * of each id. The built-in columns are not listed, because their switches live in the bill-wide
 * map itself. For example, roles [four built-ins, 7, 7, 9] produce a roles list of 7 and 9.
 */
internal fun buildBillAuthority(
    billAuthority: MutableState<Map<String, Any?>>,
    roleStates: MutableState<List<AuthorityRoleState>>,
): Map<String, Any?> {
    val next = billAuthority.value.toMutableMap()
    val seen = mutableSetOf<Long>()
    next["roles"] = roleStates.value
        .mapNotNull { role ->
            if (role.id <= 0L || !seen.add(role.id)) null
            else mapOf(
                "id" to role.id,
                "role" to role.role,
                "auth" to role.auth,
            )
        }
    return next
}

/**
 * Posts the authority as the book's default for this bill. A non-200 code shows the server's msg,
 * or "设置失败" as the fallback, and returns false. Exceptions are not caught here and reach the
 * caller.
 */
internal suspend fun updateDefaultAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: Map<String, Any?>,
): Boolean {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "bill/modify/default/authority",
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to getBookId(routeState),
                "billId" to routeState.value.billId,
                "billAuthority" to authority,
            ),
        )
    }
    if (response.responseCode() != 200) {
        Uni.showToast(response.responseMessage("设置失败"))
        return false
    }
    return true
}

/**
 * Same request shape as updateDefaultAuthority, but to the all-bills endpoint. billAuthority is
 * omitted from the body when authority is null, and exceptions are not caught here.
 */
internal suspend fun updateAllBillAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: Map<String, Any?>?,
): Boolean {
    val params = mutableMapOf<String, Any?>(
        "userId" to userService.user.userId,
        "bookId" to getBookId(routeState),
        "billId" to routeState.value.billId,
    )
    if (authority != null) params["billAuthority"] = authority
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>("bill/modify/allBill/defaultAuthority", params)
    }
    if (response.responseCode() != 200) {
        Uni.showToast(response.responseMessage("设置失败"))
        return false
    }
    return true
}

/**
 * Waits one second, leaving the success toast on screen, and then calls the newest onBack through
 * the State. The coroutine runs in the page scope, so leaving the page earlier cancels it.
 */
internal fun finishAfterSuccess(
    scope: CoroutineScope,
    onBack: State<() -> Unit>,
    changed: Int,
) {
    scope.launch {
        delay(1000L)
        onBack.value()
    }
}


/**
 * The payload is built before the coroutine starts, so it captures the switches as they were at
 * the moment of the tap. The loading indicator is hidden on both the success path and the
 * exception path. The finally block always clears saving, whatever the outcome. Only a 200
 * response calls syncSavedAuthority and navigates back.
 */
private fun cashbookCarAuthorityPageBuilderModifyAuth(
    scope: CoroutineScope,
    authorityState: MutableState<Map<String, Any?>>,
    rolesState: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
) {
    val authority = buildBillAuthority(authorityState, rolesState)
    scope.launch {
        setSaving(savingState, true)
        Uni.showLoading("正在设置...")
        try {
            val res = withContext(Dispatchers.IO) { modifyAuthorityRequest(routeState, authority) }
            Uni.hideLoading()
            if (res.responseCode() == 200) {
                syncSavedAuthority(routeState, authority)
                Uni.showSuccessToast("设置成功")
                finishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showToast(res.responseMessage("设置失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] modifyAuth error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(savingState, false)
        }
    }
}

/**
 * Without billData the method shows a toast and returns before touching the saving flag. The
 * request starts as a copy of billData, and userId, bookId, billAuthority and, only when positive,
 * billId are written over it. So when the route's billId is 0, any billId already inside billData
 * is sent unchanged.
 */
private fun cashbookCarAuthorityPageBuilderSetAuth(
    scope: CoroutineScope,
    routeState: MutableState<AuthorityRouteState>,
    authorityState: MutableState<Map<String, Any?>>,
    rolesState: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    val context = routeState.value
    val billData = context.billData
    if (billData == null) {
        Uni.showToast("数据异常")
        return
    }
    val authority = buildBillAuthority(authorityState, rolesState)
    val request = billData.toMutableMap().apply {
        put("userId", getUserService().user.userId)
        put("bookId", getBookId(routeState))
        if (routeState.value.billId > 0L) {
            put("billId", routeState.value.billId)
        }
        put("billAuthority", authority)
    }
    scope.launch {
        setSaving(savingState, true)
        Uni.showLoading("正在保存账单")
        try {
            val res = withContext(Dispatchers.IO) { setAuthorityRequest(request) }
            Uni.hideLoading()
            if (res.responseCode() == 200) {
                // The saved bill may come nested under "bill" or as the data object itself
                val data = asMap(res["data"])
                val bill = data?.let { asMap(it["bill"]) ?: it }
                syncSavedAuthority(routeState, authority, bill)
                Uni.showSuccessToast("保存成功")
                finishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showToast(res.responseMessage("保存失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] setAuth error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(savingState, false)
        }
    }
}


/**
 * Unlike the set and modify paths, it passes the state holders to shareCarRequest, so their values
 * are read when the request runs on IO rather than at the moment of the tap. A non-200 code shows
 * a fail toast with the server's msg, or "复制失败" as the fallback.
 */
private fun shareCar(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    auth: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    latestOnBack: State<() -> Unit>,
) {
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在复制车辆")
        try {
            val map = withContext(Dispatchers.IO) { shareCarRequest(routeState, auth, roles) }
            Uni.hideLoading()
            if (map.responseCode() == 200) {
                Uni.showSuccessToast("复制成功")
                finishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showFailToast(map.responseMessage("复制失败"))
            }
        } catch (exception: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] shareCar error", exception.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(saving, false)
        }
    }
}

/**
 * The saving flag only turns true inside the launched save coroutine, so the lock, which is set
 * synchronously, is what stops a second tap in the gap before that. The lock is cleared after
 * three seconds whether or not the request has finished. Unknown types take the same path as "设置".
 */
private fun onSaveClick(
    scope: CoroutineScope,
    routeState: MutableState<AuthorityRouteState>,
    saving: MutableState<Boolean>,
    navigateLocked: MutableState<Boolean>,
    auth: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(routeState) || saving.value || navigateLocked.value) return
    // Ignore repeated taps for three seconds.
    navigateLocked.value = true
    scope.launch {
        delay(3000L)
        navigateLocked.value = false
    }
    when (routeState.value.type) {
        "设置" -> cashbookCarAuthorityPageBuilderSetAuth(scope, routeState, auth, roles, saving, latestOnBack)
        "分享" -> shareCar(scope, saving, routeState, auth, roles, latestOnBack)
        "修改" -> cashbookCarAuthorityPageBuilderModifyAuth(scope, auth, roles, saving, routeState, latestOnBack)
        "默认" -> setDefault(scope, auth, roles, saving, routeState, latestOnBack)
        else -> cashbookCarAuthorityPageBuilderSetAuth(scope, routeState, auth, roles, saving, latestOnBack)
    }
}

/**
 * The VIP status is read from book.vip.status, with book.vipStatus and then the book service's
 * value passed as fallbacks. The status "未开通" shows a modal whose confirm button opens the VIP
 * payment page. Next, the role is read from the target when hasTargetIdentity is true, otherwise
 * from the book, with the same style of fallbacks. Only "管理员", or a book whose roleModify is true,
 * may continue to the role editor, which receives the book id.
 */
private fun onAddRole(
    routeState: MutableState<AuthorityRouteState>,
    navigatorState: State<(String, Map<String, Any>) -> Unit>,
) {
    val vip = asMap(routeState.value.book["vip"])
    val vipStatus = asString(vip?.get("status"), asString(routeState.value.book["vipStatus"], bookManagerService.book.vipStatus))
    if (vipStatus == "未开通") {
        Uni.showModal(content = "您的账号不是VIP系统无法自定义身份！请升级VIP系统之后再操作", showCancel = true, confirmText = "去升级", cancelText = "取消") { result ->
            if (result.confirm) navigatorState.value("pages/payment/vip/vip", emptyMap())
        }
        return
    }

    val identity = if (hasTargetIdentity(routeState)) {
        asString(routeState.value.target?.get("bookRole"), asString(routeState.value.book["bookRole"], bookManagerService.book.bookRole))
    } else {
        asString(routeState.value.book["bookRole"], bookManagerService.book.bookRole)
    }
    val roleModify = asBoolean(routeState.value.book["roleModify"], false)
    if (identity != "管理员" && !roleModify) {
        Uni.showModal(content = "您暂无自定义身份权限！请联系账本管理员给您开通权限之后再操作", showCancel = false)
        return
    }

    navigatorState.value("pages/book/manage/contacts/roles/edit/edit", mapOf("bookId" to getBookId(routeState)))
}

// Header row of the authority table: a fixed title cell, then a horizontally scrolling row
// holding one column per role followed by the add-role cell.
@Composable
private fun AuthorityHeader(
    roles: List<AuthorityRoleState>,
    horizontalState: ScrollState,
    onAddRole: () -> Unit
) {
    // The title cell and the scrolling area sit side by side in one full-width row, in the same
    // arrangement as the grid below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses titleColumnWidth, the same width as AuthorityTitleColumn, so the header lines up
        // with the grid below. Its right border separates it from the role columns.
        Box(
            modifier = Modifier
                .width(titleColumnWidth())
                .height(40.dp)
                .authorityCellBorder(color = colorResource(R.color.color_DCDCDC), right = true),
            contentAlignment = Alignment.CenterEnd
        ) {
            Text(
                text = "员工身份",
                modifier = Modifier
                    .width(85.dp)
                    .padding(horizontal = 5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
        }

        // weight(1f) gives the scrolling area whatever width the title cell leaves.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(horizontalState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each header cell uses roleColumnWidth(roles.size), the same width as ToggleCell, so
            // each name sits above its column of toggles.
            roles.forEachIndexed { index, role ->
                Row(
                    modifier = Modifier
                        .width(roleColumnWidth(roles.size))
                        .height(40.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first two roles are marked as belonging to this car.
                    if (index == 0 || index == 1) {
                        // Grey bold prefix shown only in the first two columns, which share their
                        // cell width with the role name.
                        Text(
                            text = "此车",
                            modifier = Modifier.padding(end = 2.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Because of the prefix, the names in the first two columns shrink from 12sp
                    // down to 8sp in 0.5sp steps and are clipped. Names in the other columns keep
                    // 12sp and end in an ellipsis.
                    if (index == 0 || index == 1) {
                        Text(
                            text = displayRoleName(role.role),
                            color = colorResource(R.color.color_333333),
                            fontSize = 12.sp,
                            autoSize = TextAutoSize.StepBased(8.sp, 12.sp, 0.5.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    } else {
                        Text(
                            text = displayRoleName(role.role),
                            color = colorResource(R.color.color_333333),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // The add-role cell uses customColumnWidth, matching the trailing "-" cell of each
            // permission row, so totalRoleWidth covers it.
            Box(
                modifier = Modifier
                    .width(customColumnWidth())
                    .height(40.dp)
                    .clickable { onAddRole() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "+自定义身份",
                    color = colorResource(R.color.color_C40000),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Fixed left column of the grid. Each row is a numbered title cell, and each null entry is a 3dp
 * grey spacer. Cell heights come from rowHeight, the same function AuthorityPermissionRow uses, so
 * the title column and the grid keep matching heights.
 */
@Composable
internal fun AuthorityTitleColumn(rows: List<AuthorityRowConfig?>) {
    Column(
        modifier = Modifier
            .width(titleColumnWidth())
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Null entries are section separators and are not numbered.
        var displayIndex = 0
        rows.forEachIndexed { index, row ->
            if (row == null) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(colorResource(R.color.color_F0F0F0)),
                )
            } else {
                // Counts only real rows, so numbering runs on across separators. For example, rows
                // [A, B, null, C] are numbered 1, 2, 3. Every cell gets a bottom border. The right
                // border follows shouldShowAuthorityThinDivider and is omitted just before a
                // separator.
                displayIndex++
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight(row.title))
                        .background(colorResource(R.color.color_FFFFFF))
                        .authorityCellBorder(
                            color = colorResource(R.color.color_DCDCDC),
                            right = shouldShowAuthorityThinDivider(rows, index),
                            bottom = true,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = displayIndex.toString(),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 4.dp, top = 2.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 15.dp, end = 10.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            text = row.title,
                            color = colorResource(R.color.color_333333),
                            fontSize = 11.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 14.sp,
                        )
                        // The first two rows carry an extra subtitle line.
                        if (index == 0 || index == 1) {
                            // One clipped, non-wrapping line under the first two titles; its text
                            // is right-aligned to match the titles.
                            Text(
                                text = "(基础信息+车辆照片)",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 2.dp),
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = 8.sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Clip,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * The authority screen's permission row built from a list of roles,
 * and the toggle cell that each role column shows.
 */

@Composable
private fun AuthorityPermissionRow(
    config: AuthorityRowConfig,
    showBottomDivider: Boolean,
    roles: List<AuthorityRoleState>,
    auth: Map<String, Any?>,
    enabled: Boolean,
    onToggle: (Int, String) -> Unit,
) {
    // The width is totalRoleWidth, matching the header's scroll content. The height comes from
    // rowHeight for this title, so the row lines up with its title cell.
    Row(
        modifier = Modifier
            .width(totalRoleWidth(roles))
            .height(rowHeight(config.title))
            .background(colorResource(id = R.color.color_FFFFFF))
            .authorityCellBorder(
                colorResource(id = R.color.color_DCDCDC),
                bottom = showBottomDivider,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        roles.forEachIndexed { index, roleState ->

            // Roles without a saved id read the built-in field at their column; saved roles use the custom field.
            val fieldId = if (roleState.id > 0) {
                config.customField
            } else {
                // Built-in columns take the key at their own position. For example, column 2 of
                // the "tosold" row reads "onlyAllowCoreStaffTosold". A column past the end of
                // fields uses customField. A role with a positive id in column 5 of that row reads
                // its own auth under "tosold".
                config.fields.getOrElse(index) { config.customField }
            }

            // A role with a positive id reads its own auth map; other columns read the bill-wide
            // map. toggleRoleField chooses its source the same way.
            val checked = (if (roleState.id > 0) roleState.auth[fieldId] else auth[fieldId]).asBoolean()
            // The click lambda is remembered by onToggle, index and fieldId, so the cell receives
            // the same lambda as long as those three are unchanged.
            ToggleCell(
                checked = checked,
                enabled = enabled,
                width = roleColumnWidth(roles.size),
                onClick = remember(onToggle, index, fieldId) { { onToggle(index, fieldId) } }
            )
        }
        // Trailing placeholder under the add-role header cell, using the display service's scaled
        // 12sp font size.
        Box(
            modifier = Modifier
                .width(customColumnWidth())
                .height(rowHeight(title = config.title)),
            contentAlignment = Alignment.Center
        ) {

            Text(
                text = "-",
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }

}

/**
 * The whole full-height cell is clickable and calls onClick. One of two drawables, 40 by 22 dp,
 * shows the checked state.
 */
@Composable
internal fun ToggleCell(
    checked: Boolean,
    enabled: Boolean,
    width: Dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clickable(
                onClick = remember(onClick) { { onClick() } }
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 40.dp, height = 22.dp)
        )
    }
}

// Bottom action bar: an optional "apply to all vehicles" button for the modify mode, then the save button.
@Composable
internal fun AuthorityBottomBar(
    type: String,
    isModify: Boolean,
    saving: Boolean,
    onSetAll: () -> Unit,
    onSave: () -> Unit,
) {
    // The positional true in authorityCellBorder is the top flag, so the bar has a divider along
    // its top edge. navigationBarsPadding keeps the buttons above the system navigation bar.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
            .authorityCellBorder(colorResource(R.color.color_DCDCDC), true)
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp)
            .navigationBarsPadding(),
    ) {
        // Only the "修改" type shows the second button, orange, which calls onSetAll. The two
        // buttons share the row equally through weight(1f).
        if (type == "修改") {
            AuthorityButton("设置成所有车辆权限", enabled = !saving, active = isModify, colorRes = R.color.color_F68B00, modifier = Modifier.weight(1f), onClick = onSetAll)
            Spacer(Modifier.width(10.dp))
        }
        // "修改", "设置" and any unknown type all fall into the else label.
        val label = when (type) {
            "默认" -> "保存"
            "分享" -> "设置成新账本当前车辆权限"
            else -> "设置成当前车辆权限"
        }
        AuthorityButton(label, enabled = !saving, active = isModify, colorRes = R.color.color_C40000, modifier = Modifier.weight(1f), onClick = onSave)
    }
}

/**
 * The colour and the clickability follow different rules. The fill is colorRes only when both
 * active and enabled are true; otherwise it is grey. Clicks depend on enabled alone, so a grey
 * button whose active is false still responds while not saving. The label uses the display
 * service's scaled 15sp font size.
 */
@Composable
internal fun AuthorityButton(
    text: String,
    enabled: Boolean,
    active: Boolean,
    colorRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(colorResource(if (active && enabled) colorRes else R.color.color_A9A9A9))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Text(
            text,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

/** Editable staff: id, name, secret, visible */
data class AuthorityEmployeeState(
    val id: String,
    val name: String,
    val secret: String,
    val visible: Boolean,
)

/** Preset role names offered in the roles dialog */
val PRESET_AUTHORITY_ROLE_NAMES: List<String> = listOf(
    "登记人",
    "销售人",
    "收车人",
    "能干活的",
    "老员工",
    "新员工",
    "实习生",
)

/** Label for a row visible only to the person in the given role */
fun authLabelPersonOnly(roleLabel: String): String = "当前仅能看到自己（$roleLabel 为个人）"

/** Label for a row mostly governed by this entry; optional suffix wrapped in {{ }} */
fun authLabelMostByThis(roleLabel: String, suffix: String = ""): String {
    // Shared wording that the optional suffix is appended to.
    val core = "当前能看到多数根据本条（$roleLabel 为个人，总务为全部）"
    // A blank suffix returns the core text alone. Otherwise the suffix is appended in double
    // braces, so a suffix "Y" adds "{{ Y }}" to the end.
    return if (suffix.isBlank()) core else "$core{{ $suffix }}"
}

/** Label for a row visible to the person or the general staff */
fun authLabelPersonOrStaff(roleLabel: String): String = "当前能看到自己或总务（$roleLabel 和总务）"

/**
 * Builds the label from the given role label, following the same pattern as the label helpers
 * above.
 */
fun authLabelPersonOrAll(roleLabel: String): String = "当前能看到自己或全部（$roleLabel 和总务）"

fun authLabelOnlyAllowAll(): String = "当前仅总务可用"

data class AuthorityProfileUi(
    val relateUserName: String?,
)

/** Row registry: per-role fields plus the fallback field of each row; null marks a section break */
internal fun authorityRows(firstTitle: String): List<AuthorityRowConfig?> = listOf(
    AuthorityRowConfig(
        firstTitle,
        listOf(
            "allowGetcarPersonStaffGetStockcar",
            "allowSalePersonStaffGetStockcar",
            "allowCoreStaffGetStockcar",
            "allowAllStaffGetStockcar",
        ),
        "allowAllStaffGetStockcar",
    ),
    AuthorityRowConfig(
        "允许在已售里查看此车",
        listOf(
            "allowGetcarPersonStaffGetcar",
            "allowSalePersonStaffGetcar",
            "allowCoreStaffGetcar",
            "allowAllStaffGetcar",
        ),
        "allowAllStaffGetcar",
    ),
    null,
    AuthorityRowConfig(
        "允许把车辆改成已售/改成库存",
        listOf(
            "onlyAllowGetcarPersonTosold",
            "onlyAllowSalePersonTosold",
            "onlyAllowCoreStaffTosold",
            "tosold",
        ),
        "tosold",
    ),
    AuthorityRowConfig(
        "设置\"车辆标价\"",
        listOf(
            "onlyAllowGetcarPersonModifyPrice",
            "onlyAllowSalePersonModifyPrice",
            "onlyAllowCoreStaffModifyPrice",
            "modifyPrice",
        ),
        "modifyPrice",
    ),
    null,
    AuthorityRowConfig(
        "修改\"基础信息\"",
        listOf(
            "getcarPersonModifyBasicInfo",
            "salePersonModifyBasicInfo",
            "coreStaffModifyBasicInfo",
            "modifyBasicInfo",
        ),
        "modifyBasicInfo",
    ),
    AuthorityRowConfig(
        "修改基础信息里的“收车人”和“销售人”",
        listOf(
            "getcarPersonModifyPerson",
            "salePersonModifyPerson",
            "coreStaffModifyPerson",
            "modifyPerson",
        ),
        "modifyPerson",
    ),
    AuthorityRowConfig(
        "修改\"车辆照片\"",
        listOf("getcarPersonModifyCarImg", "salePersonModifyCarImg", "coreStaffModifyCarImg", "modifyCarImg"),
        "modifyCarImg",
    ),
    AuthorityRowConfig(
        "查看\"证件照片\"",
        listOf(
            "getcarPersonGetCertificatesImg",
            "salePersonGetCertificatesImg",
            "coreStaffGetCertificatesImg",
            "getCertificates",
        ),
        "getCertificates",
    ),
    AuthorityRowConfig(
        "修改\"证件照片\"",
        listOf(
            "getcarPersonModifyCertificatesImg",
            "salePersonModifyCertificatesImg",
            "coreStaffModifyCertificatesImg",
            "modifyCertificates",
        ),
        "modifyCertificates",
    ),
    AuthorityRowConfig(
        "查看\"其他照片\"",
        listOf(
            "getcarPersonGetConditionImg",
            "salePersonGetConditionImg",
            "coreStaffGetConditionImg",
            "getCondition",
        ),
        "getCondition",
    ),
    AuthorityRowConfig(
        "修改\"其他照片\"",
        listOf(
            "getcarPersonModifyConditionImg",
            "salePersonModifyConditionImg",
            "coreStaffModifyConditionImg",
            "modifyCondition",
        ),
        "modifyCondition",
    ),
    AuthorityRowConfig(
        "查看\"检测报告\"",
        listOf(
            "getcarPersonGetDetection",
            "salePersonGetDetection",
            "coreStaffGetDetection",
            "getDetection",
        ),
        "getDetection",
    ),
    AuthorityRowConfig(
        "修改\"检测报告\"",
        listOf(
            "getcarPersonModifyDetection",
            "salePersonModifyDetection",
            "coreStaffModifyDetection",
            "modifyDetection",
        ),
        "modifyDetection",
    ),
    null,
    AuthorityRowConfig(
        "查看\"收车客户\"",
        listOf(
            "getcarPersonGetGetcarInfo",
            "salePersonGetGetcarInfo",
            "coreStaffGetGetcarInfo",
            "getGetcarInfo",
        ),
        "getGetcarInfo",
    ),
    AuthorityRowConfig(
        "修改\"收车客户\"",
        listOf(
            "getcarPersonModifyGetcarInfo",
            "salePersonModifyGetcarInfo",
            "coreStaffModifyGetcarInfo",
            "modifyGetcarInfo",
        ),
        "modifyGetcarInfo",
    ),
    AuthorityRowConfig(
        "查看\"销售客户\"",
        listOf(
            "getcarPersonGetSaleInfo",
            "salePersonGetSaleInfo",
            "coreStaffGetSaleInfo",
            "getSaleInfo",
        ),
        "getSaleInfo",
    ),
    AuthorityRowConfig(
        "修改\"销售客户\"",
        listOf(
            "getcarPersonModifySaleInfo",
            "salePersonModifySaleInfo",
            "coreStaffModifySaleInfo",
            "modifySaleInfo",
        ),
        "modifySaleInfo",
    ),
    AuthorityRowConfig(
        "查看出险记录、维保记录、里程记录、电池报告",
        listOf(
            "getcarPersonGetMaintenance",
            "salePersonGetMaintenance",
            "coreStaffGetMaintenance",
            "getMaintenance",
        ),
        "getMaintenance",
    ),
    AuthorityRowConfig(
        "修改出险记录、维保记录、里程记录、电池报告",
        listOf(
            "getcarPersonModifyMaintenance",
            "salePersonModifyMaintenance",
            "coreStaffModifyMaintenance",
            "modifyMaintenance",
        ),
        "modifyMaintenance",
    ),
    null,
    AuthorityRowConfig(
        "允许记成本",
        listOf("onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost", "onlyAllowCoreStaffCost", "onlyAllowStaffCost"),
        "onlyAllowStaffCost",
    ),
    AuthorityRowConfig(
        "允许查看自己记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGetOwnerCost",
            "onlyAllowSalePersonGetOwnerCost",
            "onlyAllowCoreStaffGetOwnerCost",
            "onlyAllowStaffGetOwnerCost",
        ),
        "onlyAllowStaffGetOwnerCost",
    ),
    AuthorityRowConfig(
        "允许修改自己记的成本账单",
        listOf(
            "onlyAllowGetcarPersonOwnerCost",
            "onlyAllowSalePersonOwnerCost",
            "onlyAllowCoreStaffOwnerCost",
            "onlyAllowStaffOwnerCost",
        ),
        "onlyAllowStaffOwnerCost",
    ),
    AuthorityRowConfig(
        "允许查看同组身份其他员工记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGetGroupCost",
            "onlyAllowSalePersonGetGroupCost",
            "onlyAllowCoreStaffGetGroupCost",
            "onlyAllowStaffGetGroupCost",
        ),
        "onlyAllowStaffGetGroupCost",
    ),
    AuthorityRowConfig(
        "允许修改同组身份其他员工记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGroupCost",
            "onlyAllowSalePersonGroupCost",
            "onlyAllowCoreStaffGroupCost",
            "onlyAllowStaffGroupCost",
        ),
        "onlyAllowStaffGroupCost",
    ),
    AuthorityRowConfig(
        "允许查看此车所有成本账单",
        listOf(
            "getcarPersonGetCost",
            "salePersonGetCost",
            "onlyAllowCoreStaffGetCost",
            "getCost",
        ),
        "getCost",
    ),
    AuthorityRowConfig(
        "允许修改此车所有成本账单",
        listOf(
            "onlyAllowGetcarPersonModifyCost",
            "onlyAllowSalePersonModifyCost",
            "onlyAllowCoreStaffModifyCost",
            "modifyCost",
        ),
        "modifyCost",
    ),
    AuthorityRowConfig(
        "允许删除此车成本账单",
        listOf("onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost", "onlyAllowCoreStaffDelCost", "delCost"),
        "delCost",
    ),
    null,
    AuthorityRowConfig(
        "允许记收入",
        listOf("onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale", "onlyAllowCoreStaffSale", "onlyAllowStaffSale"),
        "onlyAllowStaffSale",
    ),
    AuthorityRowConfig(
        "允许查看自己记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGetOwnerSale",
            "onlyAllowSalePersonGetOwnerSale",
            "onlyAllowCoreStaffGetOwnerSale",
            "onlyAllowStaffGetOwnerSale",
        ),
        "onlyAllowStaffGetOwnerSale",
    ),
    AuthorityRowConfig(
        "允许修改自己记的收入账单",
        listOf(
            "onlyAllowGetcarPersonOwnerSale",
            "onlyAllowSalePersonOwnerSale",
            "onlyAllowCoreStaffOwnerSale",
            "onlyAllowStaffOwnerSale",
        ),
        "onlyAllowStaffOwnerSale",
    ),
    AuthorityRowConfig(
        "允许查看同组身份其他员工记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGetGroupSale",
            "onlyAllowSalePersonGetGroupSale",
            "onlyAllowCoreStaffGetGroupSale",
            "onlyAllowStaffGetGroupSale",
        ),
        "onlyAllowStaffGetGroupSale",
    ),
    AuthorityRowConfig(
        "允许修改同组身份其他员工记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGroupSale",
            "onlyAllowSalePersonGroupSale",
            "onlyAllowCoreStaffGroupSale",
            "onlyAllowStaffGroupSale",
        ),
        "onlyAllowStaffGroupSale",
    ),
    AuthorityRowConfig(
        "允许查看此车所有收入账单",
        listOf("getcarPersonGetSale", "salePersonGetSale", "onlyAllowCoreStaffGetSale", "getSale"),
        "getSale",
    ),
    AuthorityRowConfig(
        "允许修改此车所有收入账单",
        listOf(
            "onlyAllowGetcarPersonModifySale",
            "onlyAllowSalePersonModifySale",
            "onlyAllowCoreStaffModifySale",
            "modifySale",
        ),
        "modifySale",
    ),
    AuthorityRowConfig(
        "允许删除此车收入账单",
        listOf(
            "onlyAllowGetcarPersonDelSale",
            "onlyAllowSalePersonDelSale",
            "onlyAllowCoreStaffDelSale",
            "delSale",
        ),
        "delSale",
    ),
    null,
    AuthorityRowConfig(
        "查看\"临时合车\"",
        listOf(
            "getcarPersonGetHeche",
            "salePersonGetHeche",
            "coreStaffGetHeche",
            "getHeche",
        ),
        "getHeche",
    ),
    AuthorityRowConfig(
        "修改\"临时合车\"",
        listOf(
            "getcarPersonModifyHeche",
            "salePersonModifyHeche",
            "coreStaffModifyHeche",
            "modifyHeche",
        ),
        "modifyHeche",
    ),
    null,
    AuthorityRowConfig(
        "允许删除车辆",
        listOf("onlyAllowGetcarPersonDelCar", "onlyAllowSalePersonDelCar", "onlyAllowCoreStaffDelCar", "delCar"),
        "delCar",
    ),
)

/**
 * Every switch key that gets a default value. defaultAuthorityValues and defaultRoleAuth both
 * enumerate this list, so a key missing from it gets no default entry in either map.
 */
private val AUTH_BOOLEAN_FIELDS = listOf(
    "allowGetcarPersonStaffGetcar", "allowGetcarPersonStaffGetStockcar",
    "allowSalePersonStaffGetcar", "allowSalePersonStaffGetStockcar",
    "allowCoreStaffGetcar", "allowCoreStaffGetStockcar",
    "allowAllStaffGetcar", "allowAllStaffGetStockcar",
    "onlyAllowGetcarPersonTosold", "onlyAllowSalePersonTosold",
    "onlyAllowCoreStaffTosold", "tosold",
    "onlyAllowGetcarPersonModifyPrice", "onlyAllowSalePersonModifyPrice",
    "onlyAllowCoreStaffModifyPrice", "modifyPrice",
    "getcarPersonModifyBasicInfo", "salePersonModifyBasicInfo",
    "coreStaffModifyBasicInfo", "modifyBasicInfo",
    "getcarPersonModifyPerson", "salePersonModifyPerson",
    "coreStaffModifyPerson", "modifyPerson",
    "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "coreStaffModifyCarImg", "modifyCarImg",
    "getcarPersonGetCertificatesImg", "salePersonGetCertificatesImg",
    "coreStaffGetCertificatesImg", "getCertificates",
    "getcarPersonModifyCertificatesImg", "salePersonModifyCertificatesImg",
    "coreStaffModifyCertificatesImg", "modifyCertificates",
    "getcarPersonGetConditionImg", "salePersonGetConditionImg",
    "coreStaffGetConditionImg", "getCondition",
    "getcarPersonModifyConditionImg", "salePersonModifyConditionImg",
    "coreStaffModifyConditionImg", "modifyCondition",
    "getcarPersonGetDetection", "salePersonGetDetection", "coreStaffGetDetection", "getDetection",
    "getcarPersonModifyDetection", "salePersonModifyDetection",
    "coreStaffModifyDetection", "modifyDetection",
    "getcarPersonGetGetcarInfo", "salePersonGetGetcarInfo",
    "coreStaffGetGetcarInfo", "getGetcarInfo",
    "getcarPersonModifyGetcarInfo", "salePersonModifyGetcarInfo",
    "coreStaffModifyGetcarInfo", "modifyGetcarInfo",
    "getcarPersonGetSaleInfo", "salePersonGetSaleInfo", "coreStaffGetSaleInfo", "getSaleInfo",
    "getcarPersonModifySaleInfo", "salePersonModifySaleInfo", "coreStaffModifySaleInfo", "modifySaleInfo",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "coreStaffGetMaintenance", "getMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "coreStaffModifyMaintenance", "modifyMaintenance",
    "onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost",
    "onlyAllowCoreStaffCost", "onlyAllowStaffCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowCoreStaffGetOwnerCost", "onlyAllowStaffGetOwnerCost",
    "onlyAllowGetcarPersonOwnerCost", "onlyAllowSalePersonOwnerCost",
    "onlyAllowCoreStaffOwnerCost", "onlyAllowStaffOwnerCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowCoreStaffGetGroupCost", "onlyAllowStaffGetGroupCost",
    "onlyAllowGetcarPersonGroupCost", "onlyAllowSalePersonGroupCost",
    "onlyAllowCoreStaffGroupCost", "onlyAllowStaffGroupCost",
    "getcarPersonGetCost", "salePersonGetCost", "onlyAllowCoreStaffGetCost", "getCost",
    "onlyAllowGetcarPersonModifyCost", "onlyAllowSalePersonModifyCost",
    "onlyAllowCoreStaffModifyCost", "modifyCost",
    "onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost",
    "onlyAllowCoreStaffDelCost", "delCost",
    "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale", "onlyAllowCoreStaffSale", "onlyAllowStaffSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowCoreStaffGetOwnerSale", "onlyAllowStaffGetOwnerSale",
    "onlyAllowGetcarPersonOwnerSale", "onlyAllowSalePersonOwnerSale",
    "onlyAllowCoreStaffOwnerSale", "onlyAllowStaffOwnerSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "onlyAllowCoreStaffGetGroupSale", "onlyAllowStaffGetGroupSale",
    "onlyAllowGetcarPersonGroupSale", "onlyAllowSalePersonGroupSale",
    "onlyAllowCoreStaffGroupSale", "onlyAllowStaffGroupSale",
    "getcarPersonGetSale", "salePersonGetSale", "onlyAllowCoreStaffGetSale", "getSale",
    "onlyAllowGetcarPersonModifySale", "onlyAllowSalePersonModifySale",
    "onlyAllowCoreStaffModifySale", "modifySale",
    "onlyAllowGetcarPersonDelSale", "onlyAllowSalePersonDelSale",
    "onlyAllowCoreStaffDelSale", "delSale",
    "getcarPersonGetHeche", "salePersonGetHeche", "coreStaffGetHeche", "getHeche",
    "getcarPersonModifyHeche", "salePersonModifyHeche", "coreStaffModifyHeche", "modifyHeche",
    "onlyAllowGetcarPersonDelCar", "onlyAllowSalePersonDelCar",
    "onlyAllowCoreStaffDelCar", "delCar",
)

/**
 * Only these four in-stock visibility switches start true, and only in the bill-wide map. Every
 * other key defaults to false.
 */
private val DEFAULT_TRUE_FIELDS = setOf(
    "allowGetcarPersonStaffGetStockcar",
    "allowSalePersonStaffGetStockcar",
    "allowCoreStaffGetStockcar",
    "allowAllStaffGetStockcar",
)

/**
 * A mutable copy lets the two non-switch keys be added: staffSaleMoney starts at 0 and
 * staffRemarks at an empty string. For example, "allowCoreStaffGetStockcar" maps to true and
 * "delCar" maps to false.
 */
private fun defaultAuthorityValues(): Map<String, Any?> =
    AUTH_BOOLEAN_FIELDS.associateWith<String, Any?> { it in DEFAULT_TRUE_FIELDS }.toMutableMap().apply {
        put("staffSaleMoney", 0)
        put("staffRemarks", "")
    }

/**
 * Used for the book's own roles. Every switch is false here, including the four stock-visibility
 * keys that are true in the bill-wide defaults.
 */
internal fun defaultRoleAuth(): Map<String, Any> = AUTH_BOOLEAN_FIELDS.associateWith { false }

/**
 * The column order matches the position of keys in every row's fields list: getcar person, sale
 * person, core staff, then all staff. displayRoleName shows the last two under different labels.
 */
private fun defaultRoles(): List<AuthorityRoleState> = listOf(
    AuthorityRoleState(role = "收车人"),
    AuthorityRoleState(role = "销售人"),
    AuthorityRoleState(role = "核心员工"),
    AuthorityRoleState(role = "普通员工"),
)

/**
 * Every patch key except "roles" overwrites the base, including null values. For example, base
 * {a:true, roles:R} merged with patch {a:false, roles:[]} gives {a:false, roles:R}.
 */
internal fun mergeAuthority(base: Map<String, Any?>, patch: Map<String, Any?>): Map<String, Any?> {
    val out = base.toMutableMap()
    for ((k, v) in patch) {
        if (k == "roles") {
            continue
        }
        out[k] = v
    }
    return out
}

// 角色去重和已存在授权合并在这里统一处理。
internal fun syncRolesWithAuth(
    roles: List<AuthorityRoleState>,
    cached: List<AuthorityRoleState>
): List<AuthorityRoleState> {
    // Roles with a positive id are deduplicated by id, and the others by name; the first
    // occurrence is kept. A kept role with a positive id then takes its auth from the matching
    // cached entry, and keeps its own name unless that name is blank. For example, a role {id:7,
    // role:""} with cached {id:7, role:"A", auth:X} becomes {id:7, role:"A", auth:X}.
    return roles.distinctBy { role ->
        if (role.id > 0L) "id:${role.id}" else "builtin:${role.role}"
    }.map { role ->
        val cachedRole = cached.firstOrNull {
            it.id == role.id && role.id > 0L
        }
        if (cachedRole == null) {
            role
        } else {
            role.copy(role = role.role.ifBlank { cachedRole.role }, auth = cachedRole.auth)
        }
    }
}

// 权限依赖关系：根据开关处理查看/修改的补打开和补关闭。
private fun withDependencies(
    values: Map<String, Any?>,
    field: String,
    enabled: Boolean
): Map<String, Any?> {
    val next = values.toMutableMap()
    // The view/modify pairs are checked first, and the first pair holding the key decides the
    // result.
    val dependency = VIEW_MODIFY_DEPENDENCIES.firstOrNull {
        it.view == field || it.modify == field
    } ?: run {
        // Ledger switches form a chain that runs from own bills to group bills to all bills, with
        // view coming before modify at each step. A key found in neither list is returned as an
        // unchanged copy.
        val ledgerDependency = LEDGER_DEPENDENCIES.firstOrNull {
            field == it.viewOwn ||
                field == it.modifyOwn ||
                field == it.viewGroup ||
                field == it.modifyGroup ||
                field == it.viewAll ||
                field == it.modifyAll
        } ?: return next
        // Enabling a switch turns on the switches it needs, and disabling one clears the switches
        // that need it. For example, enabling modifyAll turns on all five other switches, and
        // disabling viewOwn turns all five off.
        when (field) {
            ledgerDependency.viewOwn -> {
                if (!enabled) {
                    next[ledgerDependency.modifyOwn] = false
                    next[ledgerDependency.viewGroup] = false
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.viewAll] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            // Turning modifyOwn off clears only the group and all modify switches; the view
            // switches keep their values.
            ledgerDependency.modifyOwn -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                } else {
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.viewGroup -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                } else {
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.viewAll] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.modifyGroup -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.modifyOwn] = true
                    next[ledgerDependency.viewGroup] = true
                } else {
                    next[ledgerDependency.modifyAll] = false
                }
            }
            // Turning viewAll on enables the own and group view switches, but no modify switch.
            ledgerDependency.viewAll -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.viewGroup] = true
                } else {
                    next[ledgerDependency.modifyAll] = false
                }
            }
            // Turning modifyAll off needs nothing else changed, because no other switch depends on
            // it.
            ledgerDependency.modifyAll -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.modifyOwn] = true
                    next[ledgerDependency.viewGroup] = true
                    next[ledgerDependency.modifyGroup] = true
                    next[ledgerDependency.viewAll] = true
                }
            }
        }
        return next
    }
    // For a view/modify pair, turning modify on forces view on, and turning view off forces modify
    // off; the other two cases leave the partner as it is. For example, switching "getDetection"
    // off also sets "modifyDetection" to false.
    if (field == dependency.modify && enabled) {
        next[dependency.view] = true
    } else if (field == dependency.view && !enabled) {
        next[dependency.modify] = false
    }
    return next
}

// 路由数据到 AuthorityRouteState 的转换，优先读取 data 节点。
private fun Map<String, Any?>.toRouteState(): AuthorityRouteState {
    // Params may wrap everything in a "data" map; if they do not, the params map itself is read.
    val data = this["data"].asMap() ?: this
    // The bill comes from "bill", or from "billData" when "bill" is absent.
    val bill = data["bill"].asMap() ?: data["billData"].asMap()
    // When the route has no book, the current book from the service is used. A top-level
    // billAuthority is copied into the book, so billAuthority() finds it there before looking in
    // billData.
    val book = (data["book"].asMap() ?: fallbackBookMap()).let { value ->
        val ledgerAuth = data["billAuthority"].asMap()
        if (ledgerAuth == null) value else value + ("billAuthority" to ledgerAuth)
    }
    // The top-level billId takes priority, with the bill's own billId passed as the fallback.
    val billId = data["billId"].asLong(bill?.get("billId").asLong())
    // A target is kept only if hasAuthorityTarget finds at least one meaningful value in it;
    // otherwise it becomes null.
    val target = data["target"].asMap()?.takeIf { targetValue ->
        targetValue.hasAuthorityTarget()
    }
    // type defaults to "设置". closed is false unless the key is present. overviewAuthOverride stays
    // null when the key is absent, which keeps a missing value distinct from an explicit false.
    return AuthorityRouteState(
        type = data["type"].asString("设置"),
        carSystem = data["carSystem"].asString(bill?.get("carSystem").asString()),
        isAssess = data["isAssess"].asBoolean(false),
        billId = billId,
        book = book,
        billData = data["billData"].asMap() ?: bill,
        closed = if (data.containsKey("closed")) data["closed"].asBoolean(false) else false,
        target = target,
        overviewAuthOverride = if (data.containsKey("overviewAuth")) data["overviewAuth"].asBoolean() else null
    )
}

// billAuthority 优先从 book 读取，其次从 billData 读取。
private fun AuthorityRouteState.billAuthority(): Map<String, Any?>? {
    return book["billAuthority"].asMap() ?: billData?.get("billAuthority").asMap()
}

private fun AuthorityRouteState.headerSeatCount(): String {
    // Without billData the result is empty; otherwise the first key is read with the second key
    // passed as its fallback.
    val snapshot = billData ?: return ""
    return snapshot["zuoweishu"].asString(snapshot["zuowei"].asString())
}

private fun AuthorityRouteState.headerFirstLicenceDate(): String {
    // Two spellings of the date key are tried, with the second passed as the fallback for the
    // first.
    val snapshot = billData ?: return ""
    return snapshot["firstLicenceDate"].asString(snapshot["firstLicenseDate"].asString())
}

private fun AuthorityRouteState.headerDepartureDate(): String {
    return billData?.get("departureDate").asString()
}

private fun AuthorityRouteState.headerBillType(): String {
    return billData?.get("billType").asString()
}

private fun AuthorityRouteState.headerPrice(): String {
    val snapshot = billData ?: return ""
    // Keys are tried in the listed order, and the first non-blank value wins. For example, a blank
    // carPrice with zhidaojia "12" gives "12". If every key is blank, the result is empty.
    return listOf(
        "carPrice",
        "zhidaojia",
        "price",
        "externalBiddingPrice",
        "hallPrice"
    ).firstNotNullOfOrNull { key ->
        snapshot[key].asString().takeIf { it.isNotBlank() }
    }.orEmpty()
}

// 没有 book 数据时，用当前账套信息构造默认的 book。
private fun fallbackBookMap(): Map<String, Any?> {
    // The fallback book carries an empty roles list, so the load effect adds no book roles from it
    // and leaves that step to fetchRoles.
    val book = bookManagerService.getBook()
    return mapOf(
        "bookId" to book.bookId,
        "bookName" to book.bookName,
        "bookType" to book.bookType,
        "bookRole" to book.bookRole,
        "vip" to book.vip,
        "vipStatus" to book.vipStatus,
        "acctClosed" to book.acctClosed,
        "roles" to emptyList<Any>()
    )
}

internal fun Map<String, Any?>.responseCode(): Int {
    // "code" is read first, with "status" passed as the fallback.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(fallback: String): String {
    // Returns the server's "msg", with the caller's text passed as the fallback.
    return this["msg"].asString(fallback)
}

private fun displayRoleName(role: String): String {
    // Only the displayed text changes; role.role keeps the stored name, which is what
    // buildBillAuthority sends.
    return when (role) {
        "核心员工" -> "员工一组"
        "普通员工" -> "员工二组"
        else -> role
    }
}

internal fun Map<String, Any?>?.hasAuthorityTarget(): Boolean {
    // A null or empty map counts as no target. Otherwise any value counts except null,
    // JSONObject.NULL, a blank string, zero, false, or an empty collection or map. Numbers are
    // compared after toLong, so 0.5 counts as zero. For example, {bookRole:"", userId:0} gives
    // false, while {userId:5} gives true.
    if (isNullOrEmpty()) return false
    return values.any { value ->
        when (value) {
            null, JSONObject.NULL -> false
            is String -> value.isNotBlank()
            is Number -> value.toLong() != 0L
            is Boolean -> value
            is Collection<*> -> value.isNotEmpty()
            is Map<*, *> -> value.isNotEmpty()
            else -> true
        }
    }
}

private fun totalRoleWidth(roles: List<AuthorityRoleState>): Dp {
    // For example, with six role columns of width w, the content is 6·w plus the add-role cell.
    // Every separator, permission row and trailing spacer uses this width.
    return roleColumnWidth(roles.size) * roles.size + customColumnWidth()
}

private fun rowHeight(title: String): Dp {
    // Titles containing this phrase get 61dp instead of 52dp. Both the title column and the
    // permission rows call this function, so the heights match.
    return if (title.contains("出险记录、维保记录")) 61.dp else 52.dp
}

private fun shouldShowAuthorityThinDivider(
    rows: List<AuthorityRowConfig?>,
    index: Int
): Boolean {
    // True for a real row unless the next entry is a separator, and the last row counts as true.
    // For example, in rows [A, B, null, C], A is true, B is false, the null entry is false and C
    // is true.
    return index in rows.indices && rows[index] != null && !hasNextAuthorityLine(rows, index)
}

private fun hasNextAuthorityLine(rows: List<AuthorityRowConfig?>, index: Int): Boolean {
    // An index outside the list, or the last index, returns false.
    return index >= 0 && index < rows.lastIndex && rows[index + 1] == null
}

private fun Modifier.authorityCellBorder(
    color: Color,
    top: Boolean = false,
    bottom: Boolean = false,
    right: Boolean = false
): Modifier = drawBehind {
    // Each line is drawn behind the content, 0.5dp wide. Since drawLine strokes centred on its
    // coordinates, each edge line is moved inward by half the stroke to stay inside the bounds.
    // For example, at density 2 the stroke is 1px, so a bottom line sits at height minus 0.5.
    val strokeWidth = 0.5.dp.toPx()
    if (top) {
        val y = strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
    if (bottom) {
        val y = size.height - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
    if (right) {
        val x = size.width - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = strokeWidth
        )
    }
}
