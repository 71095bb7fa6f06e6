package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.manage.contacts.contacts.BookManageContactsContactsPage
import cn.valrorio.book.pages.book.manage.contacts.date_range.BookManageContactsDateRangePage
import cn.valrorio.book.pages.book.manage.contacts.history.BookManageContactsHistoryPage
import cn.valrorio.book.pages.book.manage.contacts.history_info.BookManageContactsHistoryInfoPage
import cn.valrorio.book.pages.book.manage.contacts.info.BookManageContactsInfoPage
import cn.valrorio.book.pages.book.manage.contacts.invite.BookManageContactsInvitePage
import cn.valrorio.book.pages.book.manage.contacts.record.files.BookManageContactsRecordFilesFilesPage
import cn.valrorio.book.pages.book.manage.contacts.role.BookManageContactsRolePage
import cn.valrorio.book.pages.book.manage.contacts.select_role.BookManageContactsSelectRolePage
import cn.valrorio.book.pages.book.manage.contacts.shops.BookManageContactsShopsPage
import cn.valrorio.book.pages.book.manage.export.assess.BookManageExportAssessPage
import cn.valrorio.book.pages.book.manage.export.car.BookManageExportCarPage
import cn.valrorio.book.pages.book.manage.export.daily.BookManageExportDailyPage
import cn.valrorio.book.pages.book.manage.export.export.BookManageExportExportPage
import cn.valrorio.book.pages.book.manage.linkbookset.BookManageLinkbooksetPage
import cn.valrorio.book.pages.book.manage.links.BookManageLinksPage
import cn.valrorio.book.pages.book.manage.permission.tip.BookManagePermissionTipPage

/**
 * Maps normalized route names to manage pages. Each route string repeats its last path segment,
 * such as "contacts/contacts", which keeps the pattern directory plus file name; a new entry must
 * follow the same form to match.
 */
object ConvertedRouteRegistry {

    // Composes the manage page matching the route name; returns false when no page of this chunk matches.
    @Composable
    private fun renderChunk2(
        normalizedName: String,
        route: RouteEntry,
        actions: RouteActions
    ): Boolean {
        // Each branch runs exactly one page composable, so at most one page is composed per call.
        // A name not listed here falls to the else branch and yields false, leaving the caller
        // free to try another chunk; adding a page here without its route string means it is never
        // reached.
        return when (normalizedName) {
            "pages/book/manage/contacts/contacts/contacts" -> {
                // The page receives the route params as they come. Any parsing or defaulting of
                // missing keys happens inside the page.
                val params = route.params
                // The goBack lambda is remembered with actions as the key, so recomposition hands
                // the page the same callback instance until actions changes. A fresh lambda on
                // every recomposition would look like a changed parameter and stop the page from
                // skipping.
                val onBack = remember(actions) { { actions.goBack() } }
                // Keyed on actions like onBack. The lambda forwards the target name and its query
                // map unchanged, with null values allowed, so the receiving page has to cope with
                // absent or null entries itself.
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsContactsPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/date_range/date_range" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsDateRangePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/history/history" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsHistoryPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/history_info/history_info",
            "pages/book/manage/contacts/history-info/history-info" -> {
                // Both the underscore and the hyphen spelling of history_info reach the same page.
                // Dropping either label would make links that use that spelling fall through to
                // false.
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                // Only this page receives a counted back. The delta is passed straight to
                // goBack(delta), so the page chooses how many entries to pop. The single-step
                // onBack is still passed alongside it.
                val onBackBy = remember(actions) { { delta: Int -> actions.goBack(delta) } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsHistoryInfoPage(params, onBack, onBackBy, onNavigate)
                true
            }
            "pages/book/manage/contacts/info/info" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsInfoPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/invite/invite" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsInvitePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/role/role" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsRolePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/select_role/select_role" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsSelectRolePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/shops/shops" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsShopsPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/roles/edit/edit" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                // This page and the others called with a fully qualified name are not imported
                // above. The qualified call resolves them in place, and the behaviour is the same
                // as the imported pages.
                cn.valrorio.book.pages.book.manage.contacts.roles.edit.BookManageContactsRolesEditPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/contacts/roles/sort/sort" -> {
                // Sort gets only params and onBack, with no navigate callback, so it can only
                // return and cannot open another route.
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                cn.valrorio.book.pages.book.manage.contacts.roles.sort.BookManageContactsRolesSortPage(
                    params, onBack
                )
                true
            }
            "pages/book/manage/contacts/record/create/create" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.contacts.record.create.BookManageContactsRecordCreateCreatePage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/contacts/record/files/files" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageContactsRecordFilesFilesPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/record/record/record" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.contacts.record.record.BookManageContactsRecordRecordPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/approval/approval" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.approval.BookManageExportApprovalPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/assess/assess" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageExportAssessPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/attendance/attendance" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.attendance.BookManageExportAttendancePage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/car/car" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageExportCarPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/customer/customer" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.customer.BookManageExportCustomerPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/daily/daily" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageExportDailyPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/export/export" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageExportExportPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/investment/investment" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.investment.BookManageExportInvestmentPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/record/record" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.record.BookManageExportRecordPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/permission/export/export" -> {
                // Like sort, the permission export page is built without onNavigate and can only
                // go back.
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                cn.valrorio.book.pages.book.manage.permission.export.BookManagePermissionExportPage(
                    params, onBack
                )
                true
            }
            "pages/book/manage/permission/permission/permission" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                cn.valrorio.book.pages.book.manage.permission.permission.BookManagePermissionPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/permission/tip/tip" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManagePermissionTipPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/linkbookset/linkbookset" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.navigate(name, query) }
                }
                BookManageLinkbooksetPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/links/links" -> {
                // Links is the last entry and, like sort and permission export, gets back
                // navigation only.
                val params = route.params
                val onBack = remember(actions) { { actions.goBack() } }
                BookManageLinksPage(params, onBack)
                true
            }
            else -> false
        }
    }
}
