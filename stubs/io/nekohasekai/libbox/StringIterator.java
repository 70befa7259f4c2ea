// Stand-in for the libbox engine (sing-box for Android; no registry serves it): an iterator over strings.
package io.nekohasekai.libbox;

public interface StringIterator {
  boolean hasNext();

  String next();

  int len();
}
