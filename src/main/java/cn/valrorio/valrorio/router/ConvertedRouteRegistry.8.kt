package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.manage.manage.BookManagePage
import cn.valrorio.book.pages.book.manage.sync_shop.BookManageSyncShopPage
import cn.valrorio.book.pages.book.manage.transfer.BookManageTransferPage
import cn.valrorio.discover.pages.discover.battery_report.battery_report.DiscoverBatteryReportBatteryReportPage
import cn.valrorio.discover.pages.discover.battery_report.details.DiscoverBatteryReportDetailsPage
import cn.valrorio.discover.pages.discover.battery_report.example.DiscoverBatteryReportExamplePage
import cn.valrorio.discover.pages.discover.battery_report.permission.DiscoverBatteryReportPermissionPage
import cn.valrorio.discover.pages.discover.books.bills.DiscoverBooksBillsPage
import cn.valrorio.discover.pages.discover.books.contacts.DiscoverBooksContactsPage
import cn.valrorio.discover.pages.discover.report_records.DiscoverReportRecordsPage
import cn.valrorio.discover.pages.discover.vin_error.DiscoverVinErrorErrorInfoPage
import cn.valrorio.discover.pages.discover.vin_error.DiscoverVinErrorVinErrorPage
import cn.valrorio.discover.pages.discover.vin_filter.DiscoverVinFilterPage
import cn.valrorio.discover.pages.discover.vin_license.DiscoverVinLicensePage
import cn.valrorio.discover.pages.discover.vin_records.DiscoverVinRecordsPage
import cn.valrorio.discover.pages.discover.wholesale.books.DiscoverWholesaleBooksPage
import cn.valrorio.discover.pages.discover.wholesale.contract.DiscoverWholesaleContractPage
import cn.valrorio.discover.pages.discover.wholesale.details.DiscoverWholesaleDetailsPage
import cn.valrorio.discover.pages.discover.wholesale.evaluation.DiscoverWholesaleEvaluationPage
import cn.valrorio.discover.pages.discover.wholesale.fuwu.DiscoverWholesaleFuwuPage
import cn.valrorio.discover.pages.discover.wholesale.kaopu.DiscoverWholesaleKaopuPage
import cn.valrorio.discover.pages.discover.wholesale.order.DiscoverWholesaleOrderPage
import cn.valrorio.discover.pages.discover.wholesale.publish.bills.DiscoverWholesalePublishBillsPage
import cn.valrorio.discover.pages.discover.wholesale.publish.books.DiscoverWholesalePublishBooksPage
import cn.valrorio.discover.pages.discover.wholesale.published.DiscoverWholesalePublishedPage
import cn.valrorio.discover.pages.discover.wholesale.signature.DiscoverWholesaleSignaturePage
import cn.valrorio.discover.pages.discover.wholesale.wholesale.DiscoverWholesaleWholesalePage
import cn.valrorio.discover.pages.discover.wholesale.wholesale_info.DiscoverWholesaleWholesaleInfoPage
import cn.valrorio.msg.pages.msg.chat.MsgChatPage
import cn.valrorio.msg.pages.msg.chat.components.chat_list.MsgChatComponentsChatListPage
import cn.valrorio.msg.pages.msg.chat.components.chat_list.car.MsgChatComponentsChatListCarPage
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.MsgChatComponentsWholesaleCarPage
import cn.valrorio.msg.pages.msg.chat.js.MsgChatJsEmojiPage
import cn.valrorio.msg.pages.msg.choose_car.MsgChooseCarPage
import cn.valrorio.msg.pages.msg.message.item.MsgMessageItemPage

/**
 * Dispatches a subset of page routes by exact path string. Each branch calls its page composable
 * once and returns true; unmatched names return false so the caller can try another registry or
 * fall back.
 */
class ConvertedRouteRegistry {

    /**
     * Draws the page registered for [normalizedName] with the route's params and action callbacks.
     * Returns false when the name is not one of the routes handled here.
     */
    @Composable
    private fun renderChunk3(normalizedName: String, route: RouteEntry, actions: RouteActions): Boolean {
        // Matching is exact and case-sensitive on the whole string, so callers must pass the name
        // already normalized: no leading slash, no query string, no file suffix. Because every
        // label is distinct, branch order does not change which page is drawn.
        when (normalizedName) {
        "pages/book/manage/manage/book_manage" -> run {
    // Params are handed to the page unchanged. Any parsing or defaulting of missing keys happens
    // inside the page.
    val params = route.params
    // The lambda is remembered with `actions` as the key, so the page receives the same callback
    // instance on every recomposition. It is rebuilt only when a different `actions` object
    // arrives. Without remember, a fresh lambda each pass would count as a changed parameter and
    // could recompose the page needlessly.
    val onAction = remember(actions) {
        { -> renderChunk3Lambda614Lambda613(actions) }
    }
    // This is keyed on `actions` like onAction, so both callbacks always point at the same actions
    // object. Callers must not expect them to see mutations made by swapping fields inside
    // `actions`, only replacement of the object itself.
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda616Lambda615(actions, name, args) }
    }
            // Only one branch runs per call, so at most one page composable is emitted. When the
            // route name changes, Compose leaves the old branch's group, which discards its
            // remembered callbacks and page state.
            BookManagePage(params, onAction, onEvent)
            return true
        }

