/*
 * Draws the customer page matching a normalized route name, passing the entry's params and the
 * shared back and navigate callbacks. It reports true when a page was drawn, or false when the
 * name is not one of its keys.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.customer.apply_cars.ApplyCars
import cn.valrorio.book.pages.book.customer.bids.Bids
import cn.valrorio.book.pages.book.customer.books.Books
import cn.valrorio.book.pages.book.customer.create.Create
import cn.valrorio.book.pages.book.customer.customer.Customer
import cn.valrorio.book.pages.book.customer.customer_tip.CustomerTip
import cn.valrorio.book.pages.book.customer.follow_person.FollowPerson
import cn.valrorio.book.pages.book.customer.lost_summary.LostSummary
import cn.valrorio.book.pages.book.customer.permission.Permission
import cn.valrorio.book.pages.book.customer.search.Search
import cn.valrorio.book.pages.book.customer.wx.Wx

/**
 * Chunk 12 of [ConvertedRouteRegistry]: the customer pages (pages/book/customer/...). Returns false for a name it does not handle.
 */
@Composable
internal fun renderChunk12(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Remembered per RouteActions instance, so the same back lambda survives recomposition until
    // actions changes.
    val onBack = remember(actions) { { actions.navBack() } }
    // Passes the route and payload through to pushName as given, with the same remember key as
    // onBack.
    val onNavigate = remember(actions) { { route: String, payload: Map<String, Any?> -> actions.pushName(route, payload) } }
    // Keys here use underscores, for example "pages/book/customer/apply_cars/apply_cars", so a
    // hyphenated "apply-cars" would not match. Books and FollowPerson also take onBackDelta, an
    // inline lambda that forwards the step count it receives to navBack(it).
    when (normalizedName) {
        "pages/book/customer/customer/customer" -> Customer(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/create/create" -> Create(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/search/search" -> Search(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/bids/bids" -> Bids(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/books/books" -> Books(params = entry.params, onBack = onBack, onBackDelta = { actions.navBack(it) }, onNavigate = onNavigate)
        "pages/book/customer/apply_cars/apply_cars" -> ApplyCars(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/permission/permission" -> Permission(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/wx/wx" -> Wx(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/customer_tip/customer_tip" -> CustomerTip(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/customer/follow_person/follow_person" -> FollowPerson(params = entry.params, onBack = onBack, onBackDelta = { actions.navBack(it) }, onNavigate = onNavigate)
        "pages/book/customer/lost_summary/lost_summary" -> LostSummary(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        else -> return false
    }
    // Reached only after one branch drew its page, since else has already returned false.
    return true
}
