package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whMap
import cn.valrorio.discover.pages.discover.wholesale.common.whText
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun emptyAction() = Unit

private fun noopWithArgs(message: String, data: Map<String, Any>) = Unit

private fun getStatus(state: MutableState<String>): String = state.value

fun getOrderMap(state: MutableState<Map<String, Any>>): Map<String, Any> = state.value

private fun getCarMap(state: MutableState<Map<String, Any>>): Map<String, Any> = state.value

private fun getContractMap(state: MutableState<Map<String, Any>>): Map<String, Any> = state.value

private fun getIdentityMap(state: MutableState<Map<String, Any>>): Map<String, Any> = state.value

private fun getPrice(state: MutableState<String>): String = state.value

private fun getLastDate(state: MutableState<String>): String = state.value

private fun getRemarks(state: MutableState<String>): String = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readSwitch(state: MutableState<Boolean>): Boolean = state.value

private fun writeSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getNote(state: MutableState<String>): String = state.value

private suspend fun refreshOrder(
    status: MutableState<String>,
    orderState: MutableState<Map<String, Any>>,
    loadingState: MutableState<Boolean>,
    userId: Long,
    carState: MutableState<Map<String, Any>>,
    contractState: MutableState<Map<String, Any>>,
    priceState: MutableState<String>,
    lastDateState: MutableState<String>,
    remarksState: MutableState<String>,
    force: Boolean = false
) {
    // A status of "申请" skips the fetch unless force is true.
    if (getStatus(status) == "申请" && !force) return
    // Takes "id" from the order map and falls back to "orderId" when "id" is absent; a result of
    // zero or below stops the refresh.
    val orderId = getOrderMap(orderState).whLong("id", getOrderMap(orderState).whLong("orderId"))
    if (orderId <= 0L) return

    setLoading(loadingState, true)
    val d = withContext(Dispatchers.IO) {
        // Any status other than "待处理" is queried as "已完成".
        val status2 = if (getStatus(status) == "待处理") "待处理" else "已完成"
        wholesaleService.getOrder(userId, orderId, status2)
    }
    // A null or empty response leaves every state as it was, so the screen keeps its last data.
    if (!d.isNullOrEmpty()) {
        setOrderMap(orderState, d)

        val car = d.whMap("car")
        // An empty "car" or "contract" map in the response keeps the previous one instead of
        // clearing it.
        setCarMap(carState, if (car.isEmpty()) getCarMap(carState) else car)

        val contract = d.whMap("contract")
        setContractMap(contractState, if (contract.isEmpty()) getContractMap(contractState) else contract)

        // Reads "carInfo" from the contract state after it is set, so it may come from an older
        // contract when the response had none.
        val contractCar = getContractMap(contractState).whMap("carInfo")
        if (contractCar.isNotEmpty()) {
            val p = contractCar.whText("price")
            // Blank price, last date or remarks keep the current value.
            setPrice(priceState, if (p.isBlank()) getPrice(priceState) else p)

            val d2 = contractCar.whText("lastDate")
            setLastDate(lastDateState, if (d2.isBlank()) getLastDate(lastDateState) else d2)

            val r = contractCar.whText("wholesaleRemarks")
            setRemarks(remarksState, if (r.isBlank()) getRemarks(remarksState) else r)
        }
    }
    setLoading(loadingState, false)
}

private suspend fun loadIdentity(
    applyId: Long,
    contractState: MutableState<Map<String, Any>>,
    carState: MutableState<Map<String, Any>>,
    identityState: MutableState<Map<String, Any>>
): Boolean {
    // "targetId" in the contract wins; otherwise the car owner's "userId" is used.
    val targetId = getContractMap(contractState).whLong("targetId", getCarMap(carState).whMap("owner").whLong("userId"))
    val id = getContractMap(contractState).whLong("applyId", applyId)
    // Both ids must be positive, or no request is made and false is returned.
    if (targetId <= 0L || id <= 0L) return false
    val d = withContext(Dispatchers.IO) { wholesaleService.getIdentity(targetId, id) }
    // A null response clears the identity to an empty map, so the result is false.
    setIdentityMap(identityState, d ?: emptyMap())
    return getIdentityMap(identityState).isNotEmpty()
}
