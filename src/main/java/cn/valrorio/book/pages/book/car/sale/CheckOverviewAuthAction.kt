/*
 * Bundles four fixed values into a no-argument Boolean function that passes them to
 * checkOverviewAuthForClick each time it is called.
 */
package cn.valrorio.book.pages.book.car.sale

private class CheckOverviewAuthAction(
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String
) : () -> Boolean {
    override fun invoke(): Boolean = checkOverviewAuthForClick(closed, hasTarget, rawOverviewAuth, targetName)
}
