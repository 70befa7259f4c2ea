// Stand-in for the libbox engine (sing-box for Android; no registry serves it): a platform DNS transport (none is used).
package io.nekohasekai.libbox;

public interface LocalDNSTransport {}
