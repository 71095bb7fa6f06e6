/*
 * Checks formatStatAmount output: a small negative keeps its fraction's leading zero, thousands
 * get a comma, and a whole number prints without a fraction.
 */
package cn.valrorio.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatUtilTest {
    @Test
    fun statAmountKeepsLeadingZerosOfTheFraction() {
        assertEquals("-0.05", FormatUtil.formatStatAmount(-0.05, 2, true))
        assertEquals("12.05", FormatUtil.formatStatAmount(12.05, 3, true))
        assertEquals("1,234.5", FormatUtil.formatStatAmount(1234.5, 2, true))
        assertEquals("12", FormatUtil.formatStatAmount(12.0, 3, true))
    }
}
