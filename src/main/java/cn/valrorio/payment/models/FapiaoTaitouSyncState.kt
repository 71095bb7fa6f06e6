package cn.valrorio.payment.models

/**
 * Shared state of the invoice-title pages; they keep none of their own yet.
 */
class FapiaoTaitouSyncState
