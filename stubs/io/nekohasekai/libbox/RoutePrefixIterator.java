// Stand-in for the libbox engine (sing-box for Android; no registry serves it): an iterator over route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
  boolean hasNext();

  RoutePrefix next();
}
