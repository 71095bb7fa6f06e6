/*
 * Exposes a page action as a no-argument function object: the coroutine scope and three state
 * holders captured at construction are forwarded to
 * CashbookCustomerCreateCreatePage.clearCarBrandsWithAuth each time it is invoked.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import kotlinx.coroutines.CoroutineScope

/**
 * 清空表单中已选的车辆品牌。
 *
 * @property scope 协程作用域
 * @property customer 客户详情状态
 * @property bookId 当前车书 ID
 * @property formCarBrands 表单已选品牌列表
 */
class ClearCarBrandsWithAuth(
    private val scope: CoroutineScope,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val formCarBrands: MutableState<List<CarBrandOption>>
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed as references, so any writes the callee makes land in the
        // page's own state.
        CashbookCustomerCreateCreatePage.clearCarBrandsWithAuth(
            scope,
            customer,
            bookId,
            formCarBrands
        )
    }
}
