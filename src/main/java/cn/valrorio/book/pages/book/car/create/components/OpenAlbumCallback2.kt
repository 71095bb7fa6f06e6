/*
 * Turns the bill-page flags, the BillService and two Compose state holders into an (Int) -> Unit
 * object. Every invocation forwards them, with the incoming Int, to openAlbum. Because
 * latestOnNavigate is passed as a State holder rather than its value, the callee can read
 * whichever lambda it holds at call time, not the one present when this object was built.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService

internal class OpenAlbumCallback2(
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
     * Keep this order in line with openAlbum's parameters. The many adjacent Boolean flags mean a
     * swapped pair would not be caught by the compiler.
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
