package com.sysanor.axonifylib

/**
 * Error codes specific to the Sysanor Android Library.
 */
data class SysanorError @JvmOverloads constructor(
    val errorCode: Int,
    val subCode: Int = 0
) {

    /**
     * Category codes returned by getErrorFromSubCode; some of these codes are never produced by
     * that mapping.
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
        const val BAD_URL = -100
        const val TIMEOUT = -101

        /**
         * The sub-code lists share no values, so each sub-code falls into exactly one category
         * whatever the branch order.
         */
        private val errorsGeneral = listOf(-1)
        private val errorsURL = listOf(-12, -10)
        private val errorsConnection = listOf(-15, -9, -8, -6, -3, -2)
        /**
         * 9005, 9006 and 9021 equal the SysanorExceptionCode server constants, so those server
         * errors are reported as authentication failures.
         */
        private val errorsAuthentication = listOf(-5, -4, 9005, 9006, 9021)
        private val errorsFile = listOf(-14)
        private val errorsSSL = listOf(-11, 0, 1, 2, 3, 4, 5)
        private val errorsIO = listOf(-13, -7)

        @JvmStatic
        fun getErrorFromSubCode(subCode: Int): SysanorError {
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

    private object SysanorExceptionCode {
        const val SERVER_ERROR_SSO_USER_NOT_FOUND = 9005
        const val SERVER_ERROR_INVALID_SSO_RESPONSE = 9006
        const val SERVER_ERROR_IP_FORBIDDEN = 9021
    }
}
