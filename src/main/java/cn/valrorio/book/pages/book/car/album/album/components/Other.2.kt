package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.runtime.MutableState

// Reorders the nodes of one section in the preview list only; the change is committed separately.
private fun otherPreviewMoveSectionNodes(
    sectionsState: MutableState<List<AlbumImageSection>>,
    sections: List<AlbumImageSection>,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // Equal indices mean no move, and a negative index, such as one from a drop outside the grid,
    // is ignored.
    if (from == to || from < 0 || to < 0) return
    // An empty preview counts as "no preview yet", so the first move of a drag starts from the
    // committed sections.
    val current = otherPreviewSections(sectionsState).ifEmpty { sections }
    // Only the section whose key matches is rebuilt; the others are kept as they are. If no key
    // matches, the list is written back with no change.
    otherSetPreviewSections(sectionsState, current.map { section ->
        if (section.key != sectionKey) {
            section
        } else {
            // Indices outside this section's nodes leave the section unchanged instead of
            // throwing.
            if (from >= 0 && from < section.nodes.size && to >= 0 && to < section.nodes.size) {
                val mutable = section.nodes.toMutableList()
                // `to` indexes the list after removal, so the moved node ends at `to`. Example:
                // [a,b,c,d] with from 0 and to 2 becomes [b,c,a,d].
                val moving = mutable.removeAt(from)
                mutable.add(to, moving)
                section.copy(nodes = mutable)
            } else {
                section
            }
        }
    })
}

private fun otherSectionByKey(
    sections: List<AlbumImageSection>,
    key: String
): AlbumImageSection? {
    // With duplicate keys the first match wins; with no match the result is null.
    return sections.firstOrNull { it.key == key }
}

private fun otherCanDragSort(
    enabled: Boolean,
    uploading: Boolean,
    sections: List<AlbumImageSection>,
    getUploadState: (String, Int) -> AlbumUploadState,
    draggingState: MutableState<Boolean>
): Boolean {
    // Sorting is allowed only when enabled, no upload is flagged or running on any node, and no
    // drag is already in progress.
    return enabled && !uploading && !otherIsDragging(draggingState) &&
        !otherHasUploading(sections, getUploadState)
}

private fun otherCommitMoveSectionNodes(
    onMoveSectionNode: (String, Int, Int) -> Unit,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // Uses the same guard as the preview, so a move the preview skips is never committed. Upper
    // bounds are not checked here, and the callback gets the indices as given.
    if (from == to || from < 0 || to < 0) return
    onMoveSectionNode(sectionKey, from, to)
}


private fun otherIsScrollBlocked(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun otherSetScrollBlocked(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun otherIsDragging(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun otherSetDragging(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun otherPreviewSections(s: MutableState<List<AlbumImageSection>>): List<AlbumImageSection> {
    return s.value
}

/**
 * These have empty bodies, so passing one makes that action do nothing.
 */
internal fun otherNoOpAction() { }

internal fun otherNoOpSecondAction() { }

internal fun otherNoOpNodeAction(key: String, index: Int) { }

internal fun otherNoOpSectionAction(key: String) { }

internal fun otherNoOpNodesMove(sectionKey: String, from: Int, to: Int) { }

internal fun otherNoOpIndexedSectionAction(sectionIndex: Int, sectionKey: String) { }

internal fun otherNoOpSectionSecondAction(key: String) { }

internal fun otherNoOpNodeSecondAction(key: String, sectionIndex: Int) { }

internal fun otherNoOpSectionThirdAction(key: String) { }

/**
 * Builds a new default state on every call, whatever the section and index.
 */
internal fun otherDefaultUploadState(sectionKey: String, nodeIndexInSection: Int): AlbumUploadState {
                            return AlbumUploadState()
                        }

internal fun otherNoOpUploadResult(sectionKey: String, nodeIndexInSection: Int, success: Boolean, error: Throwable?) { }

internal fun otherFirstGridOnDraggingChange(draggingState: MutableState<Boolean>, dragging: Boolean): Unit {
                                                                            otherSetDragging(draggingState, dragging)
                                                                            return Unit
                                                                        }

internal fun otherFirstGridOnScrollBlockedChange(scrollBlockedState: MutableState<Boolean>, blocked: Boolean): Unit {
                                                                            otherSetScrollBlocked(scrollBlockedState, blocked)
                                                                            return Unit
                                                                        }

internal fun otherFirstGridOnPreviewMove(section: AlbumImageSection, previewSections: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit {
                                                                            otherPreviewMoveSectionNodes(previewSections, sections, section.key, from, to)
                                                                            return Unit
                                                                        }

internal fun otherFirstGridOnCommitMove(section: AlbumImageSection, onNodesMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit {
                                                                            otherCommitMoveSectionNodes(onNodesMove, section.key, from, to)
                                                                            return Unit
                                                                        }

/**
 * The second-grid helpers do exactly what the first-grid ones do.
 */
internal fun otherSecondGridOnDraggingChange(draggingState: MutableState<Boolean>, dragging: Boolean): Unit {
                                                                            otherSetDragging(draggingState, dragging)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnScrollBlockedChange(scrollBlockedState: MutableState<Boolean>, blocked: Boolean): Unit {
                                                                            otherSetScrollBlocked(scrollBlockedState, blocked)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnPreviewMove(section: AlbumImageSection, previewSections: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit {
                                                                            otherPreviewMoveSectionNodes(previewSections, sections, section.key, from, to)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnCommitMove(section: AlbumImageSection, onNodesMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit {
                                                                            otherCommitMoveSectionNodes(onNodesMove, section.key, from, to)
                                                                            return Unit
                                                                        }
