/*
 * Packs everything the bookkeeper selector needs into one object that can stand in wherever a
 * no-argument callback is expected, so calling it forwards all captured values to
 * openBookkeeperSelector.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

internal class OpenBookkeeperSelectorFunction(
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val book: SaleDailyCreateBook,
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    val onDirty: () -> Unit,
) : () -> Unit {
    /**
     * Arguments are passed by position, and canModify, overviewAuth and isAppring are all Boolean,
     * so a swapped order would still compile.
     */
    override fun invoke() = openBookkeeperSelector(onNavigate, book, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillDelegate, onBillChange, onDirty)
}
