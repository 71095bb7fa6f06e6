/*
 * Creates a single top-level alias sync record, shared process-wide and mutable by any caller.
 */
package cn.valrorio.common.models

val booksetContactAliasSyncState = BooksetContactAliasSyncState()
