package cn.valrorio.book.pages.book.car.sale

// Without a linked bookset there are no subjects to load.
private suspend fun subjectsDeferred(linkedBookset: SaleLinkedBookset): List<SaleSubjectItem> =
    if (linkedBookset.bsId <= 0L) emptyList() else loadSaleSubjects(linkedBookset.bsId)
