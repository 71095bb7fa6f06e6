package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.finance.pages.bookset.add.add.AddPage
import cn.valrorio.finance.pages.bookset.add.assistcheck.AddAssistcheckPage
import cn.valrorio.finance.pages.bookset.add.file.AddFilePage
import cn.valrorio.finance.pages.bookset.add.subject.AddSubjectPage
import cn.valrorio.finance.pages.bookset.add.summary.AddSummaryPage
import cn.valrorio.finance.pages.bookset.add.summary.edit.SummaryEditPage
import cn.valrorio.finance.pages.bookset.add.summary.sort.SummarySortPage
import cn.valrorio.finance.pages.bookset.assistcheck.BooksetAssistcheckPage
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_car.ComponentsCreateCarCreateCar
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash.ComponentsCreateCashCreateCash
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom.ComponentsCreateCustomCreateCustom
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer.ComponentsCreateCustomerCreateCustomer
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_department.ComponentsCreateDepartmentCreateDepartment
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_project.ComponentsCreateProjectCreateProject
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider.ComponentsCreateProviderCreateProvider
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff.ComponentsCreateStaffCreateStaff
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_stock.ComponentsCreateStockCreateStock
import cn.valrorio.finance.pages.bookset.assistcheck.components.list.ComponentsList
import cn.valrorio.finance.pages.bookset.assistcheck.components.types.ComponentsTypes
import cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add.ComponentsTypesAddTypesAdd
import cn.valrorio.finance.pages.bookset.checkout.BooksetCheckoutPage
import cn.valrorio.finance.pages.bookset.checkout.components.step1.ComponentsStep1
import cn.valrorio.finance.pages.bookset.checkout.components.step2.ComponentsStep2
import cn.valrorio.finance.pages.bookset.checkout.components.step3.ComponentsStep3
import cn.valrorio.finance.pages.bookset.checkout.components.step4.ComponentsStep4
import cn.valrorio.finance.pages.bookset.manage.balance.balance.BalancePage
import cn.valrorio.finance.pages.bookset.manage.balance.calc.BalanceCalcPage
import cn.valrorio.finance.pages.bookset.manage.balance.detail.BalanceDetailPage
import cn.valrorio.finance.pages.bookset.manage.booksets.ManageBooksetsPage
import cn.valrorio.finance.pages.bookset.manage.contacts.add_member.ContactsAddMemberAddMemberPage
import cn.valrorio.shop.pages.shop.share.shop.components.js.ShopShareShopComponentsJsPosterPage
import cn.valrorio.shop.pages.shop.share.shop.components.link.ShopShareShopComponentsLinkPage
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShopShareShopComponentsMutiPage
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShopShareShopComponentsPosterItemPage
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShopShareShopComponentsPosterPage
import cn.valrorio.shop.pages.shop.share.shop.components.qrcode.ShopShareShopComponentsQrcodePage
import cn.valrorio.shop.pages.shop.stores.business_service.ShopStoresBusinessServicePage
import cn.valrorio.shop.pages.shop.stores.details.ShopStoresDetailsPage
import cn.valrorio.shop.pages.shop.stores.muti_cars.ShopStoresMutiCarsPage
import cn.valrorio.shop.pages.shop.stores.shop_img.ShopStoresShopImgPage
import cn.valrorio.shop.pages.shop.stores.stores.ShopStoresPage
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import cn.valrorio.shop.pages.shop.stores.stores.components.item.ShopStoresComponentsItemPage
import cn.valrorio.shop.pages.shop.stores.stores.components.market.ShopStoresComponentsMarketPage

/**
 * Holds one chunk of the route table, mapping normalized route names to page composables. Each
 * page gets the route's params and callbacks that forward to the shared RouteActions.
 */
class ConvertedRouteRegistry {

