/*
 * Sealed success-or-failure wrapper; Failure is Result<Nothing>, so it fits any Result<T>.
 */
package com.bravonex.app.result

/**
 * 请求成功-失败封装
 * <T> 请求到的数据 data
 */
sealed class Result<out T : Any> {
    class Success<out T : Any>(val result: T,private val status:Int = 1) : Result<T>()
    class Failure(private val exception: Throwable) : Result<Nothing>()
}
