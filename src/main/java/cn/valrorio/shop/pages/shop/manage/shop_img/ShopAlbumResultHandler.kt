/*
 * Adapts the album picker's result to a plain function value by implementing a function from a
 * list of UniFile to Unit. It holds the states, context, scope and logger it was built with, so
 * the picker only has to supply the images.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 相册选择回调
 * @param context Context
 * @param scope 协程作用域
 */
class ShopAlbumResultHandler(
    private val state: MutableState<*>,
    private val context: Context,
    private val state1: MutableLongState,
    private val state2: MutableState<*>,
    private val scope: CoroutineScope,
    private val state3: MutableState<*>,
    private val state4: MutableLongState,
    private val logger: Logger
) : (List<UniFile>) -> Unit {
    override fun invoke(images: List<UniFile>) {
        // Passes the captured values in constructor order with the images last, so any change to
        // handleAlbumResult's parameters must be matched here.
        handleAlbumResult(
            state, context, state1, state2, scope, state3, state4, logger, images
        )
    }
}
