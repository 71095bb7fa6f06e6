package cn.valrorio.payment.models

/**
 * Shared between the invoice list and its detail page: the tab to return to (-1 none).
 */
class FapiaoListSyncState {
    var restoreIndex: Int = -1
}
