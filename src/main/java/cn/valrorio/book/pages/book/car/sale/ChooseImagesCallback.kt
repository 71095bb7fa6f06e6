/*
 * Wraps a call to chooseImages in an object that can be passed wherever a no-argument callback is
 * expected. Every argument is fixed when the object is built, so each invoke forwards the same
 * upload list, flags, owner key and state holders.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.CoordinatedImageUpload

/**
 * The Booleans and the strings are copied in at construction, so an instance keeps the flag values
 * it saw then. The two MutableState fields are shared holders, so their values are whatever they
 * hold at the moment of the call.
 */
private class ChooseImagesCallback(
    private val coordinatedImageUploads: List<CoordinatedImageUpload>,
    private val isAppring: Boolean,
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val canModifyInfo: MutableState<Boolean>,
    private val imgList: MutableState<List<SaleImageItem>>,
    private val imageUploadOwnerKey: String,
) : () -> Unit {
    override fun invoke() {
        chooseImages(
            coordinatedImageUploads = coordinatedImageUploads,
            isAppring = isAppring,
            closed = closed,
            hasTarget = hasTarget,
            rawOverviewAuth = rawOverviewAuth,
            targetName = targetName,
            canModifyInfo = canModifyInfo,
            imgList = imgList,
            imageUploadOwnerKey = imageUploadOwnerKey,
        )
    }
}
