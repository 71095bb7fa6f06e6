package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarIntroduce")

suspend fun requestShareIntro(
    expires: String,
    billService: BillService,
    onSuccess: (CarIntroduceShareData) -> Unit,
): Boolean {
	val bill = billService.bill
	// A bill id of zero or less means the bill has not been saved yet, so there is nothing to
	// share.
	if (bill.billId <= 0) {
		Uni.showToast("请先保存车辆信息之后再分享")
		return false
	}

	try {
		val response = withContext(Dispatchers.IO) {
			httpManager.post(
				"bill/share/intro", mapOf(
					"userId" to userService.user.userId,
					"billId" to bill.billId,
					"bookId" to currentBookId(),
					"expires" to expires,
				)
			)
		}
		if (responseCode(response) != 200) {
			Uni.showFailToast(messageText(response, "分享失败"))
			return false
		}

		val data = toShareData(response["data"])
		// A 200 response with a blank link still counts as failure, so onSuccess only ever gets a
		// non-blank href.
		if (data.href.isBlank()) {
			Uni.showToast("分享链接为空")
			return false
		}
		onSuccess(data)
		return true
	} catch (e: Exception) {
		logger.error("[CarIntroduce] request share intro failed", e.message ?: "")
		Uni.showFailToast("网络异常，请稍后再试")
		return false
	}
}

private suspend fun applyCarIntroduceTemplate(
	index: Int,
	bill: BillDetail,
	appendIntroduce: (String) -> Unit,
) {
	// Builds the template text, loading precise remarks only for precise car info
	suspend fun appendTemplate(newPrice: String) {
		val remarksText = if ((index == 0 || index == 1 || index == 3) &&
			bill.carInfoType == "精准" &&
			bill.carId.trim().isNotBlank()
		) {
			loadPreciseRemarks(bill.carId)
		} else {
			""
		}
		val text = buildCarIntroduceText(bill, index, newPrice, remarksText)
		if (text.isBlank()) {
			Uni.showToast("暂无可用模板")
			return
		}
		appendIntroduce(text)
	}

	// Indices 3 and 4 map to custom slots 0 and 1 and skip the template and price lookup.
	if (index == 3 || index == 4) {
		appendIntroduce(loadCustomIntroduce(if (index == 3) 0 else 1))
		return
	}

	// Without a car id there is no price lookup, and the template gets an empty price.
	val newPrice = if (bill.carId.isBlank()) "" else loadNewCarPrice(bill)
	appendTemplate(newPrice)
}
