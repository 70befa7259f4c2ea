// Stand-in for the libbox engine (sing-box for Android; no registry serves it): an iterator over network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
  boolean hasNext();

  NetworkInterface next();
}
