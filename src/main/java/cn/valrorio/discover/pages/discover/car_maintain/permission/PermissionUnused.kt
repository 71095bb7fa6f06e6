/*
 * Fills a lazy list with member cards for the maintain permission screen, in a fixed order: three
 * contact sections, an external section with its title, then a bottom gap. Contact cards whose
 * member allows maintain open the role dialog, and external cards open a delete alert from their
 * right icon. The state holders for the book id, the user being updated or deleted, the partners
 * and the external members are passed straight into those two dialog functions, together with the
 * given coroutine scope. The three contact lists arrive as plain lists, while the external members
 * are read from their state holder as the rows are built.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logger for this screen, tagged MaintainPermission.
 */
private val logger = Logger("MaintainPermission")
/**
 * An opaque red given as a literal colour rather than as a resource.
 */
private val MaintainRed = Color(0xFFC40000)

// Builds the list rows: partner, core and staff contacts, then the external members.
private fun LazyListScope.maintainPermissionItems(
    roleManagedPartners: List<MaintainPermissionContact>,
    coreStaff: List<MaintainPermissionContact>,
    staffPartners: List<MaintainPermissionContact>,
    scope: CoroutineScope,
    bookId: MutableLongState,
    updatingUserId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    deletingUserId: MutableLongState,
) {
    // Lazy list keys must be unique. The section tag keeps a user who appears in two lists from
    // clashing. Including isUseMaintain gives the row a new key when that flag changes.
    items(
        count = roleManagedPartners.size,
        key = { roleManagedPartners[it].userId.toString() + "_partner_" + roleManagedPartners[it].isUseMaintain },
    ) { index ->
        val member = roleManagedPartners[index]
        // Contact cards show a right arrow and have no checkbox, danger icon or add button; no
        // right-icon action is passed.
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    // Only members with isUseMaintain open the role dialog; a tap on any other row
                    // does nothing.
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    // Same card as the partner section, and only the key tag differs. A change to the card setup
    // in one contact section has to be repeated in the other two.
    items(
        count = coreStaff.size,
        key = { coreStaff[it].userId.toString() + "_core_" + coreStaff[it].isUseMaintain },
    ) { index ->
        val member = coreStaff[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    // Every section hands the dialog the same shared holders; only the member
                    // passed in differs.
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    // Third contact section, tagged _staff_ in its keys.
    items(
        count = staffPartners.size,
        key = { staffPartners[it].userId.toString() + "_staff_" + staffPartners[it].isUseMaintain },
    ) { index ->
        val member = staffPartners[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    // The section title appears only when there is at least one external member.
    if (external.value.isNotEmpty()) {
        // A fixed key that cannot clash with member keys, because each member key carries a
        // section tag and contact keys end in the maintain flag.
        item(key = "external_title") {
            Text(
                text = "账本外成员",
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
            )
        }
    }

    // The list is read once here, so the count and the key lambda index the same list.
    val externalMembers = external.value
    // External keys hold only the user id and a suffix, so a row keeps its key for as long as that
    // user stays in the list.
    items(
        count = externalMembers.size,
        key = { "${externalMembers[it].userId}_external" },
    ) { index ->
        val member = externalMembers[index]
        // External cards show a danger icon and no arrow, and the row itself has no tap action.
        // The right icon opens the delete alert and hands it this member, both member-list holders
        // and the deleting-user holder.
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = false,
            checked = null,
            hasDangerIcon = true,
            showAddButton = false,
            onRightIconClick = {
                maintainPermissionScreenOpenDeleteAlert(
                    scope = scope,
                    deletingUserId = deletingUserId,
                    bookId = bookId,
                    partners = partners,
                    external = external,
                    member = member,
                )
            },
            onClick = null,
        )
    }

    // Keeps a fixed gap after the last row.
    item(key = "bottom_space") {
        // The spacer has a fixed key, like the external title, so it keeps its identity while the
        // rows above it change.
        Spacer(modifier = Modifier.height(12.dp))
    }
}
