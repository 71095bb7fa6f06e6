/*
 * Turns navigateChild into a plain (key, params) callback. The page's navigation handler, cache
 * key and mutable Compose states are captured once when it is built, and each call forwards them
 * together with the key and params. Because it holds the MutableState objects themselves, not
 * their values, navigateChild reads and writes the live page state on every call.
 */
package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NavigateChild(
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val pageCacheKey: String,
    private val currentTab: MutableIntState,
    private val maintenance: MutableState<MaintenanceData?>,
    private val link: MutableState<String?>,
    private val pdfUrl: MutableState<String?>,
    private val imgList: MutableState<List<String>?>,
    private val isSave: MutableState<Boolean>,
    private val isModify: MutableState<Boolean>,
    private val shareItems: MutableState<List<String>>,
    private val shareSelectorConfirmed: MutableState<Boolean>,
    private val shareSelectorCallbackId: MutableState<String?>,
    private val overviewAuth: MutableState<Boolean>,
    private val formInitialized: MutableState<Boolean>,
) : (String, Map<String, Any>) -> Unit {
    override fun invoke(key: String, params: Map<String, Any>) {
        // Arguments are passed by position, so this order must match navigateChild's parameter
        // list.
        navigateChild(
            onNavigate,
            pageCacheKey,
            currentTab,
            maintenance,
            link,
            pdfUrl,
            imgList,
            isSave,
            isModify,
            shareItems,
            shareSelectorConfirmed,
            shareSelectorCallbackId,
            overviewAuth,
            formInitialized,
            key,
            params
        )
    }
}
