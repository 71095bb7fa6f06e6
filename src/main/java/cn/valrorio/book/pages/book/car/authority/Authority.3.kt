package cn.valrorio.book.pages.book.car.authority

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
import androidx.compose.runtime.Composable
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
    val scope = rememberCoroutineScope()
    // Updated state lets the save coroutine and the nav lambdas call the newest callbacks, not the
    // ones captured on first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val horizontalState = rememberScrollState()
    val verticalState = rememberScrollState()
    val density = LocalDensity.current
    var initialized by remember {
        mutableStateOf(false)
    }
    val routeState = remember {
        mutableStateOf(AuthorityRouteState())
    }
    val auth = remember {
        mutableStateOf(defaultAuthorityValues())
    }
    val roles = remember {
        mutableStateOf(defaultRoles())
    }
    val cachedRoleAuths = remember {
        mutableStateOf(emptyList<AuthorityRoleState>())
    }
    val isModify = remember {
        mutableStateOf(false)
    }
    val saving = remember {
        mutableStateOf(false)
    }
    val navigateLocked = remember {
        mutableStateOf(false)
    }
    val formInitialized = remember(params) {
        mutableStateOf(false)
    }
    val roleScrollHintPlayed = remember(params) {
        mutableStateOf(false)
    }
    LaunchedEffect(params) {
        // initialized is remembered without a key, so this load runs only once for the page's
        // lifetime even when params change; formInitialized and roleScrollHintPlayed are keyed on
        // params and reset instead.
        if (initialized) return@LaunchedEffect
        initialized = true
        val nextState = params.toRouteState()
        routeState.value = nextState
        // Authority already carried in the route is shown at once. The modify load below is told
        // whether it was missing.
        billAuthority(nextState)?.let {
            applyAuthority(auth, cachedRoleAuths, roles, it)
        }
        // Roles from the book are appended after the default roles. Ids of zero or below are
        // dropped, and an empty list leaves roles unchanged.
        nextState.book["roles"].asMapList().takeIf { it.isNotEmpty() }?.mapNotNull { item ->
            val id = item["id"].asLong()
            if (id <= 0L) return@mapNotNull null
            AuthorityRoleState(id, item["role"].asString(), defaultRoleAuth())
        }?.let {
            // Each role is matched to its cached permissions so the merged list does not lose
            // values applied above.
            roles.value = syncRolesWithAuth(defaultRoles() + it, cachedRoleAuths.value)
        }
        when (nextState.type) {
            "修改" -> loadBillAuthorityForModify(
                routeState,
                auth,
                cachedRoleAuths,
                roles,
                billAuthority(nextState) == null,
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
        fetchRoles(routeState, roles, cachedRoleAuths)
        // Set last so the unsaved-changes check and the scroll hint only start once every load
        // above has finished.
        formInitialized.value = true
    }
    // Nudges the role columns once so the user notices they scroll horizontally.
    LaunchedEffect(formInitialized.value, roles.value.size, horizontalState.maxValue) {
        if (!formInitialized.value || roleScrollHintPlayed.value) return@LaunchedEffect
        // Zero means the role columns fit on screen. The effect is keyed on maxValue, so it runs
        // again once layout gives a real width.
        if (horizontalState.maxValue <= 0) return@LaunchedEffect
        delay(350)
        // If the user scrolled during the 350 ms wait, the hint is skipped. The flag is set before
        // animating so it plays at most once per params.
        if (horizontalState.value != 0 || horizontalState.isScrollInProgress) return@LaunchedEffect
        roleScrollHintPlayed.value = true
        // The nudge is 52 dp in pixels, capped at the scroll range. At density 3.0 that is 156 px,
        // but with maxValue 100 the nudge is 100 px.
        val nudge = minOf(with(density) { 52.dp.toPx() }.toInt(), horizontalState.maxValue)
        horizontalState.animateScrollTo(nudge, animationSpec = tween(420))
        delay(90)
        horizontalState.animateScrollTo(0, animationSpec = tween(420))
    }
    // Only auth and roles count as edits, and nothing counts until formInitialized is true.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(auth.value, roles.value),
        formInitialized.value,
        params,
    )
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-authority"),
        enabled = hasUnsavedChanges,
        message = "车辆权限编辑中",
    )
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = pageTitle(routeState),
                onBack = latestOnBack.value,
                hasUnsavedChanges = hasUnsavedChanges,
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
            if (routeState.value.carSystem.isNotBlank()) {
                CarSystemHeader(
                    system = routeState.value.carSystem,
                    billType = headerBillType(routeState.value),
                    firstLicenceDate = headerFirstLicenceDate(routeState.value),
                    departureDate = headerDepartureDate(routeState.value),
                    seatCount = headerSeatCount(routeState.value),
                    price = headerPrice(routeState.value),
                )
            }
            AuthorityHeader(
                roles = roles.value,
                horizontalState = horizontalState,
                onAddRole = { onAddRole(routeState, latestOnNavigate) },
            )
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            val rows = visibleRows(routeState)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(verticalState)
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                // The title column sits outside the horizontal scroll, so labels stay put while
                // role columns scroll. Both share the vertical scroll, so rows stay aligned.
                AuthorityTitleColumn(rows)
                Column(modifier = Modifier.horizontalScroll(horizontalState)) {
                    rows.forEachIndexed { index, row ->
                        if (row == null) {
                            // A null row is a 3 dp section gap. It spans all role columns so the
                            // scrolled area keeps the grid's width.
                            Spacer(
                                modifier = Modifier
                                    .width(totalRoleWidth(roles.value))
                                    .height(3.dp)
                                    .background(colorResource(R.color.color_F0F0F0)),
                            )
                        } else {
                            AuthorityPermissionRow(
                                config = row,
                                showThinDivider = shouldShowAuthorityThinDivider(rows, index),
                                roles = roles.value,
                                auth = auth.value,
                                enabled = !routeState.value.closed && !hasTargetIdentity(routeState),
                                onToggle = { pos, key ->
                                    toggleRoleField(routeState, roles, auth, isModify, pos, key)
                                },
                            )
                        }
                    }
                    Spacer(
                        modifier = Modifier
                            .width(totalRoleWidth(roles.value))
                            .height(120.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                    )
                }
            }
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
