/*
 * Adapts syncLocalFields into a one-argument callback: the Compose states and publish-mode flag
 * are fixed at construction, and each call supplies only the car map to copy into them.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.MutableState

/**
 * Passes the loaded car data on to syncLocalFields.
 */
internal class SyncLocalFieldsFromInfo(
    private val carDelegate: MutableState<Map<String, Any?>>,
    private val wholesalePriceDelegate: MutableState<String>,
    private val wholesaleRemarksDelegate: MutableState<String>,
    private val isPublishMode: Boolean,
    private val wholesaleDateDelegate: MutableState<String>,
    private val showWholesaleMaintenanceDelegate: MutableState<Boolean>,
) : (Map<String, Any?>) -> Unit {
    /**
     * The incoming map is passed last, after the states in the same order the constructor holds
     * them.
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
