/*
 * Wraps linkedByDefault as a (SelectSubItem) -> Boolean predicate that holds the jie, bindItems,
 * name and dai states.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.runtime.MutableState

// 判断子科目在当前借贷方向下是否默认已被联动
internal class LinkedByDefaultFilter(
    private val jie: MutableState<String>,
    private val bindItems: MutableState<List<SelectBindItem>>,
    private val name: MutableState<String>,
    private val dai: MutableState<String>,
) : (SelectSubItem) -> Boolean {
    /**
     * Passes the state holders themselves, not their values, along with the row.
     */
    override fun invoke(sub: SelectSubItem): Boolean {
        return linkedByDefault(jie, bindItems, name, dai, sub)
    }
}
