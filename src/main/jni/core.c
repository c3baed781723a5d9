// daltenor_android_core: the identity and the signed HTTPS client behind NativeCore.
#include "core.h"

#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

static SSL_CTX *client_context;
static pthread_once_t client_once = PTHREAD_ONCE_INIT;

static void client_init(void) {
  client_context = SSL_CTX_new(TLS_client_method());
  SSL_CTX_set_min_proto_version(client_context, TLS1_2_VERSION);
  // SSL_CERT_FILE and SSL_CERT_DIR are honoured here.
  SSL_CTX_set_default_verify_paths(client_context);
  SSL_CTX_set_verify(client_context, SSL_VERIFY_PEER, NULL);
}

void throw_io(JNIEnv *env, const char *message) {
  if ((*env)->ExceptionCheck(env)) return;
  jclass type = (*env)->FindClass(env, "java/io/IOException");
  if (type) (*env)->ThrowNew(env, type, message);
}

void base64url(const unsigned char *data, size_t length, char *out) {
  int written = EVP_EncodeBlock((unsigned char *) out, data, (int) length);
  while (written > 0 && out[written - 1] == '=') written--;
  out[written] = 0;
  for (char *c = out; *c; c++) {
    if (*c == '+') *c = '-';
    else if (*c == '/') *c = '_';
  }
}

EVP_PKEY *identity_key(const unsigned char *seed) {
  return EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, SEED_BYTES);
}

int identity_public(const unsigned char *seed, unsigned char out[32]) {
  EVP_PKEY *key = identity_key(seed);
  size_t length = 32;
  int ok = key && EVP_PKEY_get_raw_public_key(key, out, &length) == 1 && length == 32;
  EVP_PKEY_free(key);
  return ok;
}

int ed25519_sign(const unsigned char *seed, const unsigned char *message, size_t length,
                 unsigned char signature[64]) {
  EVP_PKEY *key = identity_key(seed);
  EVP_MD_CTX *context = EVP_MD_CTX_new();
  size_t size = 64;
  int ok = key && context && EVP_DigestSignInit(context, NULL, NULL, NULL, key) == 1
      && EVP_DigestSign(context, signature, &size, message, length) == 1;
  EVP_MD_CTX_free(context);
  EVP_PKEY_free(key);
  return ok;
}

int ed25519_verify(const unsigned char public_key[32], const unsigned char *message,
                   size_t length, const unsigned char signature[64]) {
  EVP_PKEY *key = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, public_key, 32);
  EVP_MD_CTX *context = EVP_MD_CTX_new();
  int ok = key && context && EVP_DigestVerifyInit(context, NULL, NULL, NULL, key) == 1
      && EVP_DigestVerify(context, signature, 64, message, length) == 1;
  EVP_MD_CTX_free(context);
  EVP_PKEY_free(key);
  return ok;
}

