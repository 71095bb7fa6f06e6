/*
 * Sends a behavior log through the system service, picking both the type and content labels from
 * isCreate.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getSystemService

internal suspend fun reportCreateBehaviorLambda(isCreate: MutableState<Boolean>) {
    getSystemService().reportBehaviorLog(
        type = if (isCreate.value) "点击" else "查看",
        content = if (isCreate.value) "新记投资款" else "投资款",
    )
}
