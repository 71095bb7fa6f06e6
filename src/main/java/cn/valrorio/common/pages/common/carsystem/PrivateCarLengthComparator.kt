/*
 * Compares strings by length alone, so equal-length strings such as "ab" and "cd" give 0.
 */
package cn.valrorio.common.pages.common.carsystem

import kotlin.comparisons.compareValues

// 按字符串长度升序排序
private class PrivateCarLengthComparator : kotlin.Comparator<String> {
    override fun compare(
        o1: String,
        o2: String
    ): Int {
        return compareValues(o1.length, o2.length)
    }
}