int sign_headers(const unsigned char *seed, const char *method, const char *target,
                 const unsigned char *body, size_t body_length, char *out, size_t out_size) {
  unsigned char public_key[32], digest[32], signature[64];
  char key_text[48], signature_text[96], digest_hex[65], message[4096];
  struct timespec now;
  clock_gettime(CLOCK_REALTIME, &now);
  long long timestamp = (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000;
  if (!identity_public(seed, public_key)) return 0;
  EVP_Digest(body, body_length, digest, NULL, EVP_sha256(), NULL);
  for (int i = 0; i < 32; i++) sprintf(digest_hex + 2 * i, "%02x", digest[i]);
  int length = snprintf(message, sizeof message, "%s\n%s\n%lld\n%s", method, target, timestamp,
                        digest_hex);
  if (length <= 0 || (size_t) length >= sizeof message) return 0;
  if (!ed25519_sign(seed, (unsigned char *) message, length, signature)) return 0;
  base64url(public_key, 32, key_text);
  base64url(signature, 64, signature_text);
  length = snprintf(out, out_size,
                    "X-Daltenor-Key: %s\r\nX-Daltenor-Timestamp: %lld\r\nX-Daltenor-Signature: %s\r\n",
                    key_text, timestamp, signature_text);
  return length > 0 && (size_t) length < out_size;
}

int split_url(const char *url, char *host, size_t host_size, char *port, size_t port_size,
              char *prefix, size_t prefix_size) {
  if (strncmp(url, "https://", 8) != 0) return 0;
  const char *start = url + 8, *slash = strchr(start, '/');
  size_t authority = slash ? (size_t) (slash - start) : strlen(start);
  const char *colon = memchr(start, ':', authority);
  size_t host_length = colon ? (size_t) (colon - start) : authority;
  if (host_length == 0 || host_length >= host_size) return 0;
  memcpy(host, start, host_length);
  host[host_length] = 0;
  snprintf(port, port_size, "%.*s", colon ? (int) (authority - host_length - 1) : 3,
           colon ? colon + 1 : "443");
  snprintf(prefix, prefix_size, "%s", slash ? slash : "");
  return 1;
}

SSL *tls_connect(const char *host, const char *port, int timeout_seconds) {
  pthread_once(&client_once, client_init);
  struct addrinfo hints = {0}, *addresses = NULL;
  hints.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(host, port, &hints, &addresses) != 0) return NULL;
  int fd = -1;
  for (struct addrinfo *a = addresses; a; a = a->ai_next) {
    fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (fd < 0) continue;
    struct timeval timeout = {timeout_seconds, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
    close(fd);
    fd = -1;
  }
  freeaddrinfo(addresses);
  if (fd < 0) return NULL;
  SSL *ssl = SSL_new(client_context);
  SSL_set_fd(ssl, fd);
  SSL_set_tlsext_host_name(ssl, host);
  SSL_set1_host(ssl, host);
  if (SSL_connect(ssl) != 1) {
    tls_close(ssl);
    return NULL;
  }
  return ssl;
}

void tls_close(SSL *ssl) {
  if (!ssl) return;
  int fd = SSL_get_fd(ssl);
  SSL_shutdown(ssl);
  SSL_free(ssl);
  if (fd >= 0) close(fd);
}

int tls_write_all(SSL *ssl, const void *data, size_t length) {
  const unsigned char *bytes = data;
  while (length > 0) {
    int written = SSL_write(ssl, bytes, (int) length);
    if (written <= 0) return 0;
    bytes += written;
    length -= written;
  }
  return 1;
}

static jbyteArray http_request(JNIEnv *env, const char *base_url, const unsigned char *seed,
                               const char *method, const char *path, const unsigned char *body,
                               size_t body_length, const char *media_type, int empty_response) {
  char host[256], port[16], prefix[512], target[4096], headers[512], head[6144], error[512];
  if (!split_url(base_url, host, sizeof host, port, sizeof port, prefix, sizeof prefix)) {
    throw_io(env, "Server address must start with https://");
    return NULL;
  }
  snprintf(target, sizeof target, "%s%s", prefix, path);
  if (!sign_headers(seed, method, target, body, body_length, headers, sizeof headers)) {
    throw_io(env, "Could not sign the request");
    return NULL;
  }
  char content_type[160] = "";
  if (body_length && *media_type) snprintf(content_type, sizeof content_type, "Content-Type: %s\r\n", media_type);
  int head_length = snprintf(head, sizeof head,
      "%s %s HTTP/1.1\r\nHost: %s:%s\r\nConnection: close\r\n%sContent-Length: %zu\r\n%s\r\n",
      method, target, host, port, headers, body_length, content_type);
  // A long poll holds the reply for up to 25 s.
  SSL *ssl = tls_connect(host, port, 40);
  if (!ssl) {
    snprintf(error, sizeof error, "Could not connect securely to %s:%s", host, port);
    throw_io(env, error);
    return NULL;
  }
  size_t size = 0, capacity = 16384;
  char *reply = malloc(capacity);
  int ok = tls_write_all(ssl, head, head_length) && tls_write_all(ssl, body, body_length);
  while (ok) {
    if (capacity - size < 8192) {
      capacity *= 2;
      reply = realloc(reply, capacity);
    }
    int got = SSL_read(ssl, reply + size, (int) (capacity - size - 1));
    if (got <= 0) break;
    size += got;
  }
  tls_close(ssl);
  reply[size] = 0;
  char *end = strstr(reply, "\r\n\r\n");
  int status = 0;
  if (!ok || !end || sscanf(reply, "HTTP/1.%*d %d", &status) != 1) {
    free(reply);
    throw_io(env, ok ? "Malformed reply from server" : "Could not send the request");
    return NULL;
  }
  char *content = end + 4;
  size_t content_length = size - (content - reply);
  if (status < 200 || status > 299) {
    snprintf(error, sizeof error, "HTTP %d: %.*s", status, (int) (content_length > 400 ? 400 : content_length),
             content);
    free(reply);
    throw_io(env, error);
    return NULL;
  }
  if (content_length == 0 && !empty_response) {
    free(reply);
    throw_io(env, "Empty reply from server");
    return NULL;
  }
  jbyteArray result = (*env)->NewByteArray(env, (jsize) content_length);
  if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) content_length, (jbyte *) content);
  free(reply);
  return result;
}

