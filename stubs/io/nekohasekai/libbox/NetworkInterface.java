// Stand-in for the libbox engine (sing-box for Android; no registry serves it): a network interface the platform reports.
package io.nekohasekai.libbox;

public class NetworkInterface {
  private String name;
  private int index;
  private int mtu;
  private StringIterator addresses;
  private StringIterator dnsServer;
  private int flags;
  private int type;
  private boolean metered;

  public void setName(String name) {
    this.name = name;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setMTU(int mtu) {
    this.mtu = mtu;
  }

  public void setAddresses(StringIterator addresses) {
    this.addresses = addresses;
  }

  public void setDNSServer(StringIterator dnsServer) {
    this.dnsServer = dnsServer;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setMetered(boolean metered) {
    this.metered = metered;
  }
}
