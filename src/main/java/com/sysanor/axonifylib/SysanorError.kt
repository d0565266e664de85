/*
 * Sorts integer sub-codes from WebView load failures, SSL certificate errors and a few server
 * responses into a small set of library error categories. A SysanorError pairs a category constant
 * with the original sub-code. getErrorFromSubCode tests the sub-code against private lists in turn
 * and builds the matching instance, falling back to the general category. Being a data class, two
 * errors are equal when both codes match.
 */
package com.sysanor.axonifylib

import android.net.http.SslError
import android.webkit.WebViewClient

/**
 * Error codes specific to the Sysanor Android Library.
 */
data class SysanorError @JvmOverloads constructor(
    val errorCode: Int,
    val subCode: Int = 0
) {

    /**
     * Category codes 101 to 110 go in errorCode. getErrorFromSubCode returns only 101, 102, 103,
     * 104, 107, 108 or 110, so 105, 106 and 109 arise only when an error is built directly.
     */
    companion object {
        const val ERROR_GENERAL = 101
        const val ERROR_URL = 102
        const val ERROR_CONNECTION = 103
        const val ERROR_AUTHENTICATION = 104
        const val ERROR_RESPONSE = 105
        const val ERROR_NETWORK = 106
        const val ERROR_FILE = 107
        const val ERROR_SSL = 108
        const val ERROR_CACHE = 109
        const val ERROR_IO = 110
        /**
         * These two negative values take no part in the sub-code mapping below.
         */
        const val BAD_URL = -100
        const val TIMEOUT = -101

        /**
         * The sub-code lists share no values, so each sub-code falls into exactly one category
         * whatever the branch order. They hold WebViewClient and SslError codes, and the server
         * errors of SysanorExceptionCode, which are reported as authentication failures.
         */
        private val errorsGeneral = listOf(WebViewClient.ERROR_UNKNOWN)
        private val errorsURL = listOf(WebViewClient.ERROR_BAD_URL, WebViewClient.ERROR_UNSUPPORTED_SCHEME)
        private val errorsConnection = listOf(
            WebViewClient.ERROR_TOO_MANY_REQUESTS, WebViewClient.ERROR_REDIRECT_LOOP, WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME, WebViewClient.ERROR_HOST_LOOKUP
        )
        /**
         * The three server codes share category 104 with WebView authentication failures.
         */
        private val errorsAuthentication = listOf(
            WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_AUTHENTICATION,
            SysanorExceptionCode.SERVER_ERROR_SSO_USER_NOT_FOUND,
            SysanorExceptionCode.SERVER_ERROR_INVALID_SSO_RESPONSE,
            SysanorExceptionCode.SERVER_ERROR_IP_FORBIDDEN
        )
        private val errorsFile = listOf(WebViewClient.ERROR_FILE_NOT_FOUND)
        private val errorsSSL = listOf(
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, SslError.SSL_NOTYETVALID, SslError.SSL_EXPIRED,
            SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED, SslError.SSL_DATE_INVALID, SslError.SSL_INVALID
        )
        private val errorsIO = listOf(WebViewClient.ERROR_FILE, WebViewClient.ERROR_IO)

        @JvmStatic
        fun getErrorFromSubCode(subCode: Int): SysanorError {
            // Branches are tested top to bottom with List.contains; WebViewClient.ERROR_TIMEOUT
            // misses the general and URL lists, matches the connection list and yields
            // SysanorError(103, ERROR_TIMEOUT).
            return when (subCode) {
                in errorsGeneral -> {
                    SysanorError(ERROR_GENERAL, subCode)
                }
                in errorsURL -> {
                    SysanorError(ERROR_URL, subCode)
                }
                in errorsConnection -> {
                    SysanorError(ERROR_CONNECTION, subCode)
                }
                in errorsAuthentication -> {
                    SysanorError(ERROR_AUTHENTICATION, subCode)
                }
                in errorsFile -> {
                    SysanorError(ERROR_FILE, subCode)
                }
                in errorsSSL -> {
                    SysanorError(ERROR_SSL, subCode)
                }
                in errorsIO -> {
                    SysanorError(ERROR_IO, subCode)
                }
                else -> {
                    // Unrecognised sub-codes are dropped, so 42 maps to SysanorError(101, 0), not
                    // SysanorError(101, 42).
                    SysanorError(ERROR_GENERAL)
                }
            }
        }
    }

    /**
     * The companion can read this private object because both sit in the same class body.
     */
    private object SysanorExceptionCode {
        const val SERVER_ERROR_SSO_USER_NOT_FOUND = 9005
        const val SERVER_ERROR_INVALID_SSO_RESPONSE = 9006
        const val SERVER_ERROR_IP_FORBIDDEN = 9021
    }
}