        "pages/book/manage/sync_shop/sync_shop" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda618Lambda617(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda620Lambda619(actions, name, args) }
    }
            BookManageSyncShopPage(params, onAction, onEvent)
            return true
        }

        "pages/book/manage/transfer/transfer" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda622Lambda621(actions) }
    }
    // Unlike the other routes, this onEvent takes a single Int, matching BookManageTransferPage's
    // parameter. It cannot share the name-and-args handler shape.
    val onEvent = remember(actions) {
        { value: Int -> renderChunk3Lambda624Lambda623(actions, value) }
    }
            // The argument order must be params, onAction, onEvent. Every page here uses this
            // positional order.
            BookManageTransferPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/battery_report/battery_report" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda626Lambda625(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda628Lambda627(actions, name, args) }
    }
            DiscoverBatteryReportBatteryReportPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/details/details" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda630Lambda629(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda632Lambda631(actions, name, args) }
    }
            DiscoverBatteryReportDetailsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/example/example" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda634Lambda633(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda636Lambda635(actions, name, args) }
    }
            DiscoverBatteryReportExamplePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/permission/permission" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda638Lambda637(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda640Lambda639(actions, name, args) }
    }
            DiscoverBatteryReportPermissionPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/books/bills/bills" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda642Lambda641(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda644Lambda643(actions, name, args) }
    }
            DiscoverBooksBillsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/books/contacts/contacts" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda646Lambda645(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda648Lambda647(actions, name, args) }
    }
            DiscoverBooksContactsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/report_records/report_records" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda650Lambda649(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda652Lambda651(actions, name, args) }
    }
            DiscoverReportRecordsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_error/error_info" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda654Lambda653(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda656Lambda655(actions, name, args) }
    }
            DiscoverVinErrorErrorInfoPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_error/vin_error" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda658Lambda657(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda660Lambda659(actions, name, args) }
    }
            DiscoverVinErrorVinErrorPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_filter/vin_filter" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda662Lambda661(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda664Lambda663(actions, name, args) }
    }
            DiscoverVinFilterPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_license/vin_license" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda666Lambda665(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda668Lambda667(actions, name, args) }
    }
            DiscoverVinLicensePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_records/vin_records" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda670Lambda669(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda672Lambda671(actions, name, args) }
    }
            DiscoverVinRecordsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/details/details" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda674Lambda673(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda676Lambda675(actions, name, args) }
    }
            DiscoverWholesaleDetailsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/kaopu/kaopu" -> run {
    val params = route.params
    // This page accepts only params and onAction, so no event lambda is created or remembered for
    // this route.
    val onAction = remember(actions) {
        { -> renderChunk3Lambda696Lambda695(actions) }
    }
            // Its lambda indices are out of sequence with the surrounding branches. The helper
            // names are referenced individually, so moving branches around does not require
            // renumbering.
            DiscoverWholesaleKaopuPage(params, onAction)
            return true
        }

        "pages/discover/wholesale/order/order" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda678Lambda677(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda680Lambda679(actions, name, args) }
    }
            DiscoverWholesaleOrderPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/contract/contract" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda682Lambda681(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda684Lambda683(actions, name, args) }
    }
            DiscoverWholesaleContractPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/signature/signature" -> run {
    // Like kaopu and fuwu, the signature route wires only onAction. Events from this page are not
    // forwarded through `actions`.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda686Lambda685(actions) }
    }
            DiscoverWholesaleSignaturePage(params, onAction)
            return true
        }

        "pages/discover/wholesale/books/books" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda688Lambda687(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda690Lambda689(actions, name, args) }
    }
            DiscoverWholesaleBooksPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/evaluation/evaluation" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda692Lambda691(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda694Lambda693(actions, name, args) }
    }
            DiscoverWholesaleEvaluationPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/fuwu/fuwu" -> run {
    // This is an onAction-only route, the same shape as signature and kaopu.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda698Lambda697(actions) }
    }
            DiscoverWholesaleFuwuPage(params, onAction)
            return true
        }

        "pages/discover/wholesale/publish/bills/bills" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda700Lambda699(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda702Lambda701(actions, name, args) }
    }
            DiscoverWholesalePublishBillsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/publish/books/books" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda704Lambda703(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda706Lambda705(actions, name, args) }
    }
            DiscoverWholesalePublishBooksPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/published/published" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda708Lambda707(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda710Lambda709(actions, name, args) }
    }
            DiscoverWholesalePublishedPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/wholesale/wholesale" -> run {
    // The wholesale and wholesale_info branches use helper pairs in the reverse of their numeric
    // order. Each branch still calls its own distinct pair, so nothing is shared between them.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda716Lambda715(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda718Lambda717(actions, name, args) }
    }
            DiscoverWholesaleWholesalePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/wholesale_info/wholesale_info" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda712Lambda711(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda714Lambda713(actions, name, args) }
    }
            DiscoverWholesaleWholesaleInfoPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/chat" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda720Lambda719(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda722Lambda721(actions, name, args) }
    }
            MsgChatPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/chat_list/car/car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda724Lambda723(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda726Lambda725(actions, name, args) }
    }
            MsgChatComponentsChatListCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/chat_list/chat_list" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda728Lambda727(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda730Lambda729(actions, name, args) }
    }
            MsgChatComponentsChatListPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/wholesale_car/wholesale_car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda732Lambda731(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda734Lambda733(actions, name, args) }
    }
            MsgChatComponentsWholesaleCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/js/emoji" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda736Lambda735(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda738Lambda737(actions, name, args) }
    }
            MsgChatJsEmojiPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/choose_car/choose_car", "pages/msg/choose-car/choose-car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda740Lambda739(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda742Lambda741(actions, name, args) }
    }
            // Both spellings share one call site, so the remembered callbacks belong to this
            // single branch. Switching between the two spellings with the same `actions` keeps the
            // same lambdas.
            MsgChooseCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/message/item/item" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda744Lambda743(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda746Lambda745(actions, name, args) }
    }
            MsgMessageItemPage(params, onAction, onEvent)
            return true
        }

            else -> return false
        }
    }
}
