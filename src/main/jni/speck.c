/*
 * lkspeck: the native side of br.com.alneno.speck.Speck.
 * Speck with a 128-bit block and a 256-bit key (64-bit words, 34 rounds), CBC mode, PKCS#7 padding.
 * Words are read little-endian: the key's first 8 bytes are k0, then l0, l1, l2; a block is (y, x).
 * Both calls return the number of bytes written to the output array, or -1 on bad input.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define ROUNDS 34
#define ROR(x, r) (((x) >> (r)) | ((x) << (64 - (r))))
#define ROL(x, r) (((x) << (r)) | ((x) >> (64 - (r))))

static uint64_t load64(const uint8_t *p) {
    uint64_t v = 0;
    for (int i = 7; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

static void store64(uint8_t *p, uint64_t v) {
    for (int i = 0; i < 8; i++) { p[i] = (uint8_t) v; v >>= 8; }
}

static void expand(const uint8_t *key, uint64_t *rk) {
    uint64_t l[ROUNDS + 2];
    rk[0] = load64(key);
    for (int i = 0; i < 3; i++) l[i] = load64(key + 8 * (i + 1));
    for (int i = 0; i < ROUNDS - 1; i++) {
        l[i + 3] = (rk[i] + ROR(l[i], 8)) ^ (uint64_t) i;
        rk[i + 1] = ROL(rk[i], 3) ^ l[i + 3];
    }
}

static void encrypt_block(const uint64_t *rk, uint8_t *b) {
    uint64_t y = load64(b), x = load64(b + 8);
    for (int i = 0; i < ROUNDS; i++) {
        x = (ROR(x, 8) + y) ^ rk[i];
        y = ROL(y, 3) ^ x;
    }
    store64(b, y);
    store64(b + 8, x);
}

static void decrypt_block(const uint64_t *rk, uint8_t *b) {
    uint64_t y = load64(b), x = load64(b + 8);
    for (int i = ROUNDS - 1; i >= 0; i--) {
        y = ROR(y ^ x, 3);
        x = ROL((x ^ rk[i]) - y, 8);
    }
    store64(b, y);
    store64(b + 8, x);
}

/* Checks the arrays and copies key and IV; returns 0 when they are unusable. */
static int prepare(JNIEnv *env, jbyteArray key, jbyteArray iv, uint64_t *rk, uint8_t *chain) {
    uint8_t k[32];
    if (!key || !iv || (*env)->GetArrayLength(env, key) != 32 || (*env)->GetArrayLength(env, iv) != 16)
        return 0;
    (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) k);
    (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *) chain);
    expand(k, rk);
    return 1;
}

JNIEXPORT jint JNICALL Java_br_com_alneno_speck_Speck_speck256_1encrypt_1cbc_1pkcs7(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray in, jbyteArray out) {
    uint64_t rk[ROUNDS];
    uint8_t chain[16], block[16];
    if (!in || !out || !prepare(env, key, iv, rk, chain)) return -1;
    jsize n = (*env)->GetArrayLength(env, in), total = (n / 16 + 1) * 16;
    if ((*env)->GetArrayLength(env, out) < total) return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    for (jsize off = 0; off < total; off += 16) {
        for (int i = 0; i < 16; i++) {
            uint8_t pad = (uint8_t) (total - n);
            block[i] = (off + i < n ? (uint8_t) src[off + i] : pad) ^ chain[i];
        }
        encrypt_block(rk, block);
        memcpy(chain, block, 16);
        (*env)->SetByteArrayRegion(env, out, off, 16, (jbyte *) block);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return total;
}

JNIEXPORT jint JNICALL Java_br_com_alneno_speck_Speck_speck256_1decrypt_1cbc_1pkcs7(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray in, jbyteArray out) {
    uint64_t rk[ROUNDS];
    uint8_t chain[16], block[16], cipher[16];
    if (!in || !out || !prepare(env, key, iv, rk, chain)) return -1;
    jsize n = (*env)->GetArrayLength(env, in);
    if (n == 0 || n % 16 != 0 || (*env)->GetArrayLength(env, out) < n) return -1;
    for (jsize off = 0; off < n; off += 16) {
        (*env)->GetByteArrayRegion(env, in, off, 16, (jbyte *) cipher);
        memcpy(block, cipher, 16);
        decrypt_block(rk, block);
        for (int i = 0; i < 16; i++) block[i] ^= chain[i];
        memcpy(chain, cipher, 16);
        (*env)->SetByteArrayRegion(env, out, off, 16, (jbyte *) block);
    }
    uint8_t pad = block[15];
    if (pad == 0 || pad > 16) return -1;
    for (int i = 16 - pad; i < 16; i++)
        if (block[i] != pad) return -1;
    return n - pad;
}
