package com.sysanor.axonifylib.bridge

import android.util.Log

/**
 * Class to represent bridge action to be executed.
 *
 */
class BridgeAction(
    private val bridgeActionExecutor: BridgeActionExecutor,
    private val payload: String?,
    action: String?
) {
    /**
     * Null when the action string is null or matches no known type; execute() then does nothing.
     */
    private val actionType: BridgeActionType?

    private enum class BridgeActionType {
        // Constant names are the action strings the web page sends, matched ignoring case, so
        // renaming a constant changes which message it answers to.
        appDidLoad, hideLoadingView, enableScalingInWebView, disableScalingInWebView, resetApp, requestPushData, requestNotificationPayload, backPressHandled, storeCredentials, retrieveCredentials, clearCredentials, oauthLogin, reauthenticateOAuth, openUrl, authenticationRequired, showReviewMobileApp, getMobileAppInfo, requestAppConfig, toggleSensitiveContent
    }

    /**
     * Constructs an bridge action to be executed.
     * @param payload the payload of action, can be null if don't have.
     * @param action the action type.
     * @param bridgeActionExecutor the executor who will be used to
     * executed the BridgeAction from Javascript
     */
    init {
        this.actionType = getBridgeAction(action)
    }

    /**
     * Executes this action in its current state.
     */
    fun execute() {
        // Unknown actions were already logged at construction and are dropped here without any
        // reply to the web page.
        if (actionType != null) {
            Log.i(LOG_TAG, "Dispatching bridge action [$actionType]")
            when (actionType) {
                // Both action names are treated as the signal that the web app has finished
                // loading.
                BridgeActionType.appDidLoad, BridgeActionType.hideLoadingView -> bridgeActionExecutor.webAppLoaded()
                BridgeActionType.enableScalingInWebView -> bridgeActionExecutor.enableScaling()
                BridgeActionType.disableScalingInWebView -> bridgeActionExecutor.disableScaling()
                BridgeActionType.resetApp -> bridgeActionExecutor.resetApp()
                BridgeActionType.requestPushData -> bridgeActionExecutor.requestPushData()
                BridgeActionType.requestNotificationPayload -> bridgeActionExecutor.requestPushNotificationPayload()
                BridgeActionType.backPressHandled -> bridgeActionExecutor.backPressHandled(payload)
                BridgeActionType.storeCredentials -> bridgeActionExecutor.storeCredentials(payload)
                BridgeActionType.retrieveCredentials -> bridgeActionExecutor.retrieveCredentials()
                BridgeActionType.clearCredentials -> bridgeActionExecutor.clearCredentials()
                BridgeActionType.oauthLogin -> bridgeActionExecutor.oauthLogin(payload)
                BridgeActionType.reauthenticateOAuth -> bridgeActionExecutor.reauthenticateOAuth()
                BridgeActionType.openUrl -> bridgeActionExecutor.openUrl(payload)
                BridgeActionType.authenticationRequired -> bridgeActionExecutor.authenticationRequired(payload)
                BridgeActionType.showReviewMobileApp -> bridgeActionExecutor.showReviewMobileApp()
                BridgeActionType.getMobileAppInfo -> bridgeActionExecutor.getMobileAppInfo()
                BridgeActionType.requestAppConfig -> bridgeActionExecutor.getAppConfig(payload)
                BridgeActionType.toggleSensitiveContent -> bridgeActionExecutor.toggleSensitiveContent(payload)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "BridgeAction"
        /**
         * Linear scan over the enum names, so "APPDIDLOAD" and "appdidload" both resolve to
         * appDidLoad. A null input never matches and falls through to the warning.
         */
        private fun getBridgeAction(actionType: String?): BridgeActionType? {
            for (actionConst in BridgeActionType.entries) {
                if (actionConst.toString()
                        .equals(actionType, ignoreCase = true)
                ) {
                    return actionConst
                }
            }
            Log.w(LOG_TAG, "Unknown action type for $actionType")
            return null
        }

        /**
         * Used to construct BridgeAction.
         * @param action the action type
         * @param payload the payload of action, can be null if don't have
         * @param bridgeActionExecutor the executor who will be used to
         * executed the BridgeAction from Javascript
         * @return a bridge action instance
         */
        @JvmStatic
        fun newBridgeAction(
            action: String?,
            payload: String?,
            bridgeActionExecutor: BridgeActionExecutor
        ): BridgeAction {
            // The factory takes (action, payload, executor) while the constructor takes (executor,
            // payload, action); keep the two orders straight when editing either.
            return BridgeAction(bridgeActionExecutor, payload, action)
        }
    }
}
