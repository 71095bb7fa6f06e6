/*
 * Wraps the clear-car-brands action as a no-argument callable that holds the scope and three state
 * holders and, on each call, forwards them unchanged to
 * cashbookCustomerCreateCreatePageClearCarBrandsWithAuth.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption

import kotlinx.coroutines.CoroutineScope

internal class ClearCarBrandsWithAuthFunction(
    private val scope: CoroutineScope,
    private val customer: MutableState<Map<String, Any?>>,
    private val bookId: MutableState<Long>,
    private val formCarBrands: MutableState<List<CarBrandOption>>
) : () -> Unit {
    /**
     * The holders themselves are passed, so the callee sees values current at call time.
     */
    override fun invoke() {
        cashbookCustomerCreateCreatePageClearCarBrandsWithAuth(
            scope = scope,
            customer = customer,
            bookId = bookId,
            formCarBrands = formCarBrands
        )
    }
}
