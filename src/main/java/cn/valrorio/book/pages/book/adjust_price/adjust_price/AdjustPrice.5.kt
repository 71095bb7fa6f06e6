package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController
import kotlinx.coroutines.CoroutineScope

// Small click and input callbacks of the price adjustment page, each forwarding a fixed
// price slot to a shared helper.
private fun selectPriceType1(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 1)
}

private fun selectPriceUnit1(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 1)
}

/**
 * Slot 1 is the only slot whose input openers take a parameter named costPriceIndexState. Slots 2
 * to 7 take priceIndexState instead, and both go to openPriceInput in the same position.
 */
private fun openPriceInputFirst1(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    // The trailing number is the only argument that tells openPriceInput which slot this is. It
    // must match the number in the function name.
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

/**
 * This passes exactly the same arguments as openPriceInputFirst1, so both openers have the same
 * effect on slot 1.
 */
private fun openPriceInputSecond1(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

/**
 * The body is empty, so calling this changes no state.
 */
private fun emptyActionAfter1() {
}

/**
 * The input string is forwarded as is. Nothing here trims, parses or rejects an empty string, so
 * any such rule belongs to changePriceInput.
 */
private fun changePriceValue1(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 1, input)
}

/**
 * The slot groups appear in the order 1, 7, 3, 2, 5, 6 rather than by number. Each group declares
 * the same five callbacks with its own slot number.
 */
private fun selectPriceType7(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 7)
}

private fun selectPriceUnit7(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 7)
}

private fun openPriceInputFirst7(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

/**
 * The First and Second openers for slot 7 forward identical arguments.
 */
private fun openPriceInputSecond7(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun emptyActionAfter7() {
}

private fun changePriceValue7(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 7, input)
}

private fun selectPriceType3(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 3)
}

private fun selectPriceUnit3(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 3)
}

private fun openPriceInputFirst3(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun openPriceInputSecond3(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun emptyActionAfter3() {
}

private fun changePriceValue3(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 3, input)
}

private fun selectPriceType2(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 2)
}

private fun selectPriceUnit2(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 2)
}

private fun openPriceInputFirst2(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        2
    )
}

private fun openPriceInputSecond2(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        2
    )
}

private fun emptyActionAfter2() {
}

private fun changePriceValue2(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 2, input)
}

private fun selectPriceType5(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 5)
}

private fun selectPriceUnit5(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 5)
}

private fun openPriceInputFirst5(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        5
    )
}

private fun openPriceInputSecond5(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        5
    )
}

private fun emptyActionAfter5() {
}

private fun changePriceValue5(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 5, input)
}

private fun selectPriceType6(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 6)
}

private fun selectPriceUnit6(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 6)
}

private fun openPriceInputFirst6(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        6
    )
}

private fun openPriceInputSecond6(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        6
    )
}

private fun emptyActionAfter6() {
}

private fun changePriceValue6(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 6, input)
}

/**
 * The parameter order here differs from the input openers, since keyboardController comes before
 * focusManager. Arguments go to openCost positionally, in the order they arrive.
 */
private fun openCostAction(
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController?,
    focusManager: FocusManager,
    costPriceIndexState: MutableState<Int>,
    costPriceUnitIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    stockModeState: MutableLongState,
    text: String,
    scrollState: ScrollState,
    price7Show2State: MutableState<Boolean>,
    price8Show2State: State<Int>
) {
    // costPriceIndexState and costPriceUnitIndexState are both MutableState<Int>, so swapping them
    // would still compile. Their order must match openCost's parameter list.
    openCost(
        routeState,
        keyboardController,
        focusManager,
        costPriceIndexState,
        costPriceUnitIndexState,
        adjustPriceFormState,
        scope,
        stockModeState,
        text,
        scrollState,
        price7Show2State,
        price8Show2State
    )
}

/**
 * Unlike openCostAction, this takes no adjustPriceFormState, and none is handed to openSale from
 * here.
 */
private fun openSaleAction(
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController?,
    focusManager: FocusManager,
    salePriceIndexState: MutableState<Int>,
    salePriceUnitIndexState: MutableState<Int>,
    scope: CoroutineScope,
    stockModeState: MutableLongState,
    text: String,
    scrollState: ScrollState,
    price7Show2State: MutableState<Boolean>,
    price8Show2State: State<Int>
) {
    // salePriceIndexState and salePriceUnitIndexState share the type MutableState<Int>, so a swap
    // would compile unnoticed. Keep them in openSale's order.
    openSale(
        routeState,
        keyboardController,
        focusManager,
        salePriceIndexState,
        salePriceUnitIndexState,
        scope,
        stockModeState,
        text,
        scrollState,
        price7Show2State,
        price8Show2State
    )
}

/**
 * The Repeat callbacks send the same slot numbers as the first set to the same helpers. Each
 * Repeat function therefore has the same effect as its plain counterpart.
 */
private fun selectPriceType1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 1)
}

private fun selectPriceUnit1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 1)
}

private fun openPriceInputFirst1Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

private fun openPriceInputSecond1Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    costPriceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        costPriceIndexState,
        adjustPriceFormState,
        1
    )
}

/**
 * The body is empty, the same as the plain slot-1 version.
 */
private fun emptyActionAfter1Repeat() {
}

/**
 * The value reaches slot 1 exactly as the plain changePriceValue1 sends it.
 */
private fun changePriceValue1Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 1, input)
}

private fun selectPriceType7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 7)
}

private fun selectPriceUnit7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 7)
}

private fun openPriceInputFirst7Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun openPriceInputSecond7Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        7
    )
}

private fun emptyActionAfter7Repeat() {
}

private fun changePriceValue7Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 7, input)
}

private fun selectPriceType3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 3)
}

private fun selectPriceUnit3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 3)
}

private fun openPriceInputFirst3Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun openPriceInputSecond3Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        3
    )
}

private fun emptyActionAfter3Repeat() {
}

private fun changePriceValue3Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>, input: String) {
    changePriceInput(adjustPriceFormState, 3, input)
}

/**
 * Slot 4 occurs only among the Repeat callbacks. No plain slot-4 callbacks are declared in this
 * file.
 */
private fun selectPriceType4Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceType(adjustPriceFormState, 4)
}

private fun selectPriceUnit4Repeat(adjustPriceFormState: MutableState<AdjustPriceFormState>) {
    changePriceUnit(adjustPriceFormState, 4)
}

private fun openPriceInputFirst4Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        4
    )
}

/**
 * This forwards the same arguments as openPriceInputFirst4Repeat, including slot number 4.
 */
private fun openPriceInputSecond4Repeat(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController?,
    priceIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>
) {
    openPriceInput(
        focusManager,
        keyboardController,
        priceIndexState,
        adjustPriceFormState,
        4
    )
}

/**
 * The body is empty, like the no-op callbacks of the other slots.
 */
private fun emptyActionAfter4Repeat() {
}
