/*
 * Picks the car page composable for a normalized route name and draws it, handing each page the
 * entry's params plus two remembered callbacks that forward to RouteActions. Matching is by exact
 * string, so the name must already be normalized when it arrives here. A match returns true after
 * the page is composed; any other name returns false without drawing anything.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.car.heche.heche.BookCarHecheHecheHechePage
import cn.valrorio.book.pages.book.car.insurance_policy.InsurancePolicy
import cn.valrorio.book.pages.book.car.introduce.Introduce
import cn.valrorio.book.pages.book.car.kaipiao.Kaipiao
import cn.valrorio.book.pages.book.car.maintenance.BookCarMaintenanceMaintenancePage
import cn.valrorio.book.pages.book.car.mileagerecord.BookCarMileagerecordMileagerecordPage
import cn.valrorio.book.pages.book.car.notepad.notepad.Notepad
import cn.valrorio.book.pages.book.car.notepad.records.Records
import cn.valrorio.book.pages.book.car.price_records.PriceRecords
import cn.valrorio.book.pages.book.car.sale.BookCarSaleSalePage
import cn.valrorio.book.pages.book.car.share.bills.err.BookCarShareBillsErrErrPage
import cn.valrorio.book.pages.book.car.share.share.Share
import cn.valrorio.book.pages.book.car.share.stores.Stores
import cn.valrorio.book.pages.book.car.notepad_personal.notepad.Notepad as NotepadPersonal
import cn.valrorio.book.pages.book.car.notepad_personal.records.Records as NotepadPersonalRecords

/**
 * Chunk 11 of [ConvertedRouteRegistry]: the car pages (pages/book/car/...). Returns false for a name it does not handle.
 */
@Composable
internal fun renderChunk11(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Keyed on actions, so this lambda is rebuilt only when a different RouteActions instance is
    // passed, and recompositions otherwise hand pages the same object. It calls navBack with no
    // argument.
    val onBack = remember(actions) { { actions.navBack() } }
    // Forwards the route string and payload map to pushName unchanged. Both remember calls sit
    // before the when, so they run on every composition whichever branch matches, or if none does.
    val onNavigate = remember(actions) { { route: String, payload: Map<String, Any?> -> actions.pushName(route, payload) } }
    // Keys are literal and keep their own spelling.
    // "pages/book/car/insurance-policy/insurance-policy" uses hyphens even though its page package
    // uses an underscore, so "insurance_policy/insurance_policy" falls to else. Only Stores also
    // gets onBackDelta, which passes the count it receives straight to navBack.
    when (normalizedName) {
        "pages/book/car/sale/sale" -> BookCarSaleSalePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/insurance-policy/insurance-policy" -> InsurancePolicy(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/introduce/introduce" -> Introduce(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/kaipiao/kaipiao" -> Kaipiao(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/price-records/price-records" -> PriceRecords(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/maintenance/maintenance" -> BookCarMaintenanceMaintenancePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/mileagerecord/mileagerecord" -> BookCarMileagerecordMileagerecordPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/notepad/notepad/notepad" -> Notepad(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/notepad/records/records" -> Records(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/notepad-personal/notepad/notepad" -> NotepadPersonal(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/notepad-personal/records/records" -> NotepadPersonalRecords(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/heche/heche/heche" -> BookCarHecheHecheHechePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/share/share/share" -> Share(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/share/stores/stores" -> Stores(params = entry.params, onBack = onBack, onBackDelta = { actions.navBack(it) }, onNavigate = onNavigate)
        "pages/book/car/share/bills/err/err" -> BookCarShareBillsErrErrPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        else -> return false
    }
    return true
}
