// Stand-in for Flutter's BinaryMessenger: keeps the handler that each channel set, by channel name, so
// that whoever plays the Dart side can call a method channel and listen to an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    methodHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  /** The Dart side calls {@code method} on {@code channel}; a channel with no handler is not implemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), result);
  }

  /** The Dart side starts listening to {@code channel}. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(arguments, events);
  }
}
