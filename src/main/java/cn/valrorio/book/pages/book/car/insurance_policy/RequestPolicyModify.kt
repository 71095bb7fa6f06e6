/*
 * Sends an edited insurance policy for the route's bill and book to the server, for either the
 * compulsory or the commercial kind.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * The one flag picks both the endpoint path and the payload key that wraps the policy. Only
 * nextPolicy's name and value are sent, so any other fields it has are left out.
 */
internal suspend fun requestPolicyModify(
    isCompulsoryPolicy: Boolean,
    routeState: InsurancePolicyRouteState,
    nextPolicy: InsurancePolicyData
) = httpManager.post<Map<String, Any>>(
    if (isCompulsoryPolicy) {
        "bill/modify/compulsoryInsurance/policy"
    } else {
        "bill/modify/commercialInsurance/policy"
    },
    mapOf(
        "userId" to userService.user.userId,
        "billId" to routeState.billId,
        "bookId" to routeState.bookId,
        (if (isCompulsoryPolicy) "compulsoryInsurancePolicy" else "commercialInsurancePolicy") to mapOf(
            "name" to nextPolicy.name,
            "value" to nextPolicy.value
        )
    )
)
