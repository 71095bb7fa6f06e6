package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.finance.pages.bookset.subjects.select.SubjectsSelectPage
import cn.valrorio.finance.pages.bookset.subjects.setting.SubjectsSettingPage
import cn.valrorio.finance.pages.bookset.template.BooksetTemplatePage
import cn.valrorio.finance.pages.bookset.voucher.BooksetVoucherPage

/**
 * Holds the route table split into render chunks; each chunk matches route names exactly and
 * reports whether it drew a page.
 */
object ConvertedRouteRegistry {

    /**
     * Forwards to navBack on the receiver; it adds nothing beyond the call.
     */
    private fun RouteActions.renderChunk9Lambda1353() {
        navBack()
    }

    /**
     * Forwards the given route name and params to pushName unchanged.
     */
    private fun RouteActions.renderChunk9Lambda1355(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1357() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1359(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1361() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1363(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1365() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1367(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1369() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1371(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1373() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1375(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1377() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1379(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1381() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1383(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1385() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1387(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1389() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1391(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1393() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1395(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1397() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1399(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1401() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1403(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1405() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1407(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1409() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1411() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1413(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1415() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1417(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1419() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1421(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1423() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1425() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1427() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1429() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1431() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1433(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1435() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1437(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1439() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1441(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1443() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1445(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1447() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1449(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1451() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1453(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1455() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1457(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    // Renders the bookset page for the route name; returns false if this chunk has no such route.
    @Composable
    private fun renderChunk10(name: String, entry: RouteEntry, actions: RouteActions): Boolean {
        // Matching is on the full route string, so a name with a trailing slash, a different case
        // or a missing segment falls through to false rather than a near match.
        when (name) {
            "pages/bookset/subjects/select/select" -> {
                // The entry's params are handed to the page unchanged; this chunk adds no
                // defaults, and an empty map reaches the page as empty.
                val params = entry.params
                // Both callbacks capture the actions receiver and call it only when the page fires
                // them, so no navigation runs during composition itself.
                SubjectsSelectPage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1459() },
                    navPush = { n, p -> actions.renderChunk10Lambda1461(n, p) }
                )
                // Returning true right after the page call tells the caller this chunk handled the
                // route, so it must not try another chunk or draw a fallback for the same entry.
                return true
            }
            "pages/bookset/template/template" -> {
                val params = entry.params
                // This page gets only a back callback, so it cannot push another route through
                // these actions.
                BooksetTemplatePage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1465() }
                )
                return true
            }
            "pages/bookset/voucher/voucher" -> {
                val params = entry.params
                // Each page call gets fresh lambdas on every recomposition; the helpers they call
                // hold no state, so repeated calls behave the same.
                BooksetVoucherPage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1467() },
                    navPush = { n, p -> actions.renderChunk10Lambda1469(n, p) }
                )
                return true
            }
            "pages/bookset/subjects/setting/setting" -> {
                val params = entry.params
                // Like the template page, the settings page receives no push callback.
                SubjectsSettingPage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1463() }
                )
                return true
            }
            else -> return false
        }
    }

    /**
     * Back callback for the subjects select page; it only forwards to navBack on the receiver.
     */
    private fun RouteActions.renderChunk10Lambda1459() {
        navBack()
    }

    /**
     * Push callback for the subjects select page; the route name and params from the page are
     * passed through as is, with no check that the name is known.
     */
    private fun RouteActions.renderChunk10Lambda1461(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }

    /**
     * Back callback used by the settings page, even though its number comes before the template
     * page's helper.
     */
    private fun RouteActions.renderChunk10Lambda1463() {
        navBack()
    }

    private fun RouteActions.renderChunk10Lambda1465() {
        navBack()
    }

    /**
     * Back callback for the voucher page.
     */
    private fun RouteActions.renderChunk10Lambda1467() {
        navBack()
    }

    /**
     * Push callback for the voucher page; it forwards name and params to pushName unchanged.
     */
    private fun RouteActions.renderChunk10Lambda1469(name: String, params: Map<String, Any>) {
        pushName(name, params)
    }
}
