/*
 * Turns retrySaleImage into a callback taking an Int, so a list of image tiles can report which
 * position to retry. The image list, owner key, flags and edit-permission state are fixed at
 * construction. The index arrives with each call.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem

private class RetrySaleImageCallback(
    private val displayedImgList: List<SaleImageItem>,
    private val imageUploadOwnerKey: String,
    private val isAppring: Boolean,
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val canModifyInfo: MutableState<Boolean>,
) : (Int) -> Unit {
    /**
     * The index is forwarded unchanged and is not checked here against the size of
     * displayedImgList. That list is a plain snapshot taken when the object was built.
     */
    override fun invoke(index: Int) {
        retrySaleImage(
            displayedImgList = displayedImgList,
            imageUploadOwnerKey = imageUploadOwnerKey,
            isAppring = isAppring,
            closed = closed,
            hasTarget = hasTarget,
            rawOverviewAuth = rawOverviewAuth,
            targetName = targetName,
            canModifyInfo = canModifyInfo,
            index = index,
        )
    }
}
