package cn.valrorio.discover.pages.discover.battery_report.permission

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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService

// Battery report permission screen: its state, the contact lists, the layout and the bottom bar.
@Composable
private fun BatteryReportPermissionScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the holder is recreated with the resolved id whenever params change,
    // before the effect below runs.
    val bookId: MutableLongState = remember(params) {
        mutableLongStateOf(resolveBookId(params))
    }
    val contacts: MutableState<List<BatteryPermissionContact>> = remember {
        mutableStateOf(emptyList())
    }
    val externalMembers: MutableState<List<BatteryExternalMember>> = remember {
        mutableStateOf(emptyList())
    }
    val external0812Count1: MutableLongState = remember { mutableLongStateOf(0L) }
    var external0816Count2 = remember { mutableLongStateOf(0L) }

    val scope = rememberCoroutineScope()

   // Keyed on params, so a new params map cancels the running load and starts a new one. The
   // resolved id is checked again here because any non-positive value, not only a missing one,
   // falls back to the current book.
   LaunchedEffect(params) {
        val resolved = resolveBookId(params)
        // Fall back to the current book when the params carry no book id
        bookId.longValue = if (resolved > 0L) resolved else getBookService().bookId
        loadContacts(bookId, contacts, externalMembers)
   }

   DisposableEffect(Unit) { onDispose { } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "\u8bbe\u7f6e\u65b0\u80fd\u6e90\u8f66\u7535\u6c60\u62a5\u544a\u67e5\u8be2\u6743\u9650",
            backgroundColor = colorResource(cn.valrorio.discover.R.color.color_FFFFFF),
            leftItemColor = colorResource(cn.valrorio.discover.R.color.color_000000),
            rightItemColor = colorResource(cn.valrorio.discover.R.color.color_000000),
            onBack = onBack
        )

        // Contacts with userId 0 are left out of every group, and a contact whose role matches
        // none of these strings is shown in none. The first group joins two roles.
        val managers = contacts.value.filter { it.userId != 0L && (it.role == "管理员" || it.role == "合伙人") }
        val coreStaff = contacts.value.filter { it.userId != 0L && it.role == "核心员工" }
        val staff = contacts.value.filter { it.userId != 0L && it.role == "员工" }

        // weight(1f) gives the box the height left under NavBar, so the bottom-aligned bar sits
        // over the list's lower edge.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                listContent(managers, coreStaff, staff, scope, bookId, external0812Count1, contacts, externalMembers, external0816Count2, this@LazyColumn)
            }

            // 底部添加外部人员按钮 — 固定不动
            AddExternalMemberBar(Modifier.align(Alignment.BottomCenter)) { barBack(onNavigate) }
        }
    }
}
