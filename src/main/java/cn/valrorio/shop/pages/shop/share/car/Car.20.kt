package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CoroutineScope

// Event callbacks of the share page that forward clicks and text edits to the page's state helpers.
@Suppress("ktlint")
private fun shareCarIntroChanged(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$92`(state11, true)
  `ShopShareCarPage$lambda$59`(state12, it)
}

/**
 * Same body as shareCarPricetagIntroChanged. Editing one does not change the other. On every edit
 * the flag is set to true before the text is stored, with no check for whether the text actually
 * changed.
 */
@Suppress("ktlint")
private fun shareCarIntroChangedAlt(
  state13: MutableState<Boolean>,
  state14: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$95`(state13, true)
  `ShopShareCarPage$lambda$62`(state14, it)
}

/**
 * text is captured by value when this factory runs, while the three states are read live by the
 * helper. If text changes, the lambda has to be built again, or the helper keeps getting the old
 * string.
 */
@Suppress("ktlint")
private fun shareCarLinkFuzzyPriceChanged(
  text: String,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>
): () -> Unit = {
  `ShopShareCarPage$updateLinkFuzzyPrice`(
      text,
      state4,
      state5,
      state6
  )
}

/**
 * The current text is read when the click happens, not when this lambda is built. Repeated clicks
 * therefore apply switchCarPrefix to the previous result each time.
 */
@Suppress("ktlint")
private fun shareCarPrefixSwitched(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): () -> Unit = {
  `ShopShareCarPage$lambda$92`(state11, true)
  `ShopShareCarPage$lambda$59`(state12, switchCarPrefix(`ShopShareCarPage$lambda$58`(state12)))
}

/**
 * Identical to shareCarCustomIntroFive except for the final literal. The two must be kept in step.
 * The same pair appears again as shareCarPricetagIntroFour and shareCarPricetagIntroFive with the
 * same bodies.
 */
