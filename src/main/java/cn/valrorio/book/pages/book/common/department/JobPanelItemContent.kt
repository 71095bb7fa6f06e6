/*
 * Renders one job row in a lazy list. The row is marked selected when its text equals the injected
 * selectedJob, and a click forwards that job to onSelect.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 岗位项内容 lambda。`selectedJob` 与 `onSelect` 由 [JobPanel] 显式注入。
 */
internal class JobPanelItemContent(
    private val items: List<String>,
    private val selectedJob: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val job = items[index]
        val isSelected = selectedJob == job
        // Keyed on onSelect and job, so recomposition reuses the lambda until the callback or the
        // job text changes.
        val onClick = remember(onSelect, job) { { onSelect(job) } }
        JobRow(
            text = job,
            isSelected = isSelected,
            onClick = onClick,
        )
    }
}
