/*
 * Binds seven values to chooseImages as a no-argument callback: the upload list, the keyboard
 * controller, five page state holders and a key. The holders themselves are passed, so whatever
 * the helper reads or changes is the page's live state.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.KeyboardCustomController

// Function reference to the create page's chooseImages helper.
internal class ChooseImagesFunction(
    private val moneyKeyboardController: KeyboardCustomController,
    private val imageUploads: List<CoordinatedImageUpload>,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val heche: MutableState<HecheEntry>,
    private val imageUploadKey: String
) : () -> Unit {
    /**
     * imageUploadKey is a fixed String taken at construction, unlike the state holders, which are
     * passed by reference.
     */
    override fun invoke() {
        chooseImages(
            moneyKeyboardController,
            imageUploads,
            routeState,
            overviewAuthStore,
            overviewTipMuteUntil,
            heche,
            imageUploadKey
        )
    }
}
