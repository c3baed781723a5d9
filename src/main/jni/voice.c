// daltenor_android_core: end-to-end encrypted voice and its WebSocket relay transport.
//
// Announcement: 1 | identity key 32 | session key 32 | Ed25519 signature 64 over
//   "daltenor-voice" | channel | identity key | session key.
// Media, one frame per peer: 2 | recipient session key 32 | sender session key 32 | counter 8 |
//   ChaCha20-Poly1305 ciphertext and tag, the first 73 bytes as associated data. Each direction of
//   a pair has its own key, from X25519 of the session keys through HKDF-SHA256.
// Transport events from voiceTransportPoll: {1} opened, {2, payload...}, {3} lost.
#include "core.h"

#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/kdf.h>
#include <openssl/rand.h>

#define SLOTS 64
#define MAX_PEERS 32
#define MAX_EVENTS 512
#define HEADER 73
#define TAG 16
#define MAX_DELAY 30

struct peer {
  unsigned char identity[32], session[32], send_key[32], receive_key[32];
  uint64_t counter;
};

struct event {
  struct event *next;
  size_t length;
  unsigned char data[];
};

struct voice {
  jlong handle;
  int refs, destroyed, connected, failures;
  long generation;
  pthread_mutex_t lock;  // everything below but the transport's SSL
  unsigned char seed[SEED_BYTES], identity[32], session_public[32];
  EVP_PKEY *session;
  char channel[128];
  struct peer peers[MAX_PEERS];
  int peer_count;
  struct event *head, *tail;
  int event_count;
  // Transport. io guards ssl; the thread owns the connection.
  pthread_mutex_t io;
  SSL *ssl;
  pthread_t thread;
  int thread_running;
  volatile int stopping;
  char host[256], port[16], target[1024];
};

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static struct voice *table[SLOTS];
static jlong next_serial = 1;

static void free_voice(struct voice *v) {
  struct event *e = v->head;
  while (e) {
    struct event *next = e->next;
    free(e);
    e = next;
  }
  EVP_PKEY_free(v->session);
  OPENSSL_cleanse(v, sizeof *v);
  free(v);
}

static struct voice *acquire(jlong handle) {
  pthread_mutex_lock(&table_lock);
  struct voice *v = table[handle % SLOTS];
  if (v && v->handle == handle) v->refs++;
  else v = NULL;
  pthread_mutex_unlock(&table_lock);
  return v;
}

static void release(struct voice *v) {
  pthread_mutex_lock(&table_lock);
  int last = --v->refs == 0;
  pthread_mutex_unlock(&table_lock);
  if (last) free_voice(v);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, size_t length) {
  jbyteArray result = (*env)->NewByteArray(env, (jsize) length);
  if (result && length) (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
  return result;
}

static void signal_event(struct voice *v, int kind, const unsigned char *data, size_t length) {
  pthread_mutex_lock(&v->lock);
  if (v->event_count < MAX_EVENTS) {
    struct event *e = malloc(sizeof *e + length + 1);
    e->next = NULL;
    e->length = length + 1;
    e->data[0] = (unsigned char) kind;
    if (length) memcpy(e->data + 1, data, length);
    if (v->tail) v->tail->next = e;
    else v->head = e;
    v->tail = e;
    v->event_count++;
  }
  pthread_mutex_unlock(&v->lock);
}

// ---- Keys.

static int derive_keys(struct voice *v, struct peer *p) {
  unsigned char shared[32], info[2 * 32 + 8];
  size_t shared_length = sizeof shared;
  EVP_PKEY *theirs = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, p->session, 32);
  EVP_PKEY_CTX *agree = EVP_PKEY_CTX_new(v->session, NULL);
  int ok = theirs && agree && EVP_PKEY_derive_init(agree) == 1 && EVP_PKEY_derive_set_peer(agree, theirs) == 1
      && EVP_PKEY_derive(agree, shared, &shared_length) == 1;
  EVP_PKEY_CTX_free(agree);
  EVP_PKEY_free(theirs);
  for (int direction = 0; ok && direction < 2; direction++) {
    // The sender's session key comes first in the info, so each direction gets its own key.
    memcpy(info, "dv-media", 8);
    memcpy(info + 8, direction == 0 ? v->session_public : p->session, 32);
    memcpy(info + 40, direction == 0 ? p->session : v->session_public, 32);
    size_t out_length = 32;
    EVP_PKEY_CTX *kdf = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    ok = kdf && EVP_PKEY_derive_init(kdf) == 1 && EVP_PKEY_CTX_set_hkdf_md(kdf, EVP_sha256()) == 1
        && EVP_PKEY_CTX_set1_hkdf_salt(kdf, (unsigned char *) v->channel, (int) strlen(v->channel)) == 1
        && EVP_PKEY_CTX_set1_hkdf_key(kdf, shared, 32) == 1
        && EVP_PKEY_CTX_add1_hkdf_info(kdf, info, sizeof info) == 1
        && EVP_PKEY_derive(kdf, direction == 0 ? p->send_key : p->receive_key, &out_length) == 1;
    EVP_PKEY_CTX_free(kdf);
  }
  OPENSSL_cleanse(shared, sizeof shared);
  p->counter = 0;
  return ok;
}

