/*
 * Wraps deleting one car brand as an (Int) -> Unit callable that forwards its captured scope and
 * state holders, plus the index it receives, to
 * cashbookCustomerCreateCreatePageDeleteCarBrandWithAuth.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption

import kotlinx.coroutines.CoroutineScope

internal class DeleteCarBrandWithAuthFunction(
    private val scope: CoroutineScope,
    private val customer: MutableState<Map<String, Any?>>,
    private val bookId: MutableState<Long>,
    private val formCarBrands: MutableState<List<CarBrandOption>>
) : (Int) -> Unit {
    /**
     * The index goes through unchecked, so any range handling is left to the callee.
     */
    override fun invoke(index: Int) {
        cashbookCustomerCreateCreatePageDeleteCarBrandWithAuth(
            scope = scope,
            customer = customer,
            bookId = bookId,
            formCarBrands = formCarBrands,
            index = index
        )
    }
}
