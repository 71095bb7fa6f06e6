/*
 * Saves a signature by passing it, the two signature flags and a fixed true to
 * carMaintainScreenSaveSignature.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.MutableState

/** 保存签名 */
internal suspend fun carMaintainSignatureSave(
    signature: String,
    userIsSignature: MutableState<Boolean>,
    authSignature: MutableState<Boolean>,
) {
    carMaintainScreenSaveSignature(
        userIsSignature,
        authSignature,
        signature,
        true
    )
}
