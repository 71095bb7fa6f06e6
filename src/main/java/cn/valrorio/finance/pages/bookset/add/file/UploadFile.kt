/*
 * Suspends while forwarding one picked file uri, with context, logger and both states, to
 * uploadPickedFile.
 */
package cn.valrorio.finance.pages.bookset.add.file

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

suspend fun uploadFile(
    uri: String,
    context: Context,
    logger: Logger,
    files: MutableState<List<VoucherFileItem>>,
    isUpt: MutableState<Boolean>,
) = uploadPickedFile(context, logger, files, isUpt, uri)
