/*
 * Same adapter as the info variant, binding the form states and publish-mode flag once so a
 * refreshed car map can be handed straight to syncLocalFields.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.MutableState

/**
 * Passes the refreshed car data on to syncLocalFields.
 */
internal class SyncLocalFieldsFromRefresh(
    private val carDelegate: MutableState<Map<String, Any?>>,
    private val wholesalePriceDelegate: MutableState<String>,
    private val wholesaleRemarksDelegate: MutableState<String>,
    private val isPublishMode: Boolean,
    private val wholesaleDateDelegate: MutableState<String>,
    private val showWholesaleMaintenanceDelegate: MutableState<Boolean>,
) : (Map<String, Any?>) -> Unit {
    /**
     * isPublishMode is a plain Boolean captured at construction, so later mode changes need a new
     * instance.
     */
    override fun invoke(p1: Map<String, Any?>) {
        syncLocalFields(
            carDelegate,
            wholesalePriceDelegate,
            wholesaleRemarksDelegate,
            isPublishMode,
            wholesaleDateDelegate,
            showWholesaleMaintenanceDelegate,
            p1
        )
    }
}
