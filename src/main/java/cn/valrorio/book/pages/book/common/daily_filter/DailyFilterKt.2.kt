package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Top-level functions of the daily filter page: state readers and writers, option toggling,
// entry handling, and scrolling the right list to a section picked on the left.
// Members used here that are declared elsewhere in this file:
// private fun List<DailyFilterOption>.toggleAll(): List<DailyFilterOption>
// internal fun writeActiveSection(state: MutableState<DailyFilterSectionKey>, key: DailyFilterSectionKey)
// private fun writeProgrammaticTarget(state: MutableState<DailyFilterSectionKey?>, key: DailyFilterSectionKey?)
// private fun writePayAccountOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeCostOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeSaleOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeBookOptions(state: MutableState<List<DailyFilterBookOption>>, list: List<DailyFilterBookOption>)
// private fun writeApprOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
private object DailyFilterGroupState {
    fun readText(state: MutableState<String>): String = state.value
    fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
}

private object DailyFilterBooleanState {
    fun read(state: MutableState<Boolean>): Boolean = state.value
    fun write(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}

internal object DailyFilterIdState {
    fun read(state: MutableState<Long>): Long = state.value
    fun write(state: MutableState<Long>, value: Long) {
        state.value = value
    }
}

internal fun unitAction() {
}

private object DailyFilterScrollState {
    fun readRequestId(state: MutableState<Int>): Int = state.value
    fun writeRequestId(state: MutableState<Int>, value: Int) {
        state.value = value
    }

    fun readSection(state: MutableState<DailyFilterSectionKey>): DailyFilterSectionKey = state.value

    fun readProgrammaticTarget(state: MutableState<DailyFilterSectionKey?>): DailyFilterSectionKey? = state.value
}

private object DailyFilterOptionState {
    fun readBookOptions(state: MutableState<List<DailyFilterBookOption>>): List<DailyFilterBookOption> = state.value
    fun readApprOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readCostOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readSaleOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readPayAccountOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
}

private object DailyFilterOptionMutation {
    fun toggleBooks(state: MutableState<List<DailyFilterBookOption>>, index: Int) {
        // An out-of-range index is ignored, leaving the list unchanged.
        if (index < 0 || index >= DailyFilterOptionState.readBookOptions(state).size) return
        writeBookOptions(
            state,
            DailyFilterOptionState.readBookOptions(state).mapIndexed { current, option ->
                if (current == index) option.copy(selected = !option.selected) else option
            },
        )
    }

    /**
     * This toggles one option in a copied list. The caller picks which state receives the result.
     */
    fun toggleOption(
        options: List<DailyFilterOption>,
        index: Int,
        write: (List<DailyFilterOption>) -> Unit,
    ) {
        // The toggle is applied to the given snapshot, and the new list goes only through `write`.
        // An invalid index writes nothing.
        if (index !in options.indices) return
        write(
            options.mapIndexed { current, option ->
                if (current == index) option.copy(selected = !option.selected) else option
            },
        )
    }

