package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger

private const val BOOKS_ROUTE = "pages/discover/books/books/books"
private val MaintainRecordRed = Color(0xFFC40000)
private val logger = Logger("CarMaintainRecordPermission")

/**
 * These four public entry points differ only in name and all render
 * CarMaintainRecordPermissionScreen with the same defaults.
 */
@Composable
fun DiscoverCarMaintainRecordPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun DiscoverCarMaintainRecordPermissionPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun CarMaintainRecordPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun PermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

/**
 * This page has no layout of its own. It reuses the transfer screen in PERMISSION mode and passes
 * the callbacks through unchanged.
 */
@Composable
private fun CarMaintainRecordPermissionScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // A missing or non-String "bookId" becomes an empty string rather than failing the cast, so
    // the transfer screen always receives a value.
    val bookId = params["bookId"] as? String ?: ""
    CarMaintainRecordTransferScreen(
        mode = CarMaintainRecordActionMode.PERMISSION,
        bookId = bookId,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