static size_t announcement_message(const char *channel, const unsigned char *identity,
                                   const unsigned char *session, unsigned char *out) {
  size_t length = strlen(channel);
  memcpy(out, "daltenor-voice", 14);
  memcpy(out + 14, channel, length);
  memcpy(out + 14 + length, identity, 32);
  memcpy(out + 46 + length, session, 32);
  return 78 + length;
}

static int aead(int encrypt, const unsigned char key[32], uint64_t counter, const unsigned char *aad,
                const unsigned char *in, size_t length, unsigned char *out) {
  unsigned char nonce[12] = {0};
  for (int i = 0; i < 8; i++) nonce[4 + i] = (unsigned char) (counter >> (56 - 8 * i));
  EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
  int n = 0, ok = c && EVP_CipherInit_ex(c, EVP_chacha20_poly1305(), NULL, key, nonce, encrypt) == 1;
  if (ok && !encrypt) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, TAG, (void *) (in + length)) == 1;
  ok = ok && EVP_CipherUpdate(c, NULL, &n, aad, HEADER) == 1 && EVP_CipherUpdate(c, out, &n, in, (int) length) == 1
      && EVP_CipherFinal_ex(c, out + n, &n) == 1;
  if (ok && encrypt) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, TAG, out + length) == 1;
  EVP_CIPHER_CTX_free(c);
  return ok;
}

// ---- Handles.

JNIEXPORT jlong JNICALL Java_app_daltenor_messenger_NativeCore_voiceCreate(JNIEnv *env, jclass type,
                                                                          jbyteArray identity, jstring channel) {
  struct voice *v = calloc(1, sizeof *v);
  if (!copy_seed(env, identity, v->seed)) { free(v); return 0; }
  const char *name = (*env)->GetStringUTFChars(env, channel, NULL);
  snprintf(v->channel, sizeof v->channel, "%s", name);
  (*env)->ReleaseStringUTFChars(env, channel, name);
  EVP_PKEY_CTX *keygen = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
  size_t length = 32;
  int ok = identity_public(v->seed, v->identity) && keygen && EVP_PKEY_keygen_init(keygen) == 1
      && EVP_PKEY_keygen(keygen, &v->session) == 1
      && EVP_PKEY_get_raw_public_key(v->session, v->session_public, &length) == 1;
  EVP_PKEY_CTX_free(keygen);
  if (!ok) {
    free_voice(v);
    throw_io(env, "Could not create the voice session keys");
    return 0;
  }
  pthread_mutex_init(&v->lock, NULL);
  pthread_mutex_init(&v->io, NULL);
  v->refs = 1;  // the table's reference
  pthread_mutex_lock(&table_lock);
  for (int tries = 0; tries < SLOTS && !v->handle; tries++, next_serial++) {
    if (!table[next_serial % SLOTS]) {
      v->handle = next_serial;
      table[next_serial % SLOTS] = v;
    }
  }
  pthread_mutex_unlock(&table_lock);
  jlong handle = v->handle;
  if (!handle) {
    free_voice(v);
    throw_io(env, "Too many voice sessions");
  }
  return handle;
}

