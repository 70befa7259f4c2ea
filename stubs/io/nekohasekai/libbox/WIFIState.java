// Stand-in for the libbox engine (sing-box for Android; no registry serves it): the current Wi-Fi network.
package io.nekohasekai.libbox;

public class WIFIState {}
