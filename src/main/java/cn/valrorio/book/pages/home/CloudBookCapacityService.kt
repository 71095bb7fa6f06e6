package cn.valrorio.book.pages.home

/**
 * BookPage hands each finished permission refresh of a book here. No file in the tree holds the
 * book's cloud capacity, so there is nothing to apply yet.
 */
class CloudBookCapacityService {
    fun applyPermissionRefreshResult(bookId: Long) {}
}

val cloudBookCapacityService = CloudBookCapacityService()
