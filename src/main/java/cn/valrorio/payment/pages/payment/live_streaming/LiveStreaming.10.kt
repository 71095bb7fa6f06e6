package cn.valrorio.payment.pages.payment.live_streaming
