/*
 * Fills a LazyColumn for the battery permission list with partner, core and staff contact rows,
 * then an optional external-member section, then bottom space. State comes in as MutableState
 * holders, so the launched loaders and openDeleteAlert write back into the values this list reads.
 * Every permission change only launches a reload of external members in the caller's scope.
 * Contact rows reload through bookIdState and externalMembersState. The external section reads and
 * reloads through bookIdForClick and externalMembersForContent.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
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
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("BatteryPermission")
private val BatteryRed = Color(0xFFC40000)

/**
 * Every item key must be unique across the whole list. This covers the four key functions and the
 * fixed keys "external_title" and "bottom_space", because Compose lazy lists fail on a duplicate
 * key.
 */
private fun LazyListScope.lazyColumnContent(
    partnerContacts: List<BatteryPermissionContact>,
    coreContacts: List<BatteryPermissionContact>,
    staffContacts: List<BatteryPermissionContact>,
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookIdState: MutableLongState,
    externalMembersState: MutableState<List<BatteryExternalMember>>,
    externalMembersForContent: MutableState<List<BatteryExternalMember>>,
    bookIdForClick: MutableLongState
) {
    // Groups are emitted in a fixed order: partners, core, staff, then external members. An empty
    // list adds no rows.
    items(partnerContacts, key = { item -> contactKeyPartner(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    // A permission change on a contact row reloads the external member list.
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    // Contact rows always pass isDeleting = false and an empty onDeleteClick, so tapping delete on
    // a contact does nothing here.
    items(coreContacts, key = { item -> contactKeyCore(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    // The callback only launches the reload and returns at once. The coroutine is
                    // tied to the lifetime of scope.
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    items(staffContacts, key = { item -> contactKeyStaff(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    // The section title appears only when there is at least one external member.
    if (externalMembersForContent.value.isNotEmpty()) {
        // The fixed key keeps the title's identity stable when rows above it are added or removed.
        item(key = "external_title") {
            SectionTitle(text = "账本外成员", icon = "icon-zhangbenwaichengyuan", iconColor = Color(0xFF333333))
        }
    }
    // Reading .value while building the list means the title and the external rows are rebuilt
    // whenever that state is replaced. isDeleting is true only for the row whose userId equals
    // deletingUserId.
    items(externalMembersForContent.value, key = { item -> externalMemberKey(item) }) { member ->
        ExternalMemberRow(
            member = member,
            isDeleting = deletingUserId.value == member.userId,
            onDeleteClick = { openDeleteAlert(scope, deletingUserId, bookIdForClick, externalMembersForContent, member) },
            onPermissionUpdated = {
                scope.launch {
                    // Reloads into the same holder that this section reads, so the external rows
                    // refresh once the load writes it.
                    loadExternalMembers(bookIdForClick, externalMembersForContent)
                }
            }
        )
    }
    // Adds 100dp of empty space after the last row, so the final entry can scroll clear of the
    // bottom edge.
    item(key = "bottom_space") {
        Box(modifier = Modifier.height(100.dp))
    }
}
