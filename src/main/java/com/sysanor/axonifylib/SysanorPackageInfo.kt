/*
 * Holds an app's package name with its first install and last update times in epoch milliseconds,
 * built directly or through the chained Builder.
 */
package com.sysanor.axonifylib

/**
 * Contains package info required by the Sysanor API.
 */
data class SysanorPackageInfo(
        val packageName: String?,
        val firstInstallTimeMillis: Long,
        val lastUpdateTimeMillis: Long
) {
    /**
     * Java friendly builder for [SysanorPackageInfo].
     */
    class Builder {
        private var packageName: String? = null
        /**
         * Unset fields keep 0L or null, so build() never fails, but a time of 0 cannot be told
         * apart from one never set.
         */
        private var firstInstallTimeMillis = 0L
        private var lastUpdateTimeMillis = 0L

        fun withPackageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        fun withFirstInstallTimeMillis(firstInstallTime: Long): Builder {
            firstInstallTimeMillis = firstInstallTime
            return this
        }

        fun withLastUpdateTimeMillis(lastUpdateTime: Long): Builder {
            lastUpdateTimeMillis = lastUpdateTime
            return this
        }

        /**
         * Each call copies the current fields into a new instance, so the Builder can be reused.
         */
        fun build() = SysanorPackageInfo(packageName, firstInstallTimeMillis, lastUpdateTimeMillis)
    }
}
