/*
 * Wraps the customer, book ID and car-brand list states in a callable that takes an index and
 * passes all of them to deleteCarBrandWithAuth.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import kotlinx.coroutines.CoroutineScope

/** 删除车型动作（带权限校验） */
private class DeleteCarBrandWithAuthAction(
    private val scope: CoroutineScope,
    private val customer: MutableState<Map<String, Any>>,
    private val bookId: MutableState<Long>,
    private val formCarBrands: MutableState<List<CarBrandOption>>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index is passed on unchanged, and no bounds check happens here.
        deleteCarBrandWithAuth(
            scope,
            customer,
            bookId,
            formCarBrands,
            index,
        )
    }
}
