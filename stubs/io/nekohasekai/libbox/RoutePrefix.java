// Stand-in for the libbox engine (sing-box for Android; no registry serves it): an address with its prefix length.
package io.nekohasekai.libbox;

public class RoutePrefix {
  private final String address;
  private final int prefix;

  RoutePrefix(String cidr) {
    String[] parts = cidr.split("/");
    address = parts[0];
    prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : (address.contains(":") ? 128 : 32);
  }

  public String address() {
    return address;
  }

  public int prefix() {
    return prefix;
  }
}
