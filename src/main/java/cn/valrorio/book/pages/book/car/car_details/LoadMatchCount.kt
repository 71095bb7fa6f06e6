package cn.valrorio.book.pages.book.car.car_details

private suspend fun loadMatchCount(hydrated: CarDetailsState): Int? {
    // Returns null when no match count is available.
    return fetchMatchCount(hydrated)
}
