/*
 * Thin wrappers around newer platform calls, made on a service or activity passed in.
 */
package com.bellaria.app

import android.app.NotificationChannel

import com.bellaria.app.operation.UsbOperationService

/** Calls to platform APIs newer than minSdk 21; callers check Build.VERSION.SDK_INT first. */
object NewerApiCalls {

  /**
   * NotificationChannel exists from API 26; the channel is only built here, not registered.
   */
  fun createNotificationChannel(id: String, name: CharSequence, importance: Int) =
    NotificationChannel(id, name, importance)

  fun <T> getSystemService(service: UsbOperationService, serviceClass: Class<T>): T? =
    service.getSystemService(serviceClass)

  fun placeholder() {}

  /**
   * Activity.requestPermissions needs API 23; results arrive in the activity's
   * onRequestPermissionsResult.
   */
  fun requestPermissions(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
    activity.requestPermissions(permissions, requestCode)
  }
}
