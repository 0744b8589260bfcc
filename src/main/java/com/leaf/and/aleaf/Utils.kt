/*
 * Groups native helpers from the leafandroid library with a shared-preferences factory. The
 * companion's init loads the library the first time the companion is used, before any external
 * function runs.
 */
package com.leaf.and.aleaf

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class Utils {
    companion object {
        init {
            System.loadLibrary("leafandroid")
        }

        @JvmStatic
        external fun getC(size: Int, dock: Int): String

        @JvmStatic
        external fun sendSocks(host: String, token: String)

        @JvmStatic
        external fun dec(input: String): String

        fun getSharedPref(context: Context): SharedPreferences {
            return try {
                // Preferences are encrypted with a master key from the MasterKeys helper, under
                // the same file name that the fallback uses.
                val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    Constants.PREF,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Any failure while building the encrypted store falls back to plain private
                // preferences of the same name, so callers always get a usable store.
                context.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
            }
        }
    }
}
