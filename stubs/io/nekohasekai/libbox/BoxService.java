// Stand-in for the libbox engine (sing-box for Android; no registry serves it): a started service opens the tun
// that the document's "tun" inbound describes and watches the default interface until it is closed.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
  private final JSONObject document;
  private final PlatformInterface platform;
  // The stand-in binds no sockets, so the default interface it is told of is not used.
  private final InterfaceUpdateListener monitor = (name, index, metered, expensive) -> {};

  BoxService(JSONObject document, PlatformInterface platform) {
    this.document = document;
    this.platform = platform;
  }

  public void start() throws Exception {
    JSONArray inbounds = document.optJSONArray("inbounds");
    for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.getJSONObject(i);
      if ("tun".equals(inbound.optString("type"))) platform.openTun(new TunOptions(inbound));
    }
    platform.startDefaultInterfaceMonitor(monitor);
  }

  public void close() throws Exception {
    platform.closeDefaultInterfaceMonitor(monitor);
  }
}
