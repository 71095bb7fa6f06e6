/*
 * Wraps deleting an interested car as an (Int) -> Unit callable. It carries the scope, logger,
 * storage and the customer, book id, card list, car-map list and target-field state holders, and
 * on each call hands all of them with the given index to
 * cashbookCustomerCreateCreatePageDeleteInterestedCar.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * Instances compare by identity because equals is not overridden, so building a new one on every
 * recomposition gives composables a changed parameter each time.
 */
internal class DeleteInterestedCarFunction(
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val customer: MutableState<Map<String, Any?>>,
    private val bookId: MutableState<Long>,
    private val formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val formTargetType: MutableState<String>,
    private val formTargetId: MutableState<Long>,
    private val formTargetCarId: MutableState<Long>,
    private val storage: StorageUtil
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        cashbookCustomerCreateCreatePageDeleteInterestedCar(
            scope = scope,
            logger = logger,
            customer = customer,
            bookId = bookId,
            formInterestedCarCards = formInterestedCarCards,
            formInterestedCars = formInterestedCars,
            formTargetType = formTargetType,
            formTargetId = formTargetId,
            formTargetCarId = formTargetCarId,
            storage = storage,
            index = index
        )
    }
}
