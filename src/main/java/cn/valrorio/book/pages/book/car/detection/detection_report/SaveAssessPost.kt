package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

/** 检测评估保存。 */
internal suspend fun saveAssessPost(state: MutableState<DetectionReportPageState>): Map<String, Any?> =
    httpManager.post(
        "bill/modify/detectAssessInfo",
        mapOf(
            "userId" to currentUserId(),
            "bookId" to state.value.bookId,
            "billId" to state.value.billId,
            "carStar" to state.value.carStar,
            "conditionRemarks" to state.value.conditionRemarks,
            "estPrice" to state.value.estPrice,
            "estPriceRemarks" to state.value.estPriceRemarks,
            "servCosts" to state.value.servCosts,
            "servCostsRemarks" to state.value.servCostsRemarks,
            "assessPrice" to state.value.assessPrice,
            "assessPriceRemarks" to state.value.assessPriceRemarks,
            "ownerPrice" to state.value.ownerPrice,
            "ownerPriceRemarks" to state.value.ownerPriceRemarks,
        ),
    )
