package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.MutableState

/**
 * Updates the highlighted left section from the right list's visible index, which may be out of
 * range.
 */
internal suspend fun syncActiveSection(
    index: Int,
    entries: List<DailyFilterEntry>,
    programmaticRightScrollTargetState: MutableState<DailyFilterSectionKey?>,
    activeSectionKeyState: MutableState<DailyFilterSectionKey?>
) {
    // While a programmatic scroll is in progress the active section is left alone.
    if (programmaticRightScrollTargetOf(programmaticRightScrollTargetState) != null) return
    // An index outside entries, or an entry without a section key, leaves the active section
    // unchanged.
    entries.getOrNull(index)?.section?.key?.let {
        activeSectionKeyState.value = it
    }
}
