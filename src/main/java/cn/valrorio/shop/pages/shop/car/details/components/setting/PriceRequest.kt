/*
 * Posts one price change to requestUrl and returns the decoded response map; sbId comes from
 * billState at call time, so a bill swapped in after construction is the one priced.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

class PriceRequest(
    private val requestUrl: String,
    private val userId: Long,
    private val shop: SettingShop,
    private val newValue: String,
    private val billState: MutableState<SettingBill>,
) {
    suspend fun request(): Map<String, Any?> = httpManager.post<Map<String, Any?>>(
        requestUrl,
        mapOf(
            "userId" to userId,
            "storeId" to shop.storeId,
            "sbId" to billState.value.sbId,
            "price" to newValue,
        ),
    )
}
