/*
 * Builds the sale page's navigation callback. Before it passes a route and its parameters to the
 * current navigate handler, it writes the page's visible state into the bill service's temp
 * values: the bill id, top menu, car system tag, menu grid and tab scroll positions. The
 * navigatingToChild flag guards it, so further calls do nothing while that flag is true.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

/**
 * The returned lambda captures tempRouteBillId by value, so it compares against the id known when
 * this function was called, not any later change.
 */
fun addSalePageNavigate(
    billService: BillService,
    navigatingToChild: MutableState<Boolean>,
    routeBillId: MutableLongState,
    tempRouteBillId: Long,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
): (String, Map<String, Any>) -> Unit = { route, params ->
    if (!navigatingToChild.value) {
        // The flag is set before any other work, so a second tap does nothing until something sets
        // it back to false.
        navigatingToChild.value = true

        // 更新账单ID（如果对话框中有修改）
        if (tempRouteBillId != routeBillId.value) {
            // Only a differing id is copied over and marks the bill as modified; an equal id
            // leaves isModifyBill untouched.
            routeBillId.value = tempRouteBillId
            isModifyBill.value = true
        }

        // 只保存在页面内有意义的 UI 状态到账单
        billService.setTempValue("top_menu_index", topMenuScrollState.value)
        billService.setTempValue("tab_selected_index", currentTabIndex.value)

        // 弹窗中产生、且需要返回后继续可见的变更立即回填，避免页面重进后丢失
        if (topMenus.value) {
            billService.setTempValue("car_system_tag_car_system", carSystemTagCarSystem.value)
            billService.setTempValue("car_system_tag_tip", carSystemTagTip.value)
            billService.setTempValue("car_system_tag_closed", carSystemTagClosed.value)
            // A blank tip falls back to the car system text, e.g. tip "" and car system "A" gives
            // tagString "A".
            billService.bill.tagString = carSystemTagTip.value.ifBlank { carSystemTagCarSystem.value }
        }

        // menuData 的显式状态写回
        topMenuData.value.forEachIndexed { ri, row ->
            row.forEachIndexed { ci, item ->
                val sel = item.fieldName.isNotBlank() && billService.bill.hasField(item.fieldName)
                // Keys embed the row and column, so the item at row 1, column 2 is stored under
                // menu_field_1_2; sel is true only when the item names a field the bill has.
                billService.setTempValue("menu_field_${ri}_${ci}", item.value)
                billService.setTempValue("menu_label_${ri}_${ci}", item.label)
                billService.setTempValue("menu_tip_label_${ri}_${ci}", item.tipLabel)
                billService.setTempValue("menu_selected_${ri}_${ci}", sel)
            }
        }

        // Tab列表滚动状态
        billService.setTempValue("basic_scroll_index", basicScrollIndex.value)
        billService.setTempValue("basic_scroll_offset", basicScrollOffset.value)
        billService.setTempValue("basic_show_more", basicShowMore.value)
        billService.setTempValue("cost_scroll_index", costScrollIndex.value)
        billService.setTempValue("cost_scroll_offset", costScrollOffset.value)
        billService.setTempValue("sale_scroll_index", saleScrollIndex.value)
        billService.setTempValue("sale_scroll_offset", saleScrollOffset.value)

        // This runs last, so all state above is already stored when the route opens; reading
        // .value here uses whichever handler the State holds at call time.
        latestOnNavigate.value(route, params)
    }
}
