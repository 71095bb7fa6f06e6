/*
 * Captures the states for the customer, the book ID, the interested-car cards and list, and the
 * target type and IDs, plus a logger and a storage helper. Each invoke passes them, with the given
 * index, to deleteInterestedCar.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/** 删除意向车辆动作 */
private class DeleteInterestedCarAction(
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val customer: MutableState<Map<String, Any>>,
    private val bookId: MutableState<Long>,
    private val formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val formTargetType: MutableState<String?>,
    private val formTargetId: MutableState<Long?>,
    private val formTargetCarId: MutableState<Long?>,
    private val storage: StorageUtil,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Arguments are positional, and formTargetId and formTargetCarId share the type
        // MutableState<Long?>, so swapping them would still compile; keep this order matched to
        // deleteInterestedCar's parameters.
        deleteInterestedCar(
            scope,
            logger,
            customer,
            bookId,
            formInterestedCarCards,
            formInterestedCars,
            formTargetType,
            formTargetId,
            formTargetCarId,
            storage,
            index,
        )
    }
}
