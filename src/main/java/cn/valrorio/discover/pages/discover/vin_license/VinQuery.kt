/*
 * Posts a VIN query to the "vin/query" endpoint using the current user id, the VIN from the info
 * state, and the route's image and action.
 */
package cn.valrorio.discover.pages.discover.vin_license

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

/**
 * Reads both states' current values only when the function is called and never writes to them. The
 * fromType label is the bookkeeping variant only when the action equals that exact string;
 * otherwise it is the general OCR label.
 */
internal suspend fun queryVin(info: MutableState<VinLicenseInfoUi>, routeState: MutableState<VinLicenseRouteState>) = getHttpManager().post<Map<String, Any?>>("vin/query", mapOf("userId" to getUserService().runtimeUserId.toString(),"vin" to info.value.vin,
        "fromType" to if(routeState.value.action == "记账OCR") "车源账单-车架号OCR识别" else "车架号OCR识别", "img" to routeState.value.img,
    ))
