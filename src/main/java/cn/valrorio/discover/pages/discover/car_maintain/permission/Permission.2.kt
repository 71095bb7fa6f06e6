package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.discover.R

@Composable
private fun MaintainPermissionScreen(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map re-seeds the id. It may hold 0 until the effect below
    // resolves a fallback.
    var bookId by remember(params) { mutableLongStateOf(resolveBookId(params)) }
    var contacts by remember { mutableStateOf(emptyList<MaintainPermissionContact>()) }
    var externalMembers by remember { mutableStateOf(emptyList<MaintainExternalMember>()) }
    var selectedContactId by remember { mutableLongStateOf(0L) }
    var selectedMemberId by remember { mutableLongStateOf(0L) }

    // Fall back to the current book when the params carry no valid book id
    LaunchedEffect(params) {
        // Only a positive id from params is kept; zero or negative falls back to the book service.
        // bookId is assigned before loadContacts so the load uses the resolved id.
        bookId = resolveBookId(params).takeIf { it > 0L } ?: getBookService().getBookId()
        loadContacts(
            bookId = bookId,
            contacts = { contacts = it },
            externalMembers = { externalMembers = it },
        )
    }

    // Keyed on Unit, so it is set up once and is not restarted when params change.
    DisposableEffect(Unit) {
        disposeEffect(this)
    }

    // Roles are matched by exact string. Contacts with userId 0, or with any other role, fall into
    // none of the three groups.
    val admins = contacts
        .filter {
            it.userId != 0L &&
                    (it.role == "管理员" ||
                            it.role == "合伙人")
        }
    val coreStaff = contacts
        .filter {
            it.userId != 0L &&
                    it.role == "核心员工"
        }
    val staff = contacts
        .filter {
            it.userId != 0L &&
                    it.role == "员工"
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "设置出险记录查询权限",
            backgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            backIconColor = colorResource(R.color.color_000000),
            onBack = onBack,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Arguments are positional, so their order must match buildContactList's
                // parameters.
                buildContactList(
                    admins,
                    coreStaff,
                    staff,
                    scope,
                    bookId,
                    { selectedContactId = it },
                    { contacts = it },
                    externalMembers,
                    { selectedMemberId = it },
                    this
                )
            }
            // The bar is drawn over the bottom of the list, not below it, since both share this
            // Box.
            AddExternalMemberBar(modifier = Modifier.align(Alignment.BottomCenter)) {
                onAddMember(onNavigate, contacts, externalMembers)
            }
        }
    }
}
