/*
 * Suspends while passing the picked image uris, context and both states to uploadPickedImages.
 */
package cn.valrorio.finance.pages.bookset.add.file

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun uploadImage(
    uris: List<String>,
    context: Context,
    files: MutableState<List<VoucherFileItem>>,
    isUpt: MutableState<Boolean>,
) {
    uploadPickedImages(context, files, isUpt, uris)
}
