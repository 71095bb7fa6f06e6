/*
 * Saves an incoming signature event payload, always passing true as the final flag to
 * saveSignature.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState

// 收到签名事件后保存签名
internal suspend fun saveSignatureEvent(it: String, userIsSignature: MutableState<Boolean>, authSignature: MutableState<Boolean>) {
    saveSignature(userIsSignature, authSignature, it, true)
}
