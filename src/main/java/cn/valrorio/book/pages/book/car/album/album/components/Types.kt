package cn.valrorio.book.pages.book.car.album.album.components
