package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.ImageThumb

const val HM_ROLE_ADMIN = "管理员"

const val HM_ROLE_MANAGER = "管理者"

const val HM_ROLE_PARTNER = "合伙人"

@Composable
private fun ToggleCell(
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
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
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // With a blank portrait only the placeholder shows. Otherwise the thumbnail is drawn on
        // top of it.
        if (portrait.isNotBlank()) {
            ImageThumb(
                url = portrait,
                modifier = Modifier.fillMaxSize(),
                radius = 34.dp,
                contentScale = ContentScale.Crop,
            )
        }
    }
}

private fun Modifier.permissionCellBorder(
    color: Color,
    bottom: Boolean = false,
    right: Boolean = false
): Modifier = drawBehind {
    val hairline = 0.5.dp.toPx()
    // The stroke is centred on its line, so insetting by half its width keeps it inside the
    // bounds. At 2x density the 0.5dp line is 1px wide and the bottom line sits at height - 0.5px.
    val inset = hairline / 2f
    if (bottom) {
        val y = size.height - inset
        drawLine(color, Offset(0f, y), Offset(size.width, y), hairline)
    }
    if (right) {
        val x = size.width - inset
        drawLine(color, Offset(x, 0f), Offset(x, size.height), hairline)
    }
}

@Composable
private fun roleColor(contact: CustomerPermissionContact): Color {
    // This checks roleName, not role, so a display name of admin or partner gets the highlight
    // colour.
    return if (contact.roleName == HM_ROLE_ADMIN || contact.roleName == HM_ROLE_PARTNER) {
        colorResource(R.color.color_C40000)
    } else {
        colorResource(R.color.color_333333)
    }
}

private fun BookServiceBookContact.toCustomerPermissionContact(): CustomerPermissionContact {
    return CustomerPermissionContact(
        userId = userId,
        name = name.ifBlank {
            // The fallback chain ends at phone, so the name is blank only when all four fields are
            // blank.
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
    return when {
        role == HM_ROLE_ADMIN -> 0
        // A member whose role is not admin but whose roleName is ranks with the managers, behind
        // the real admin.
        role == HM_ROLE_MANAGER || roleName == HM_ROLE_ADMIN -> 1
        role == HM_ROLE_PARTNER || roleName == HM_ROLE_PARTNER -> 2
        else -> 3
    }
}

// Falls back to the admin's name, or "无" when there is none.
private fun List<CustomerPermissionContact>.withApproverNames(): List<CustomerPermissionContact> {
    // Only the first member with the admin role is used. With none, this is empty and the fallback
    // becomes "无".
    val adminName = firstOrNull { it.role == HM_ROLE_ADMIN }?.name.orEmpty()
    return map { member ->
        val approverName = firstOrNull { it.userId == member.customerApprover && it.userId > 0 }?.name
            ?: adminName.ifBlank { "无" }
        member.copy(approverName = approverName)
    }
}
