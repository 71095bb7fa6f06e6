package cn.valrorio.book.pages.home

/**
 * BookPage clears the pending attachments of the old book when the book changes. No file in the
 * tree keeps attachments pending per book, so there is nothing to clear yet.
 */
class AttachmentService {
    fun clearPendingAll() {}
}

val attachmentService = AttachmentService()