    /**
     * This applies select-all or clear-all to one whole section.
     */
    fun toggleSectionAll(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        sectionKey: DailyFilterSectionKey,
    ) {
        when (sectionKey) {
            DailyFilterSectionKey.Books -> {
                // Select all books unless every one is already selected.
                val nextSelected = DailyFilterOptionState.readBookOptions(booksState).any { !it.selected }
                writeBookOptions(
                    booksState,
                    DailyFilterOptionState.readBookOptions(booksState).map { it.copy(selected = nextSelected) },
                )
            }
            DailyFilterSectionKey.Appr -> {
                writeApprOptions(apprState, DailyFilterOptionState.readApprOptions(apprState).toggleAll())
            }
            DailyFilterSectionKey.Cost -> {
                writeCostOptions(costState, DailyFilterOptionState.readCostOptions(costState).toggleAll())
            }
            DailyFilterSectionKey.Sale -> {
                writeSaleOptions(saleState, DailyFilterOptionState.readSaleOptions(saleState).toggleAll())
            }
            DailyFilterSectionKey.PayAccounts -> {
                writePayAccountOptions(
                    payAccountsState,
                    DailyFilterOptionState.readPayAccountOptions(payAccountsState).toggleAll(),
                )
            }
        }
    }
}

private object DailyFilterOptionApplier {
    /**
     * This toggles the single option an entry points at, choosing the list by the entry's section.
     */
    fun toggle(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        entry: DailyFilterEntry,
    ) {
        when (entry.section.key) {
            DailyFilterSectionKey.Books -> {
                DailyFilterOptionMutation.toggleBooks(booksState, entry.optionIndex)
            }
            DailyFilterSectionKey.Appr -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readApprOptions(apprState),
                    entry.optionIndex,
                ) { writeApprOptions(apprState, it) }
            }
            DailyFilterSectionKey.Cost -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readCostOptions(costState),
                    entry.optionIndex,
                ) { writeCostOptions(costState, it) }
            }
            DailyFilterSectionKey.Sale -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readSaleOptions(saleState),
                    entry.optionIndex,
                ) { writeSaleOptions(saleState, it) }
            }
            DailyFilterSectionKey.PayAccounts -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readPayAccountOptions(payAccountsState),
                    entry.optionIndex,
                ) { writePayAccountOptions(payAccountsState, it) }
            }
        }
    }

    /**
     * This returns the option an entry points at. An index outside the list gives a default option
     * instead of throwing.
     */
    fun option(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        entry: DailyFilterEntry,
    ): DailyFilterOption = when (entry.section.key) {
        DailyFilterSectionKey.Books -> {
            val option = DailyFilterOptionState.readBookOptions(booksState).getOrNull(entry.optionIndex)
            // Book options are narrowed to a plain option carrying only name and selection. A
            // missing book comes back unselected.
            DailyFilterOption(name = option?.name ?: "", selected = option?.selected == true)
        }
        DailyFilterSectionKey.Appr -> DailyFilterOptionState.readApprOptions(apprState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.Cost -> DailyFilterOptionState.readCostOptions(costState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.Sale -> DailyFilterOptionState.readSaleOptions(saleState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.PayAccounts -> {
            DailyFilterOptionState.readPayAccountOptions(payAccountsState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        }
    }

    /**
     * This gives the number of options in a section.
     */
    fun count(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        sectionKey: DailyFilterSectionKey,
    ): Int = when (sectionKey) {
        DailyFilterSectionKey.Books -> DailyFilterOptionState.readBookOptions(booksState).size
        DailyFilterSectionKey.Appr -> DailyFilterOptionState.readApprOptions(apprState).size
        DailyFilterSectionKey.Cost -> DailyFilterOptionState.readCostOptions(costState).size
        DailyFilterSectionKey.Sale -> DailyFilterOptionState.readSaleOptions(saleState).size
        DailyFilterSectionKey.PayAccounts -> DailyFilterOptionState.readPayAccountOptions(payAccountsState).size
    }
}

private object DailyFilterScrollController {
    /**
     * This scrolls the right list to the header of the section clicked on the left. A newer click
     * supersedes any scroll still running.
     */
    fun onLeftSectionClick(
        programmaticRightScrollJob: Array<Job?>,
        rightEntries: List<DailyFilterEntry>,
        scope: CoroutineScope,
        rightScrollRequestId: MutableState<Int>,
        programmaticRightScrollTarget: MutableState<DailyFilterSectionKey?>,
        rightActiveSectionKey: MutableState<DailyFilterSectionKey>,
        rightListState: LazyListState,
        leftSection: DailyFilterSection,
    ) {
        // Each click gets a new request id, for example 4 becomes 5. Only the coroutine holding
        // the current id may reset the scroll state when it ends.
        val requestId = DailyFilterScrollState.readRequestId(rightScrollRequestId) + 1
        DailyFilterScrollState.writeRequestId(rightScrollRequestId, requestId)
        val targetSection = leftSection.key
        // Slot 0 holds the running scroll job, or null when none is in flight.
        val job = programmaticRightScrollJob[0]
        // Cancelling the previous scroll runs its finally block. Its request id is already stale
        // by then, so it cannot clear the target set below.
        job?.cancel()
        // The target is written before the scroll starts, so for the whole animation the state
        // shows the scroll as programmatic, aimed at this section.
        writeProgrammaticTarget(programmaticRightScrollTarget, targetSection)
        // The clicked section becomes active at once, without waiting for the animation to reach
        // it.
        writeActiveSection(rightActiveSectionKey, targetSection)
        // This finds the header row of the clicked section. With entries [Books header, option,
        // option, Appr header], clicking Appr scrolls to index 3. If no header matches, -1 is
        // coerced to 0, the top of the list.
        val targetIndex = rightEntries.indexOfFirst { it.type == DailyFilterEntryType.Header && it.section.key == targetSection }.coerceAtLeast(0)
        val newJob = scope.launch {
            // The finally block also runs when the scroll is cancelled by a newer click or by the
            // scope.
            try {
                rightListState.animateScrollToItem(targetIndex)
            } finally {
                // Only the latest request clears the programmatic scroll state.
                if (DailyFilterScrollState.readRequestId(rightScrollRequestId) == requestId) {
                    val finalSection = targetSection
                    // The clicked section is written again, so the active section ends on it even
                    // if it changed during the animation.
                    writeActiveSection(rightActiveSectionKey, finalSection)
                    writeProgrammaticTarget(programmaticRightScrollTarget, null)
                    programmaticRightScrollJob[0] = null
                }
            }
        }
        // The new job is stored so the next click can cancel it. The one-slot array lets the
        // caller keep the job between calls.
        programmaticRightScrollJob[0] = newJob
    }
}
