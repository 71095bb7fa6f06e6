/*
 * Wraps checkOverviewAuthForClick in a lambda whose four arguments are fixed when the lambda is
 * created.
 */
package cn.valrorio.book.pages.book.car.cost

fun overviewAuthOnClick(
    closed: Boolean,
    hasTarget: Boolean,
    rawOverviewAuth: Boolean,
    targetName: String
): () -> Boolean = { checkOverviewAuthForClick(closed, hasTarget, rawOverviewAuth, targetName) }
