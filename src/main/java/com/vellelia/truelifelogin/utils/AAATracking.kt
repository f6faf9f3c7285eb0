package com.vellelia.truelifelogin.utils

import android.content.Context

import com.vellelia.truelifelogin.interfaces.LoginServiceListener

/**
 * Both collaborators are nullable; with either one null, tracking quietly does nothing.
 */
class AAATracking(private val trackingService: TrackingService?, private val listener: LoginServiceListener?) {

    /**
     * This function is called when the sdk track the event.
     * @param name is the event of component
     */
    fun event(name: String, isSuccess: Boolean) {
        if (name.isEmpty()) {
            return
        }

        // Nothing is reported when the service is absent or has no entry for this name.
        val retObj = trackingService?.getEvents(name)
        if (retObj != null) {
            Logcat.i(TAG, "onTrackingEvent : $name")
            val events = UtilsSDK.getEvents(retObj, isSuccess)
            listener?.onReceivedEvent(events)
        }
    }

    /**
     * This function is called when the sdk track the screen.
     * @param name is the name of component from every class and fragment
     */
    fun screen(context: Context, name: String) {
        // Logs before the empty-name check, so empty names are still logged but never reported.
        try {
            Logcat.i(TAG, "onTrackingScreens : $name")
            // Screens are reported only after loadGA has cached tracking.json at least once.
            if (FileSDK.isPresentJsonFile(context, "tracking.json")) {
                if (name.isEmpty()) {
                    return
                }

                val screens = trackingService?.getScreens(name)
                // The result may be null and is passed to the listener unchanged.
                listener?.onReceivedScreen(screens)
            } else {
                Logcat.i(TAG, "onTrackingScreens isFilePresent is false")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        private val TAG = AAATracking::class.java.simpleName
    }
}
