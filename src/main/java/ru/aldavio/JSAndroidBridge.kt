package ru.aldavio

/**
 * What the portal's pages can ask of the app through the "AndroidBridge" JavaScript object.
 */
interface JSAndroidBridge {
    fun startOneshotQRScanning(callbackFunName: String)

    fun updateTheme()

    fun flushCookies()

    fun toggleSwipeRefresher(enable: Boolean)
}
