/*
 * Suspending pass-through that forwards page state, the scroll state and the shake animation
 * states to reloadPage. It takes the same fourteen parameters and adds no logic of its own.
 * Because every argument is a state holder or ScrollState, reloadPage can write its results
 * straight into the caller's composition state.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reloadPageObserver(
    hideTrade: MutableState<Boolean>,
    book: MutableState<SettingBookContext>,
    looker: MutableState<List<String>>,
    names: MutableState<SettingTemplateNames>,
    omits: MutableState<List<SettingOmitItem>>,
    contractCount: MutableState<Long>,
    personalAuthInfo: MutableState<SettingPersonalAuthInfo>,
    corpInfo: MutableState<SettingCorpAuthInfo>,
    pendingShakeType: MutableState<String>,
    scrollState: ScrollState,
    shakeRunning: MutableState<Boolean>,
    shakeToken: MutableIntState,
    idcardShakeX: MutableFloatState,
    corpShakeX: MutableFloatState
) {
    // Named arguments stop the two shake offsets from being swapped, because idcardShakeX and
    // corpShakeX have the same type.
    reloadPage(
        hideTrade = hideTrade,
        book = book,
        looker = looker,
        names = names,
        omits = omits,
        contractCount = contractCount,
        personalAuthInfo = personalAuthInfo,
        corpInfo = corpInfo,
        pendingShakeType = pendingShakeType,
        scrollState = scrollState,
        shakeRunning = shakeRunning,
        shakeToken = shakeToken,
        idcardShakeX = idcardShakeX,
        corpShakeX = corpShakeX
    )
}
