/*
 * Binds static Java methods to the native daltenor_android_core library, which is loaded once when
 * the class is first used. Identity bytes are passed into each call that needs them. The voice
 * functions work on a long handle made by voiceCreate and released by voiceDestroy.
 */
package app.daltenor.messenger;

final class NativeCore {
  static {
    // If the library cannot be loaded, class initialization fails and every later use of
    // NativeCore throws.
    System.loadLibrary("daltenor_android_core");
  }

  /**
   * Only static members, so the class is never instantiated.
   */
  private NativeCore() {}

  static native byte[] generateIdentity();

  static native String publicKey(byte[] identity);

  static native String authHeaders(byte[] identity, String method, String path, byte[] body,
      long timestampMs);

  static native byte[] httpRequest(
      String baseUrl, byte[] identity, String method, String path, byte[] body, String mediaType,
      boolean emptyResponse);

  static native long voiceCreate(byte[] identity, String channelId);

  static native void voiceDestroy(long handle);

  static native byte[] voiceAnnouncement(long handle);

  /**
   * A connection attempt is identified by its generation here and in voiceTransportLost.
   */
  static native boolean voiceOpened(long handle, long generation);

  static native long voiceBeginConnect(long handle);

  static native boolean voiceIsConnected(long handle);

  static native byte[] voicePublicKey(long handle);

  static native byte[] voiceEncrypt(long handle, byte[] plaintext);

  static native byte[] voiceReceive(long handle, byte[] capsule);

  static native boolean voiceTransportStart(long handle, String baseUrl, String path,
      byte[] identity);

  static native void voiceTransportStop(long handle);

  static native boolean voiceTransportSend(long handle, byte[] frame);

  static native byte[] voiceTransportPoll(long handle);

  static native long voiceTransportLost(long handle, long generation);
}