    // Draws the page for a normalized route name and reports whether that
    // name matched one of the routes handled here.
    @Composable
    private fun renderChunk8(normalizedName: String, route: RouteEntry, actions: RouteActions): Boolean {
        // Keys must equal the normalized name character for character. Hyphens in the assistcheck
        // create pages and underscores in the shop pages are both kept, so a name using the other
        // separator falls through to false. If two branches ever held the same key, only the first
        // would be drawn.
        when (normalizedName) {
            "pages/shop/stores/stores/components/business/business" -> {
            // Each callback is a new lambda that calls into actions when the page fires it, not a
            // reference captured earlier. A page therefore reaches whatever the actions object
            // does at call time.
            ShopStoresComponentsBusinessPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                // Returning true right after the page is drawn tells the caller this chunk handled
                // the route, so it should not try other chunks for the same name.
                return true
            }
            "pages/shop/stores/stores/components/market/market" -> {
            ShopStoresComponentsMarketPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/details/details" -> {
            ShopStoresDetailsPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/muti_cars/muti_cars" -> {
            ShopStoresMutiCarsPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/shop_img/shop_img" -> {
            ShopStoresShopImgPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/muti/muti" -> {
            ShopShareShopComponentsMutiPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/qrcode/qrcode" -> {
            ShopShareShopComponentsQrcodePage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/stores/components/item/item" -> {
            ShopStoresComponentsItemPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/stores/stores" -> {
            ShopStoresPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/business_service/business_service" -> {
            ShopStoresBusinessServicePage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/link/link" -> {
            ShopShareShopComponentsLinkPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/js/poster" -> {
            ShopShareShopComponentsJsPosterPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/summary/summary" -> {
            AddSummaryPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/poster/poster" -> {
            ShopShareShopComponentsPosterPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/poster/item" -> {
            ShopShareShopComponentsPosterItemPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/checkout" -> {
            BooksetCheckoutPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step1/step1" -> {
            ComponentsStep1(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step2/step2" -> {
            ComponentsStep2(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step3/step3" -> {
            ComponentsStep3(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step4/step4" -> {
            // This is the only step that receives onFinish. The step value it reports goes to
            // actions.onFinish unchanged, while steps 1 to 3 can only go back or navigate.
            ComponentsStep4(route.params, onBack = {
                    actions.onBack()
                }, onFinish = { step ->
                    actions.onFinish(step)
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/manage/balance/balance/balance" -> {
            BalancePage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/manage/balance/calc/calc" -> {
            // This page gets onBack only. It cannot start a forward navigation through actions and
            // can only return to the previous screen.
            BalanceCalcPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/manage/balance/detail/detail" -> {
            // Like the calc page, this page is given no onNavigate, so back is its only exit
            // through actions.
            BalanceDetailPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/manage/booksets/booksets" -> {
            // The bookset management list is wired with onBack alone, so any forward move it makes
            // does not pass through actions.onNavigate.
            ManageBooksetsPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/manage/contacts/add_member/add_member" -> {
            ContactsAddMemberAddMemberPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/add/add" -> {
            AddPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/assistcheck/assistcheck" -> {
            // This page receives only onBack.
            AddAssistcheckPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/add/file/file" -> {
            AddFilePage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/subject/subject" -> {
            // This page receives only onBack.
            AddSubjectPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/add/summary/edit/edit" -> {
            SummaryEditPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/summary/sort/sort" -> {
            // The sort page receives only onBack.
            SummarySortPage(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/assistcheck" -> {
            BooksetAssistcheckPage(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-car/create-car" -> {
            // Each assistcheck create page is passed onBack alone. After creating an item it can
            // only go back to the page that opened it.
            ComponentsCreateCarCreateCar(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-cash/create-cash" -> {
            ComponentsCreateCashCreateCash(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-custom/create-custom" -> {
            ComponentsCreateCustomCreateCustom(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-customer/create-customer" -> {
            ComponentsCreateCustomerCreateCustomer(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-department/create-department" -> {
            ComponentsCreateDepartmentCreateDepartment(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-project/create-project" -> {
            ComponentsCreateProjectCreateProject(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-provider/create-provider" -> {
            ComponentsCreateProviderCreateProvider(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-staff/create-staff" -> {
            ComponentsCreateStaffCreateStaff(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-stock/create-stock" -> {
            ComponentsCreateStockCreateStock(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/list/list" -> {
            // The list page is one of the assistcheck components that also gets onNavigate, so it
            // can open other routes, such as the create pages above.
            ComponentsList(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/types/types" -> {
            // The types page can navigate onward, while the types-add page it leads to below can
            // only go back.
            ComponentsTypes(route.params, onBack = {
                    actions.onBack()
                }, onNavigate = { path, params ->
                    actions.onNavigate(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/types/components/types-add/types-add" -> {
            // The hyphenated types-add key sits under a nested components folder. The full path,
            // including both components segments, must match.
            ComponentsTypesAddTypesAdd(route.params, onBack = {
                    actions.onBack()
                }
            )
                return true
            }
            else -> return false
        }
    }
}