@Suppress("ktlint")
private fun shareCarCustomIntroFour(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { `ShopShareCarPage$customIntroduce`(scope, data, state3, state12, 4) }

/**
 * Differs from shareCarCustomIntroFour only in the literal 5 passed last.
 */
@Suppress("ktlint")
private fun shareCarCustomIntroFive(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { `ShopShareCarPage$customIntroduce`(scope, data, state3, state12, 5) }

/**
 * All 31 arguments are passed by position, and most of them have the same type,
 * MutableState<String>. A swapped pair still compiles and silently sends one field's state to
 * another. Keep this order matched to the parameter list of `ShopShareCarPage$modifyIntroduce`.
 * The 4 is appended after state28.
 */
@Suppress("ktlint")
private fun shareCarModifyIntroFour(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$modifyIntroduce`(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    4
) }

/**
 * Same forwarding as shareCarModifyIntroFour, with 5 as the last argument. A change to the state
 * list must be made in both, and in the two pricetag copies.
 */
@Suppress("ktlint")
private fun shareCarModifyIntroFive(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$modifyIntroduce`(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    5
) }

/**
 * Forwards the four text states by position to `ShopShareCarPage$switchIntroduceText`. The states
 * are passed as objects, so the helper reads and writes their values at click time.
 */
@Suppress("ktlint")
private fun shareCarSwitchIntro(
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state: MutableIntState,
  state1: MutableState<String>,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>
): () -> Unit = {
  `ShopShareCarPage$switchIntroduceText`(
      car,
      data,
      state,
      state1,
      state2,
      state3,
      state4
  )
}

/**
 * Only the state is captured. The string copied is whatever state11 holds when the click fires.
 */
@Suppress("ktlint")
private fun shareCarCopyIntro(state11: MutableState<String>): () -> Unit = { `ShopShareCarPage$copyIntro`(state11) }

/**
 * The Int this callback receives is passed through unchanged as the last argument, after state28.
 * data and data1 are separate parameters of the same type and are forwarded to separate positions,
 * so they must not be swapped. text and text1 are captured when the factory runs and do not follow
 * later changes.
 */
@Suppress("ktlint")
private fun shareCarPosterPreview(
  data: ShareCarPageData,
  car: ShareCarSourceCar,
  data1: ShareCarPageData,
  flag: Boolean,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  text: String,
  text1: String,
  state2: MutableState<String>,
  state3: MutableState<String>,
  list: List<Any>,
  shop: ShareCarSourceShop,
  state4: MutableState<String>,
  state5: MutableState<String>,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state9: MutableIntState,
  state10: MutableIntState,
  state11: MutableIntState,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableIntState,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): (Int) -> Unit = {
  `ShopShareCarPage$openPosterPreview`(
      data,
      car,
      data1,
      flag,
      util,
      state,
      state1,
      text,
      text1,
      state2,
      state3,
      list,
      shop,
      state4,
      state5,
      state6,
      state7,
      state8,
      function,
      state9,
      state10,
      state11,
      state12,
      state13,
      state14,
      state15,
      state16,
      state17,
      state18,
      state19,
      state20,
      state21,
      state22,
      state23,
      state24,
      state25,
      state26,
      state27,
      state28,
      it
  )
}

/**
 * Forwards the received Int to `ShopShareCarPage$lambda$25` without any range check. Any bounds
 * handling has to happen in the caller or in that helper.
 */
@Suppress("ktlint")
private fun shareCarPosterIndex(state2: MutableIntState): (Int) -> Unit = { `ShopShareCarPage$lambda$25`(state2, it) }

/**
 * This call stops after state2 and leaves out the trailing true that
 * shareCarPosterFuzzyPriceChanged passes. It relies on `ShopShareCarPage$updatePosterFuzzyPrice`
 * accepting the shorter call. text is captured at creation.
 */
@Suppress("ktlint")
private fun shareCarPosterFuzzyPriceDefault(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>
): () -> Unit = { `ShopShareCarPage$updatePosterFuzzyPrice`(
    text,
    scope,
    state,
    state1,
    car,
    data,
    state2
) }

/**
 * Same arguments as shareCarPosterFuzzyPriceDefault plus a final true. This is the only difference
 * between the two lambdas.
 */
@Suppress("ktlint")
private fun shareCarPosterFuzzyPriceChanged(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>
): () -> Unit = {
  `ShopShareCarPage$updatePosterFuzzyPrice`(
      text,
      scope,
      state,
      state1,
      car,
      data,
      state2,
      true
  )
}

/**
 * All 31 arguments are passed by position to `ShopShareCarPage$openPosterModifyImage`. The order
 * must match that helper exactly, because many neighbouring parameters share a type and a swap
 * would not be caught by the compiler.
 */
@Suppress("ktlint")
private fun shareCarPosterModifyImage(
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableIntState,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPosterModifyImage`(
    util,
    state,
    state1,
    function,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Same argument list as shareCarPosterModifyImage, with car added in front. Keep both lists
 * aligned with their helpers when states are added or removed.
 */
@Suppress("ktlint")
private fun shareCarPosterModifyConfig(
  car: ShareCarSourceCar,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableIntState,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPosterModifyConfig`(
    car,
    util,
    state,
    state1,
    function,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * In this list data sits fourth and there are only three string states before function, unlike the
 * other poster factories. Copying an argument list from a sibling will misalign it.
 */
@Suppress("ktlint")
private fun shareCarPosterBatchDownload(
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  data: ShareCarPageData,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableIntState,
  state8: MutableIntState,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableIntState,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPosterBatchDownload`(
    util,
    state,
    state1,
    data,
    state2,
    state3,
    state4,
    function,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Same body as shareCarIntroChangedAlt. The flag is set to true before the new text is written, on
 * every edit.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroChanged(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$95`(state11, true)
  `ShopShareCarPage$lambda$62`(state12, it)
}

/**
 * Identical to shareCarCustomIntroFour. Only the final literal, 4, separates it from
 * shareCarPricetagIntroFive.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroFour(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { `ShopShareCarPage$customIntroduce`(scope, data, state3, state12, 4) }

/**
 * Identical to shareCarCustomIntroFive, passing 5 last.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroFive(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { `ShopShareCarPage$customIntroduce`(scope, data, state3, state12, 5) }

/**
 * Same positional forwarding to `ShopShareCarPage$modifyIntroduce` as shareCarModifyIntroFour,
 * with 4 appended. All four modifyIntroduce factories must change together.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyIntroFour(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$modifyIntroduce`(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    4
) }

/**
 * Same as shareCarPricetagModifyIntroFour except for the final 5.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyIntroFive(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$modifyIntroduce`(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    5
) }

/**
 * Same body as shareCarSwitchIntro. The states are read and written by the helper when the click
 * fires.
 */
@Suppress("ktlint")
private fun shareCarPricetagSwitchIntro(
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state: MutableIntState,
  state1: MutableState<String>,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>
): () -> Unit = {
  `ShopShareCarPage$switchIntroduceText`(
      car,
      data,
      state,
      state1,
      state2,
      state3,
      state4
  )
}

/**
 * Only the state object is captured, so the copied text is its value at click time.
 */
@Suppress("ktlint")
private fun shareCarPricetagCopyIntro(state11: MutableState<String>): () -> Unit = { `ShopShareCarPage$copyIntro`(state11) }

/**
 * 40 parameters plus the received Int, which goes last. data and data2 share a type, and so do
 * list and list1. Each pair goes to separate positions, and swapping either pair still compiles.
 */
@Suppress("ktlint")
private fun shareCarPricetagPreview(
  data: ShareCarPageData,
  list: List<Any>,
  data1: ShareCarMappedData,
  car: ShareCarSourceCar,
  data2: ShareCarPageData,
  flag: Boolean,
  list1: List<Any>,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  state2: MutableState<String>,
  state3: MutableIntState,
  state4: MutableState<String>,
  state5: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state6: MutableIntState,
  state7: MutableIntState,
  state8: MutableIntState,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableIntState,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>,
  state29: MutableState<String>
): (Int) -> Unit = {
  `ShopShareCarPage$openPricetagPreview`(
      data,
      list,
      data1,
      car,
      data2,
      flag,
      list1,
      util,
      state,
      state1,
      state2,
      state3,
      state4,
      state5,
      function,
      state6,
      state7,
      state8,
      state9,
      state10,
      state11,
      state12,
      state13,
      state14,
      state15,
      state16,
      state17,
      state18,
      state19,
      state20,
      state21,
      state22,
      state23,
      state24,
      state25,
      state26,
      state27,
      state28,
      state29,
      it
  )
}

/**
 * Leaves out the trailing true that shareCarPricetagFuzzyPriceChanged passes, relying on the
 * helper accepting the shorter call. text is fixed when this factory runs.
 */
@Suppress("ktlint")
private fun shareCarPricetagFuzzyPriceDefault(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>,
  state3: MutableIntState
): () -> Unit = { `ShopShareCarPage$updatePricetagFuzzyPrice`(
    text,
    scope,
    state,
    state1,
    car,
    data,
    state2,
    state3
) }

/**
 * Same arguments as shareCarPricetagFuzzyPriceDefault plus a final true.
 */
@Suppress("ktlint")
private fun shareCarPricetagFuzzyPriceChanged(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>,
  state3: MutableIntState
): () -> Unit = {
  `ShopShareCarPage$updatePricetagFuzzyPrice`(
      text,
      scope,
      state,
      state1,
      car,
      data,
      state2,
      state3,
      true
  )
}

/**
 * item is captured when this factory runs. If the selected item changes, the lambda must be
 * rebuilt, or it acts on the old item.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyImage(
  item: ShareCarPricetagPreviewItem,
  data: ShareCarPageData,
  util: StorageUtil,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPricetagModifyImage`(
    item,
    data,
    util,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * item, car and list come before util here, while the other pricetag factories use a different
 * leading order. The remaining states are passed by position in the same order.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyConfig(
  item: ShareCarPricetagPreviewItem,
  car: ShareCarSourceCar,
  list: List<Any>,
  util: StorageUtil,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPricetagModifyConfig`(
    item,
    car,
    list,
    util,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * The current value is read at click time and its negation is written. Two quick clicks return the
 * flag to where it started.
 */
@Suppress("ktlint")
private fun shareCarToggleFlag(state30: MutableState<Boolean>): () -> Unit = { `ShopShareCarPage$lambda$101`(state30, !`ShopShareCarPage$lambda$100`(state30)) }

/**
 * copy keeps every other field of the item and replaces only originalText. The selected item is
 * passed to `ShopShareCarPage$updateSelectedPricetagItem` along with the list state and state31.
 */
@Suppress("ktlint")
private fun shareCarPricetagTextChanged(
  state32: MutableState<List<ShareCarPricetagPreviewItem>>,
  state31: MutableIntState
): (String) -> Unit = { value ->
  `ShopShareCarPage$updateSelectedPricetagItem`(state32, state31) { item ->
    item.copy(originalText = value)
  }
}

/**
 * item is captured when this factory runs, like in shareCarPricetagModifyImage. The other 33
 * arguments are passed by position and must match `ShopShareCarPage$openPricetagBatchDownload`.
 */
@Suppress("ktlint")
private fun shareCarPricetagBatchDownload(
  item: ShareCarPricetagPreviewItem,
  util: StorageUtil,
  data: ShareCarPageData,
  list: List<Any>,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { `ShopShareCarPage$openPricetagBatchDownload`(
    item,
    util,
    data,
    list,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Captures nothing, so one instance can be reused across recompositions.
 */
@Suppress("ktlint")
private fun shareCarShowCustomPricetagDesign(): () -> Unit = {
  showCustomPricetagDesignModal()
}
