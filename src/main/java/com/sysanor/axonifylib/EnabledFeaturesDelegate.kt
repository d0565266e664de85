package com.sysanor.axonifylib

/**
 * Implemented by the host to tell the fragment which optional features it enables.
 */
interface EnabledFeaturesDelegate {
    val isMultiTenantEnabled: Boolean
    val isMobileReviewEnabled: Boolean
}
