/*
 * Passes a poster export straight to exportPosterToFile, unwrapping the Compose state holders into
 * plain values first.
 */
package cn.valrorio.book.pages.book.customer.bids

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * Reads customer and the style index once, when called, so later state changes do not reach an
 * export already running; the String from exportPosterToFile is returned unchanged, with the style
 * index passed after code.
 */
private suspend fun exportLocalPath(
    context: Context,
    logger: Logger,
    customer: MutableState<Map<String, Any>>,
    posterStyleIndex: MutableIntState,
    code: Bitmap,
): String = exportPosterToFile(
    context,
    customer.value,
    code,
    posterStyleIndex.intValue,
    logger
)
