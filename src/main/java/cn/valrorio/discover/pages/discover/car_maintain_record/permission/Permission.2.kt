package cn.valrorio.discover.pages.discover.car_maintain_record.permission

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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.discover.R

@Composable
private fun CarMaintainRecordPermissionScreen(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map resets the id. It may hold 0 or a negative value until
    // the effect below runs.
    val bookId = remember(params) { mutableLongStateOf(resolveBookId(params)) }
    val contacts = remember { mutableStateOf<List<MaintainRecordPermissionContact>>(emptyList()) }
    val externalMembers = remember { mutableStateOf<List<MaintainRecordExternalMember>>(emptyList()) }
    val selectedId = remember { mutableLongStateOf(0L) }
    val pendingId = remember { mutableLongStateOf(0L) }

    LaunchedEffect(params) {
        // Fall back to the current book when the params carry no usable id
        val resolved = resolveBookId(params)
        // Any id of 0 or less counts as unusable, not just a missing key.
        bookId.longValue = if (resolved > 0L) resolved else bookService.getBookId()
        // Runs only after bookId is settled so the load uses the resolved id. It reruns whenever
        // params change.
        loadContacts(bookId, contacts, externalMembers)
    }
    // Keyed on Unit, so it is not restarted when params change.
    DisposableEffect(Unit) {
        permissionScreenDisposableEffect(this)
    }

    // Group contacts by role; entries without a user id are skipped
    val managers = contacts.value.filter { it.userId != 0L && (it.role == "管理员" || it.role == "合伙人") }
    val coreStaff = contacts.value.filter { it.userId != 0L && it.role == "核心员工" }
    val staff = contacts.value.filter { it.userId != 0L && it.role == "员工" }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "设置维保记录查询权限",
            backgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            backIconColor = colorResource(R.color.color_000000),
            onBackClick = onBack
        )
        // The weight gives this box the height left below the NavBar. The bar is drawn after the
        // list, so it sits on top of it at the bottom.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                permissionListContent(
                    managers,
                    coreStaff,
                    staff,
                    scope,
                    bookId,
                    selectedId,
                    contacts,
                    externalMembers,
                    pendingId,
                    this,
                )
            }
            AddExternalMemberBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = { openAddExternalMember(onNavigate, contacts, externalMembers) }
            )
        }
    }
}
