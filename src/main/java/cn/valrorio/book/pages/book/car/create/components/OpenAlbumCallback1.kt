/*
 * Packs a fixed set of bill-page flags, the BillService and two Compose state holders into an
 * object that can be used as an (Int) -> Unit callback. Each call passes all of them, plus the Int
 * argument, to openAlbum. The fields are vals set once at construction. Only refreshVersion and
 * latestOnNavigate are holders whose contents can change after that.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService

internal class OpenAlbumCallback1(
    private val showCertificatesImg: Boolean,
    private val showConditionImg: Boolean,
    private val billService: BillService,
    private val hasUnsavedVehicleChanges: () -> Boolean,
    private val credentialsPhotos: Int,
    private val showDetection: Boolean,
    private val modifyCarImg: Boolean,
    private val modifyCertificatesImg: Boolean,
    private val modifyConditionImg: Boolean,
    private val overviewAuth: Boolean,
    private val onSavedAlbumReturned: (Boolean) -> Unit,
    private val refreshVersion: MutableIntState,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) : (Int) -> Unit {
    /**
     * The arguments must stay in openAlbum's parameter order. Several neighbouring parameters are
     * Booleans, so swapping two of them would still compile.
     */
    override fun invoke(value: Int) {
        return openAlbum(
        showCertificatesImg,
        showConditionImg,
        billService,
        hasUnsavedVehicleChanges,
        credentialsPhotos,
        showDetection,
        modifyCarImg,
        modifyCertificatesImg,
        modifyConditionImg,
        overviewAuth,
        onSavedAlbumReturned,
        refreshVersion,
        latestOnNavigate,
        value,
    )
    }
}
