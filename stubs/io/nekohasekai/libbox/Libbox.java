// Stand-in for the libbox engine (sing-box for Android; no registry serves it): its entry points. It routes no
// traffic: it checks the document and drives the platform (tun and default-interface monitor) as libbox does.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
  private static SetupOptions setupOptions;

  private Libbox() {}

  public static String pawVPNBuild() {
    return "PawVPN/libbox-minimal-v1";
  }

  public static void setup(SetupOptions options) {
    setupOptions = options;
  }

  /** Throws unless the document is an object with "outbounds" whose "proxy" selector default exists. */
  public static void checkConfig(String document) throws Exception {
    JSONArray outbounds = new JSONObject(document).getJSONArray("outbounds");
    Set<String> tags = new HashSet<>();
    for (int i = 0; i < outbounds.length(); i++) tags.add(outbounds.getJSONObject(i).optString("tag"));
    for (int i = 0; i < outbounds.length(); i++) {
      JSONObject outbound = outbounds.getJSONObject(i);
      if ("proxy".equals(outbound.optString("tag")) && outbound.has("default")
          && !tags.contains(outbound.getString("default"))) {
        throw new IllegalArgumentException("default outbound not found: " + outbound.getString("default"));
      }
    }
  }

  public static BoxService newService(String document, PlatformInterface platform) throws Exception {
    checkConfig(document);
    return new BoxService(new JSONObject(document), platform);
  }
}