static void stop_transport(struct voice *v) {
  pthread_mutex_lock(&v->lock);
  int running = v->thread_running;
  v->thread_running = 0;
  pthread_mutex_unlock(&v->lock);
  if (!running) return;
  v->stopping = 1;
  pthread_join(v->thread, NULL);
  v->stopping = 0;
}

JNIEXPORT void JNICALL Java_app_daltenor_messenger_NativeCore_voiceDestroy(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return;
  pthread_mutex_lock(&table_lock);
  if (table[handle % SLOTS] == v) {
    table[handle % SLOTS] = NULL;
    v->refs--;  // the table's reference; ours keeps it alive here
  }
  pthread_mutex_unlock(&table_lock);
  pthread_mutex_lock(&v->lock);
  v->destroyed = 1;
  v->connected = 0;
  pthread_mutex_unlock(&v->lock);
  stop_transport(v);
  release(v);
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_voicePublicKey(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return bytes(env, NULL, 0);
  jbyteArray result = bytes(env, v->session_public, 32);
  release(v);
  return result;
}

// ---- Connection generations.

JNIEXPORT jlong JNICALL Java_app_daltenor_messenger_NativeCore_voiceBeginConnect(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return 0;
  pthread_mutex_lock(&v->lock);
  long attempt = v->destroyed ? 0 : ++v->generation;
  v->connected = 0;
  pthread_mutex_unlock(&v->lock);
  release(v);
  return attempt;
}

JNIEXPORT jboolean JNICALL Java_app_daltenor_messenger_NativeCore_voiceOpened(JNIEnv *env, jclass type, jlong handle,
                                                                             jlong generation) {
  struct voice *v = acquire(handle);
  if (!v) return JNI_FALSE;
  pthread_mutex_lock(&v->lock);
  int current = !v->destroyed && generation == v->generation;
  if (current) {
    v->connected = 1;
    v->failures = 0;
  }
  pthread_mutex_unlock(&v->lock);
  release(v);
  return current ? JNI_TRUE : JNI_FALSE;
}

// A loss of the current attempt advances the generation, so later reports of it are stale (-1).
JNIEXPORT jlong JNICALL Java_app_daltenor_messenger_NativeCore_voiceTransportLost(JNIEnv *env, jclass type, jlong handle,
                                                                                 jlong generation) {
  struct voice *v = acquire(handle);
  if (!v) return -1;
  pthread_mutex_lock(&v->lock);
  long delay = -1;
  if (!v->destroyed && generation == v->generation) {
    v->connected = 0;
    v->generation++;
    if (v->failures < 8) v->failures++;
    delay = 1L << (v->failures - 1);
    if (delay > MAX_DELAY) delay = MAX_DELAY;
  }
  pthread_mutex_unlock(&v->lock);
  release(v);
  return delay;
}

JNIEXPORT jboolean JNICALL Java_app_daltenor_messenger_NativeCore_voiceIsConnected(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return JNI_FALSE;
  pthread_mutex_lock(&v->lock);
  int connected = v->connected && !v->destroyed;
  pthread_mutex_unlock(&v->lock);
  release(v);
  return connected ? JNI_TRUE : JNI_FALSE;
}

// ---- Encryption.

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_voiceAnnouncement(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return bytes(env, NULL, 0);
  unsigned char frame[129], message[256];
  frame[0] = 1;
  memcpy(frame + 1, v->identity, 32);
  memcpy(frame + 33, v->session_public, 32);
  size_t length = announcement_message(v->channel, v->identity, v->session_public, message);
  int ok = ed25519_sign(v->seed, message, length, frame + 65);
  release(v);
  return bytes(env, frame, ok ? sizeof frame : 0);
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_voiceReceive(JNIEnv *env, jclass type, jlong handle,
                                                                                jbyteArray capsule) {
  struct voice *v = acquire(handle);
  if (!v) return bytes(env, NULL, 0);
  size_t length;
  unsigned char *frame = copy_array(env, capsule, &length), message[256], result[1] = {1};
  jbyteArray reply = NULL;
  pthread_mutex_lock(&v->lock);
  if (v->destroyed) {
    // Nothing is accepted after destroy.
  } else if (length == 129 && frame[0] == 1 && memcmp(frame + 1, v->identity, 32) != 0) {
    size_t signed_length = announcement_message(v->channel, frame + 1, frame + 33, message);
    if (ed25519_verify(frame + 1, message, signed_length, frame + 65)) {
      struct peer *p = NULL;
      for (int i = 0; i < v->peer_count && !p; i++) if (!memcmp(v->peers[i].identity, frame + 1, 32)) p = &v->peers[i];
      if (!p && v->peer_count < MAX_PEERS) p = &v->peers[v->peer_count++];
      // A known peer announcing the same session key again changes nothing.
      if (p && memcmp(p->session, frame + 33, 32) != 0) {
        memcpy(p->identity, frame + 1, 32);
        memcpy(p->session, frame + 33, 32);
        if (derive_keys(v, p)) reply = bytes(env, result, 1);
        else memset(p->session, 0, 32);
      }
    }
  } else if (length > HEADER + TAG && frame[0] == 2 && !memcmp(frame + 1, v->session_public, 32)) {
    for (int i = 0; i < v->peer_count; i++) {
      if (memcmp(v->peers[i].session, frame + 33, 32) != 0) continue;
      uint64_t counter = 0;
      for (int b = 0; b < 8; b++) counter = counter << 8 | frame[65 + b];
      size_t plain = length - HEADER - TAG;
      unsigned char *out = malloc(plain + 1);
      out[0] = 2;
      if (aead(0, v->peers[i].receive_key, counter, frame, frame + HEADER, plain, out + 1)) reply = bytes(env, out, plain + 1);
      free(out);
      break;
    }
  }
  pthread_mutex_unlock(&v->lock);
  free(frame);
  release(v);
  return reply ? reply : bytes(env, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_voiceEncrypt(JNIEnv *env, jclass type, jlong handle,
                                                                                jbyteArray plaintext) {
  struct voice *v = acquire(handle);
  if (!v) return bytes(env, NULL, 0);
  size_t length, used = 0;
  unsigned char *opus = copy_array(env, plaintext, &length);
  size_t frame_length = HEADER + length + TAG;
  pthread_mutex_lock(&v->lock);
  unsigned char *out = malloc((2 + frame_length) * (v->peer_count + 1));
  for (int i = 0; length && frame_length <= 0xffff && !v->destroyed && i < v->peer_count; i++) {
    struct peer *p = &v->peers[i];
    unsigned char *frame = out + used + 2;
    out[used] = (unsigned char) (frame_length >> 8);
    out[used + 1] = (unsigned char) frame_length;
    frame[0] = 2;
    memcpy(frame + 1, p->session, 32);
    memcpy(frame + 33, v->session_public, 32);
    uint64_t counter = p->counter++;
    for (int b = 0; b < 8; b++) frame[65 + b] = (unsigned char) (counter >> (56 - 8 * b));
    if (aead(1, p->send_key, counter, frame, opus, length, frame + HEADER)) used += 2 + frame_length;
  }
  pthread_mutex_unlock(&v->lock);
  jbyteArray result = bytes(env, out, used);
  free(out);
  free(opus);
  release(v);
  return result;
}

// ---- The relay WebSocket.

static int read_head(SSL *ssl, char *head, size_t size) {
  size_t used = 0;
  while (used + 1 < size) {
    if (SSL_read(ssl, head + used, 1) != 1) return 0;
    used++;
    head[used] = 0;
    if (used >= 4 && !memcmp(head + used - 4, "\r\n\r\n", 4)) return 1;
  }
  return 0;
}

static SSL *open_relay(struct voice *v) {
  char head[2048], headers[512], key_text[32];
  unsigned char key[16];
  SSL *ssl = tls_connect(v->host, v->port, 10);
  if (!ssl) return NULL;
  RAND_bytes(key, sizeof key);
  EVP_EncodeBlock((unsigned char *) key_text, key, sizeof key);
  int ok = sign_headers(v->seed, "GET", v->target, (const unsigned char *) "", 0, headers, sizeof headers);
  int length = snprintf(head, sizeof head,
      "GET %s HTTP/1.1\r\nHost: %s:%s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
      "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n%s\r\n",
      v->target, v->host, v->port, key_text, headers);
  ok = ok && tls_write_all(ssl, head, length) && read_head(ssl, head, sizeof head) && !strncmp(head + 8, " 101", 4);
  if (!ok) {
    tls_close(ssl);
    return NULL;
  }
  return ssl;
}

// Serves one relay connection until it fails or stop is asked for.
static void *relay_thread(void *argument) {
  struct voice *v = argument;
  SSL *ssl = open_relay(v);
  if (!ssl) {
    if (!v->stopping) signal_event(v, 3, NULL, 0);
    release(v);
    return NULL;
  }
  int fd = SSL_get_fd(ssl);
  fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
  pthread_mutex_lock(&v->io);
  v->ssl = ssl;
  pthread_mutex_unlock(&v->io);
  signal_event(v, 1, NULL, 0);
  size_t size = 0, capacity = 1 << 16;
  unsigned char *buffer = malloc(capacity);
  int alive = 1;
  while (alive && !v->stopping) {
    struct pollfd wait = {fd, POLLIN, 0};
    poll(&wait, 1, 20);
    pthread_mutex_lock(&v->io);
    for (;;) {
      if (capacity - size < 4096) buffer = realloc(buffer, capacity *= 2);
      int got = SSL_read(ssl, buffer + size, (int) (capacity - size));
      if (got > 0) { size += got; continue; }
      int error = SSL_get_error(ssl, got);
      if (error != SSL_ERROR_WANT_READ && error != SSL_ERROR_WANT_WRITE) alive = 0;
      break;
    }
    pthread_mutex_unlock(&v->io);
    // Whole frames from the server, which are not masked.
    for (;;) {
      if (size < 2) break;
      uint64_t length = buffer[1] & 0x7f;
      size_t offset = 2;
      if (length == 126) {
        if (size < 4) break;
        length = (uint64_t) buffer[2] << 8 | buffer[3];
        offset = 4;
      } else if (length == 127) {
        if (size < 10) break;
        length = 0;
        for (int i = 0; i < 8; i++) length = length << 8 | buffer[2 + i];
        offset = 10;
      }
      if (length > (1u << 26)) { alive = 0; break; }
      if (size < offset + length) break;
      int opcode = buffer[0] & 0x0f;
      if (opcode == 2) signal_event(v, 2, buffer + offset, length);
      else if (opcode == 8) alive = 0;
      memmove(buffer, buffer + offset + length, size - offset - length);
      size -= offset + length;
    }
  }
  free(buffer);
  pthread_mutex_lock(&v->io);
  v->ssl = NULL;
  pthread_mutex_unlock(&v->io);
  tls_close(ssl);
  if (!v->stopping) signal_event(v, 3, NULL, 0);
  release(v);
  return NULL;
}

JNIEXPORT jboolean JNICALL Java_app_daltenor_messenger_NativeCore_voiceTransportStart(
    JNIEnv *env, jclass type, jlong handle, jstring base_url, jstring relay_path, jbyteArray identity) {
  struct voice *v = acquire(handle);
  if (!v) return JNI_FALSE;
  stop_transport(v);
  char prefix[512];
  const char *base = (*env)->GetStringUTFChars(env, base_url, NULL);
  const char *path = (*env)->GetStringUTFChars(env, relay_path, NULL);
  int ok = split_url(base, v->host, sizeof v->host, v->port, sizeof v->port, prefix, sizeof prefix);
  snprintf(v->target, sizeof v->target, "%s%s", prefix, path);
  (*env)->ReleaseStringUTFChars(env, relay_path, path);
  (*env)->ReleaseStringUTFChars(env, base_url, base);
  ok = ok && copy_seed(env, identity, v->seed);
  pthread_mutex_lock(&v->lock);
  ok = ok && !v->destroyed;
  if (ok) {
    // The thread keeps its own reference until it ends.
    pthread_mutex_lock(&table_lock);
    v->refs++;
    pthread_mutex_unlock(&table_lock);
    ok = pthread_create(&v->thread, NULL, relay_thread, v) == 0;
    if (ok) v->thread_running = 1;
    else v->refs--;
  }
  pthread_mutex_unlock(&v->lock);
  release(v);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_app_daltenor_messenger_NativeCore_voiceTransportStop(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return;
  stop_transport(v);
  pthread_mutex_lock(&v->lock);
  while (v->head) {
    struct event *e = v->head;
    v->head = e->next;
    free(e);
  }
  v->tail = NULL;
  v->event_count = 0;
  pthread_mutex_unlock(&v->lock);
  release(v);
}

JNIEXPORT jboolean JNICALL Java_app_daltenor_messenger_NativeCore_voiceTransportSend(JNIEnv *env, jclass type, jlong handle,
                                                                                    jbyteArray frame) {
  struct voice *v = acquire(handle);
  if (!v) return JNI_FALSE;
  size_t length;
  unsigned char *payload = copy_array(env, frame, &length), mask[4], head[14];
  size_t head_length = 2;
  head[0] = 0x82;  // final binary frame
  if (length < 126) head[1] = 0x80 | (unsigned char) length;
  else if (length < 65536) {
    head[1] = 0x80 | 126;
    head[2] = (unsigned char) (length >> 8);
    head[3] = (unsigned char) length;
    head_length = 4;
  } else {
    head[1] = 0x80 | 127;
    for (int i = 0; i < 8; i++) head[2 + i] = (unsigned char) ((uint64_t) length >> (56 - 8 * i));
    head_length = 10;
  }
  RAND_bytes(mask, 4);
  memcpy(head + head_length, mask, 4);
  head_length += 4;
  for (size_t i = 0; i < length; i++) payload[i] ^= mask[i & 3];
  int ok = 0;
  pthread_mutex_lock(&v->io);
  if (v->ssl) {
    unsigned char *message = malloc(head_length + length);
    memcpy(message, head, head_length);
    memcpy(message + head_length, payload, length);
    ok = 1;
    for (int written = 0; ok;) {
      written = SSL_write(v->ssl, message, (int) (head_length + length));
      if (written > 0) break;
      int error = SSL_get_error(v->ssl, written);
      struct pollfd wait = {SSL_get_fd(v->ssl), error == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT, 0};
      ok = (error == SSL_ERROR_WANT_WRITE || error == SSL_ERROR_WANT_READ) && poll(&wait, 1, 1000) > 0;
    }
    free(message);
  }
  pthread_mutex_unlock(&v->io);
  free(payload);
  release(v);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_voiceTransportPoll(JNIEnv *env, jclass type, jlong handle) {
  struct voice *v = acquire(handle);
  if (!v) return bytes(env, NULL, 0);
  pthread_mutex_lock(&v->lock);
  struct event *e = v->head;
  if (e) {
    v->head = e->next;
    if (!v->head) v->tail = NULL;
    v->event_count--;
  }
  pthread_mutex_unlock(&v->lock);
  jbyteArray result = e ? bytes(env, e->data, e->length) : bytes(env, NULL, 0);
  free(e);
  release(v);
  return result;
}
