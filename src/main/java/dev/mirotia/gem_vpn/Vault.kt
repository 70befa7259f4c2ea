package dev.mirotia.gem_vpn

import android.content.Context
import java.util.UUID

/**
 * String values kept in the app's private storage, so the activity's Vault and the service's Vault
 * see the same values. Writes go through one lock, so each edit is a single read-modify-write.
 */
class Vault(context: Context) {
  private val prefs = context.getSharedPreferences("gem_vault", Context.MODE_PRIVATE)

  fun get(key: String): String? = prefs.getString(key, null)

  /** A null value removes the key. */
  fun put(key: String, value: String?) = edit(key) { value }

  fun edit(key: String, change: (String?) -> String?) {
    synchronized(lock) {
      val next = change(get(key))
      prefs.edit().apply { if (next == null) remove(key) else putString(key, next) }.commit()
    }
  }

  /** A random id made on the first call and returned unchanged on every later one. */
  fun deviceId(): String {
    edit("device.id") { it ?: UUID.randomUUID().toString() }
    return get("device.id")!!
  }

  private companion object {
    val lock = Any()
  }
}
