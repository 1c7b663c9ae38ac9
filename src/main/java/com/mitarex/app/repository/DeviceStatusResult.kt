/*
 * Lists every outcome of a device status check; the variants carrying message hold the server's
 * text, while Error holds an exception or HTTP message.
 */
package com.mitarex.app.repository

sealed class DeviceStatusResult {
    object Approved : DeviceStatusResult()
    data class Pending(val message: String) : DeviceStatusResult()
    data class Rejected(val message: String) : DeviceStatusResult()
    data class ChangeRequested(val message: String) : DeviceStatusResult()
    data class NotApproved(val message: String) : DeviceStatusResult()
    object NetworkError : DeviceStatusResult()
    data class Error(val message: String) : DeviceStatusResult()
    object NotLoggedIn : DeviceStatusResult()
}
