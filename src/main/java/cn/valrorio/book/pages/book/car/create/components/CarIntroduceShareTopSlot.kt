/*
 * Asks requestShareIntro for share content for the chosen expiry and, when it calls back, stores
 * the expiry and data and then opens the share drawer.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ShareDrawerController

import kotlinx.coroutines.CoroutineScope

internal suspend fun shareIntroTopSlot(
    next: String,
    billService: BillService,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController,
    scope: CoroutineScope
) {
    requestShareIntro(next, billService) { share ->
        lastShareExpires.value = next
        shareData.value = share
        openShareDrawer(drawerController, shareData, lastShareExpires, scope, billService)
    }
}
