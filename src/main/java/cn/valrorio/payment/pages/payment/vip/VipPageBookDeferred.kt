/*
 * Holds a user id and loads its VIP book data when invoked.
 */
package cn.valrorio.payment.pages.payment.vip

private class VipPageBookDeferred(
    private val userId: Long,
) {
    suspend operator fun invoke(): VipBookLoadResult = loadVipBookData(userId)
}
