/*
 * Private suspend helpers for a maintenance purchase flow. One posts an order with the current
 * user's id, the product id, the chosen price and a fixed version tag. The other two pick an image
 * and then upload it to be recognised as driving licence info.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

private suspend fun fetchUnifiedOrder(productId: String, selectedPrice: Double): Map<String, Any> =
    httpManager.post(
        url = "maintainBuy/unified/order",
        data = mapOf(
            "userId" to userService.user.userId,
            "productId" to productId,
            "price" to selectedPrice,
            "version" to "V2",
        ),
    )

private suspend fun pickLicenseImage(onlyTake: Boolean): String? =
    ocrService.pickImage(onlyTake = onlyTake)

/**
 * The user id is read when the call runs, and the nullable result means callers must handle a
 * failed recognition.
 */
private suspend fun recognizeLicense(uri: String): CommonDrivingLicenseInfo? =
    ocrService.uploadAndRecognize(userService.user.userId, uri)
