// Stand-in for the libbox engine (sing-box for Android; no registry serves it): a boxed string.
package io.nekohasekai.libbox;

public class StringBox {
  public String value;
}
