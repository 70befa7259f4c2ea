// Stand-in for the libbox engine (sing-box for Android; no registry serves it): what the engine asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
  int openTun(TunOptions options);

  NetworkInterfaceIterator getInterfaces();

  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  void autoDetectInterfaceControl(int fd);

  boolean usePlatformAutoDetectInterfaceControl();

  void clearDNSCache();

  boolean includeAllNetworks();

  LocalDNSTransport localDNSTransport();

  WIFIState readWIFIState();

  void sendNotification(Notification notification);

  boolean underNetworkExtension();

  boolean useProcFS();

  void writeLog(String message);

  StringIterator systemCertificates();

  int findConnectionOwner(int protocol, String source, int sourcePort, String destination, int destinationPort);

  String packageNameByUid(int uid);

  int uidByPackageName(String name);
}
