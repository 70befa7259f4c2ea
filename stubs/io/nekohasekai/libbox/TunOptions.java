// Stand-in for the libbox engine (sing-box for Android; no registry serves it): the tun that a "tun" inbound asks for:
// its mtu (sing-box's 9000 by default) and addresses, no routes, and its first IPv4 address as DNS server.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class TunOptions {
  private final int mtu;
  private final List<RoutePrefix> inet4 = new ArrayList<>();
  private final List<RoutePrefix> inet6 = new ArrayList<>();
  private final StringBox dnsServerAddress = new StringBox();

  TunOptions(JSONObject inbound) throws Exception {
    mtu = inbound.optInt("mtu", 9000);
    JSONArray addresses = inbound.optJSONArray("address");
    if (addresses == null) addresses = new JSONArray().put(inbound.getString("address"));
    for (int i = 0; i < addresses.length(); i++) {
      RoutePrefix prefix = new RoutePrefix(addresses.getString(i));
      (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
    }
    dnsServerAddress.value = inet4.isEmpty() ? "" : inet4.get(0).address();
  }

  private static RoutePrefixIterator iterator(List<RoutePrefix> items) {
    return new RoutePrefixIterator() {
      private int index;

      public boolean hasNext() {
        return index < items.size();
      }

      public RoutePrefix next() {
        return items.get(index++);
      }
    };
  }

  public int getMtu() {
    return mtu;
  }

  public RoutePrefixIterator getInet4Address() {
    return iterator(inet4);
  }

  public RoutePrefixIterator getInet6Address() {
    return iterator(inet6);
  }

  public RoutePrefixIterator getInet4RouteRange() {
    return iterator(List.of());
  }

  public RoutePrefixIterator getInet6RouteRange() {
    return iterator(List.of());
  }

  public StringBox getDNSServerAddress() {
    return dnsServerAddress;
  }
}
