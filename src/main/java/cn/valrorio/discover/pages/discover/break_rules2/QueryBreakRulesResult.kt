/*
 * Builds a break-rules query request from the plate parts and the current values held in the
 * form's state objects, then suspends on the service's query.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.runtime.MutableState
import cn.valrorio.discover.services.BreakRulesQueryRequest
import cn.valrorio.discover.services.BreakRulesQueryResult
import cn.valrorio.discover.services.breakRulesService

/**
 * 组装请求，返回违章查询结果。
 */
suspend fun queryBreakRulesResult(
    plateHead: String,
    plate: String,
    licenseType: MutableState<LicenseTypeItem>,
    vin: MutableState<String>,
    engineNumber: MutableState<String>
): BreakRulesQueryResult {
    val request = BreakRulesQueryRequest(
        licenseType = licenseType.value.code,
        licensePrefix = plateHead,
        licenseNumber = plate,
        vin = vin.value.trim().uppercase(),
        engineNumber = engineNumber.value.trim().uppercase()
    )
    return breakRulesService.query(request)
}
