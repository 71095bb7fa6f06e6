/*
 * Sorts pie label layouts by lineY in ascending order; layouts with equal lineY compare as equal.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import kotlin.comparisons.compareValues

internal class PieLabelLineYComparator : Comparator<PieLabelLayout> {
    override fun compare(a: PieLabelLayout, b: PieLabelLayout): Int = compareValues(a.lineY, b.lineY)
}
