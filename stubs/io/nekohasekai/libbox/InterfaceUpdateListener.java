// Stand-in for the libbox engine (sing-box for Android; no registry serves it): told of the default interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
  void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
