// Stand-in for the libbox engine (sing-box for Android; no registry serves it): a notification the engine asks for.
package io.nekohasekai.libbox;

public class Notification {}
