/*
 * Immutable value that holds an app's display name, package name and icon.
 */
package com.evvario.blacklist

import android.graphics.drawable.Drawable

data class AppDetail(
    val appName: String,
    val packageName: String,
    val icon: Drawable
)
