package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.Composable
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

@Composable
fun CashbookCustomerPermissionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomerPermissionPage") }
    val scope = rememberCoroutineScope()
    val util = remember { StorageUtil.getInstance() }
    // Lets the remembered onSelectApprover lambda reach the newest onNavigate, since that lambda
    // is not rebuilt when the caller passes a new callback.
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    val isAutoBack = remember { mutableStateOf(false) }
    val isAddSamePhone = remember { mutableStateOf(false) }
    val contactList = remember { mutableStateOf(emptyList<CustomerPermissionContact>()) }
    // Starts at 0L. Helpers receive the holder rather than the value, so they read whatever is
    // current when they run.
    val bookId = remember { mutableLongStateOf(0L) }
    val isOperating = remember { mutableStateOf(false) }
    val selectedApproverTargetId = remember { mutableLongStateOf(0L) }

    // Load permission settings and contacts
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the page enters composition, not on every
        // recomposition.
        loadData(logger, bookId, isAutoBack, isAddSamePhone, contactList)
    }

    // Observe approver selection result
    DisposableEffect(Unit) {
        // Passing this scope lets the helper build the required onDispose result. Keyed on Unit,
        // it is set up once per composition entry.
        onDisposableEffect(scope, util, selectedApproverTargetId, bookId, isOperating, logger, contactList, this)
    }

    val currentIsAutoBack by isAutoBack
    val currentIsAddSamePhone by isAddSamePhone
    val currentContactList by contactList
    val contacts = currentContactList
    // Reading the value here re-enables the controls once the operation flag clears.
    val canSubmit = !isOperating.value

    // The state holders are remembered, so leaving them out of the keys still hands the same
    // objects to the lambda.
    val onAutoBackToggle = remember(scope, logger) {
        { toggleAutoBack(isAutoBack, scope, isOperating, bookId, logger) }
    }

    val onAddSamePhoneToggle = remember(scope, logger) {
        { toggleAddSamePhone(isAddSamePhone, scope, isOperating, bookId, logger) }
    }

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
        canSubmit = canSubmit,
        onBack = onBack,
        onAutoBackToggle = onAutoBackToggle,
        onAddSamePhoneToggle = onAddSamePhoneToggle,
        onSelectApprover = onSelectApprover,
        onTogglePermission = onTogglePermission
    )
}
