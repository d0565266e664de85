/*
 * Lists the recognized app-config keys, each with its string form, and looks keys up by that
 * string.
 */
package com.sysanor.axonifylib.mdm

enum class AppConfigKey(val value: String) {
    SAML_OVERRIDES("samlOverrides");

    companion object {
        /**
         * Returns null when no entry's string matches exactly; the comparison is case-sensitive.
         */
        @JvmStatic
        fun from(value: String): AppConfigKey? {
            return AppConfigKey.values().find { it.value == value }
        }

        @JvmStatic
        fun availableKeys(): List<String> {
            return AppConfigKey.values().map { it.value }.toList()
        }
    }
}