unsigned char *copy_array(JNIEnv *env, jbyteArray array, size_t *length) {
  *length = array ? (size_t) (*env)->GetArrayLength(env, array) : 0;
  unsigned char *data = malloc(*length + 1);
  if (*length) (*env)->GetByteArrayRegion(env, array, 0, (jsize) *length, (jbyte *) data);
  return data;
}

int copy_seed(JNIEnv *env, jbyteArray identity, unsigned char seed[SEED_BYTES]) {
  if (!identity || (*env)->GetArrayLength(env, identity) != SEED_BYTES) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (type) (*env)->ThrowNew(env, type, "identity must be 32 bytes");
    return 0;
  }
  (*env)->GetByteArrayRegion(env, identity, 0, SEED_BYTES, (jbyte *) seed);
  return 1;
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_generateIdentity(JNIEnv *env,
                                                                                   jclass type) {
  unsigned char seed[SEED_BYTES];
  if (RAND_bytes(seed, SEED_BYTES) != 1) {
    throw_io(env, "No randomness available");
    return NULL;
  }
  jbyteArray result = (*env)->NewByteArray(env, SEED_BYTES);
  if (result) (*env)->SetByteArrayRegion(env, result, 0, SEED_BYTES, (jbyte *) seed);
  OPENSSL_cleanse(seed, sizeof seed);
  return result;
}

JNIEXPORT jstring JNICALL Java_app_daltenor_messenger_NativeCore_publicKey(JNIEnv *env, jclass type,
                                                                          jbyteArray identity) {
  unsigned char seed[SEED_BYTES], public_key[32];
  char text[48];
  if (!copy_seed(env, identity, seed)) return NULL;
  int ok = identity_public(seed, public_key);
  OPENSSL_cleanse(seed, sizeof seed);
  if (!ok) {
    throw_io(env, "Invalid identity");
    return NULL;
  }
  base64url(public_key, 32, text);
  return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_app_daltenor_messenger_NativeCore_httpRequest(
    JNIEnv *env, jclass type, jstring base_url, jbyteArray identity, jstring method, jstring path,
    jbyteArray body, jstring media_type, jboolean empty_response) {
  unsigned char seed[SEED_BYTES];
  if (!copy_seed(env, identity, seed)) return NULL;
  const char *url = (*env)->GetStringUTFChars(env, base_url, NULL);
  const char *verb = (*env)->GetStringUTFChars(env, method, NULL);
  const char *target = (*env)->GetStringUTFChars(env, path, NULL);
  const char *media = media_type ? (*env)->GetStringUTFChars(env, media_type, NULL) : NULL;
  size_t length;
  unsigned char *bytes = copy_array(env, body, &length);
  jbyteArray result = http_request(env, url, seed, verb, target, bytes, length, media ? media : "",
                                   empty_response);
  free(bytes);
  OPENSSL_cleanse(seed, sizeof seed);
  if (media) (*env)->ReleaseStringUTFChars(env, media_type, media);
  (*env)->ReleaseStringUTFChars(env, path, target);
  (*env)->ReleaseStringUTFChars(env, method, verb);
  (*env)->ReleaseStringUTFChars(env, base_url, url);
  return result;
}
