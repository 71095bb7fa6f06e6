/*
 * Wraps the upload state and callbacks in a function object of type (List<String>) -> Unit, so a
 * picker can call it with the URI strings it returns.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.CarAC

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.RecordCarAcDoc
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class UploadImagesCallback(
    private val scope: CoroutineScope,
    private val remain: Int,
    private val isUploading: MutableState<Boolean>,
    private val acImgs: MutableState<List<String>>,
    private val doc: RecordCarAcDoc,
    private val onDocChange: (RecordCarAcDoc) -> Unit,
    private val carAc: MutableState<Int>,
    private val logger: Logger
) : (List<String>) -> Unit {
    override fun invoke(uris: List<String>) {
        // Passes every captured value in constructor order and adds the received URIs last.
        recordCreateCarAcUploadImagesLambda20(scope, remain, isUploading, acImgs, doc, onDocChange, carAc, logger, uris)
    }
}
