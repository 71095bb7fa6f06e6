package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger

// Car maintenance permission screens. The four public page entry points each forward their
// arguments to the shared MaintainPermissionScreen.

private val MaintainRed = Color(0xFFC40000)

private const val BOOKS_ROUTE = "pages/discover/books/books/books"

private val logger = Logger("MaintainPermission")

// ─── Entry composables ──────────────────────────────────────────────────────────

@Composable
fun DiscoverCarMaintainPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

/**
 * Same signature and body as DiscoverCarMaintainPermissionPage, so behaviour changes belong in
 * MaintainPermissionScreen to keep all four entry points alike.
 */
@Composable
fun DiscoverCarMaintainPermissionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

@Composable
fun MaintainPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

/**
 * With the default no-op callbacks, back and navigation requests from the screen are dropped;
 * callers must pass both for them to work.
 */
@Composable
fun PermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }
