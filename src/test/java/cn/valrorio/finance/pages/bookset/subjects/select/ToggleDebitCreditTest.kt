/*
 * Unit-tests two subject-picker helpers on plain Compose state holders. toggleDebitCredit fills
 * the debit code, then the credit code, records the credit name and marks the item selected in its
 * type's list; a repeat tap clears that side. linkedByDefault decides from the bound item's jie
 * and dai codes whether a subject counts as linked.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ToggleDebitCreditTest {
    private val bank = SelectSubItem(code = "1002", type = 0, fullName = "银行存款")
    private val sale = SelectSubItem(code = "6001", type = 4, fullName = "主营业务收入")

    @Test
    fun tapsFillDebitThenCreditAndASecondTapTakesTheSubjectOff() {
        val jie = mutableStateOf("")
        val dai = mutableStateOf("")
        val jieName = mutableStateOf("")
        val daiName = mutableStateOf("")
        val lists = mutableStateOf(mapOf(0 to listOf(bank), 4 to listOf(sale)))
        toggleDebitCredit(jie, dai, jieName, daiName, lists, bank)
        toggleDebitCredit(jie, dai, jieName, daiName, lists, sale)
        // The first tap went to the empty debit side (1002); the second, with debit taken, went to
        // credit (6001).
        assertEquals("1002" to "6001", jie.value to dai.value)
        assertEquals("主营业务收入", daiName.value)
        assertTrue(lists.value.getValue(4).single().selected)
        // Tapping bank again empties only jie: dai keeps 6001, and bank's entry in list 0 is no
        // longer selected.
        toggleDebitCredit(jie, dai, jieName, daiName, lists, bank)
        assertEquals("" to "6001", jie.value to dai.value)
        assertFalse(lists.value.getValue(0).single().selected)
    }

    @Test
    fun subjectIsLinkedByDefaultOnlyOnTheSideTheItemsBindingNames() {
        val bind = mutableStateOf(listOf(SelectBindItem(item = "卖车", jie = "1002", dai = "6001")))
        val name = mutableStateOf("卖车")
        // 卖车's binding has 1002 as jie, so bank counts as linked when 1002 sits in the first state
        // and not when it sits in the fourth.
        assertTrue(linkedByDefault(mutableStateOf("1002"), bind, name, mutableStateOf(""), bank))
        assertFalse(linkedByDefault(mutableStateOf(""), bind, name, mutableStateOf("1002"), bank))
    }
}
