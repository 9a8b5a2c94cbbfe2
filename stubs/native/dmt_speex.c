// Stand-in for the Speex codec JNI library of audio.util.SpeexEncoder/SpeexDecoder, handing on to Debian's libspeex.
// LIBS: -lspeex
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <speex/speex.h>

#define MAX_FRAMES_PER_PACKET 64

typedef struct {
    void *state;
    SpeexBits bits;
    int frame_size;
} codec_t;

static const SpeexMode *mode_for(jboolean wide) {
    return speex_lib_get_mode(wide ? SPEEX_MODEID_WB : SPEEX_MODEID_NB);
}

JNIEXPORT jlong JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexEncoder_encoderCreate(JNIEnv *env, jclass cls, jboolean wide, jint quality) {
    codec_t *c = calloc(1, sizeof(codec_t));
    if (!c) return 0;
    c->state = speex_encoder_init(mode_for(wide));
    if (!c->state) { free(c); return 0; }
    int q = quality < 0 ? 0 : (quality > 10 ? 10 : quality);
    speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    speex_bits_init(&c->bits);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexEncoder_encoderFrameSize(JNIEnv *env, jclass cls, jlong h) {
    codec_t *c = (codec_t *)(intptr_t)h;
    return c ? c->frame_size : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexEncoder_encoderEncode(JNIEnv *env, jclass cls, jlong h, jshortArray frame) {
    codec_t *c = (codec_t *)(intptr_t)h;
    if (!c || (*env)->GetArrayLength(env, frame) < c->frame_size) return (*env)->NewByteArray(env, 0);
    jshort *pcm = (*env)->GetShortArrayElements(env, frame, NULL);
    speex_bits_reset(&c->bits);
    speex_encode_int(c->state, (spx_int16_t *)pcm, &c->bits);
    (*env)->ReleaseShortArrayElements(env, frame, pcm, JNI_ABORT);
    speex_bits_insert_terminator(&c->bits);
    int n = speex_bits_nbytes(&c->bits);
    char *buf = malloc(n > 0 ? n : 1);
    n = speex_bits_write(&c->bits, buf, n);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)buf);
    free(buf);
    return out;
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexEncoder_encoderDestroy(JNIEnv *env, jclass cls, jlong h) {
    codec_t *c = (codec_t *)(intptr_t)h;
    if (!c) return;
    speex_bits_destroy(&c->bits);
    speex_encoder_destroy(c->state);
    free(c);
}

JNIEXPORT jlong JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexDecoder_decoderCreate(JNIEnv *env, jclass cls, jboolean wide) {
    codec_t *c = calloc(1, sizeof(codec_t));
    if (!c) return 0;
    c->state = speex_decoder_init(mode_for(wide));
    if (!c->state) { free(c); return 0; }
    int enh = 1;
    speex_decoder_ctl(c->state, SPEEX_SET_ENH, &enh);
    speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    speex_bits_init(&c->bits);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jshortArray JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexDecoder_decoderDecode(JNIEnv *env, jclass cls, jlong h, jbyteArray packet) {
    codec_t *c = (codec_t *)(intptr_t)h;
    if (!c || packet == NULL) return (*env)->NewShortArray(env, 0);
    jsize len = (*env)->GetArrayLength(env, packet);
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    speex_bits_read_from(&c->bits, (char *)data, len);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);

    spx_int16_t *pcm = malloc(sizeof(spx_int16_t) * c->frame_size * MAX_FRAMES_PER_PACKET);
    int frames = 0;
    while (frames < MAX_FRAMES_PER_PACKET && speex_bits_remaining(&c->bits) > 0) {
        if (speex_decode_int(c->state, &c->bits, pcm + frames * c->frame_size) != 0) break;
        frames++;
    }
    jshortArray out = (*env)->NewShortArray(env, frames * c->frame_size);
    (*env)->SetShortArrayRegion(env, out, 0, frames * c->frame_size, (const jshort *)pcm);
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_audio_util_SpeexDecoder_decoderDestroy(JNIEnv *env, jclass cls, jlong h) {
    codec_t *c = (codec_t *)(intptr_t)h;
    if (!c) return;
    speex_bits_destroy(&c->bits);
    speex_decoder_destroy(c->state);
    free(c);
}
