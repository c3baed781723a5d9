// Shared by the parts of daltenor_android_core.
#ifndef DALTENOR_CORE_H
#define DALTENOR_CORE_H

#include <jni.h>
#include <stddef.h>
#include <openssl/evp.h>
#include <openssl/ssl.h>

#define SEED_BYTES 32

void throw_io(JNIEnv *env, const char *message);
// A malloc'd copy of a Java byte array (null counts as empty), with room for one more byte.
unsigned char *copy_array(JNIEnv *env, jbyteArray array, size_t *length);
int copy_seed(JNIEnv *env, jbyteArray identity, unsigned char seed[SEED_BYTES]);
void base64url(const unsigned char *data, size_t length, char *out);
int identity_public(const unsigned char *seed, unsigned char out[32]);
int ed25519_sign(const unsigned char *seed, const unsigned char *message, size_t length,
                 unsigned char signature[64]);
int ed25519_verify(const unsigned char public_key[32], const unsigned char *message,
                   size_t length, const unsigned char signature[64]);
// Writes the three signature header lines, each ending in CRLF.
int sign_headers(const unsigned char *seed, const char *method, const char *target,
                 const unsigned char *body, size_t body_length, char *out, size_t out_size);
int split_url(const char *url, char *host, size_t host_size, char *port, size_t port_size,
              char *prefix, size_t prefix_size);
SSL *tls_connect(const char *host, const char *port, int timeout_seconds);
void tls_close(SSL *ssl);
int tls_write_all(SSL *ssl, const void *data, size_t length);

#endif
