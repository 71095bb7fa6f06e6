/*
 * Wraps the multi-select confirm action as a () -> Unit so it can be passed wherever a plain
 * callback is expected.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

//处理多选
class BookCommonCustomSureClick (
    private val mutiList: MutableState<List<String>>,
    private val event: MutableState<String>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Each call runs onSure with the held list, event state and back callback.
     */
    override fun invoke() = onSure(
        mutiList,
        event,
        latestOnBack
    )
}
