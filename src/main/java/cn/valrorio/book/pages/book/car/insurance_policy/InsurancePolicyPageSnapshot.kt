/*
 * Holds an overviewAuthStore flag and an editor state, stored by InsurancePolicyPageStateCache.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

internal data class InsurancePolicyPageSnapshot(
    val overviewAuthStore: Boolean,
    val editorState: InsurancePolicyEditorState,
)
