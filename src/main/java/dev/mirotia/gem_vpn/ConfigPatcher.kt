package dev.mirotia.gem_vpn

import org.json.JSONObject

internal object ConfigPatcher {
  /**
   * The sing-box document for one server: a copy of the template whose outbound tagged "proxy" has
   * its "default" set to tag. The template itself is left unchanged for the other candidates.
   */
  fun prepare(template: JSONObject, tag: String): String {
    val document = JSONObject(template.toString())
    val outbounds = document.getJSONArray("outbounds")
    for (i in 0 until outbounds.length()) {
      val outbound = outbounds.getJSONObject(i)
      if (outbound.optString("tag") == "proxy") outbound.put("default", tag)
    }
    return document.toString()
  }
}
