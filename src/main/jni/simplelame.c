/*
 * Native side of com.lorvonor.musicplayer.mp3.hd.player.extras.SimpleLame, written against
 * libmp3lame (Debian's libmp3lame-dev). tools/jni.sh compiles it into libsimplelame.so, which
 * extras.RecorderDialog loads with System.loadLibrary("simplelame").
 *
 * SimpleLame's methods are static, so there is one encoder for the whole process: init replaces
 * any encoder still open, close frees it.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf = NULL;

static void throw_state(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

JNIEXPORT void JNICALL
Java_com_lorvonor_musicplayer_mp3_hd_player_extras_SimpleLame_init(JNIEnv *env, jclass cls,
        jint inSampleRate, jint outChannel, jint outSampleRate, jint outBitrate, jint quality)
{
    if (glf != NULL) {
        lame_close(glf);
        glf = NULL;
    }
    glf = lame_init();
    if (glf == NULL) {
        throw_state(env, "lame_init failed");
        return;
    }
    /* The input has as many channels as the output: mono input for mono output, and
     * buffer_l / buffer_r for stereo. */
    lame_set_in_samplerate(glf, inSampleRate);
    lame_set_num_channels(glf, outChannel);
    lame_set_out_samplerate(glf, outSampleRate);
    lame_set_brate(glf, outBitrate);
    lame_set_quality(glf, quality);
    if (outChannel == 1) {
        lame_set_mode(glf, MONO);
    }
    /* No Xing/Info frame: the Java side streams the frames out and never rewrites the start of
     * the file, so that frame would stay a placeholder. */
    lame_set_bWriteVbrTag(glf, 0);
    if (lame_init_params(glf) < 0) {
        lame_close(glf);
        glf = NULL;
        throw_state(env, "lame_init_params refused the settings");
    }
}

JNIEXPORT jint JNICALL
Java_com_lorvonor_musicplayer_mp3_hd_player_extras_SimpleLame_encode(JNIEnv *env, jclass cls,
        jshortArray buffer_l, jshortArray buffer_r, jint samples, jbyteArray mp3buf)
{
    if (glf == NULL) {
        throw_state(env, "SimpleLame.init was not called");
        return -1;
    }
    if (buffer_l == NULL || mp3buf == NULL) {
        return -1;
    }
    jsize len_l = (*env)->GetArrayLength(env, buffer_l);
    if (samples > len_l) {
        samples = len_l;
    }
    if (buffer_r != NULL && samples > (*env)->GetArrayLength(env, buffer_r)) {
        samples = (*env)->GetArrayLength(env, buffer_r);
    }
    if (samples <= 0) {
        return 0;
    }
    jsize out_size = (*env)->GetArrayLength(env, mp3buf);

    jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *r = buffer_r != NULL ? (*env)->GetShortArrayElements(env, buffer_r, NULL) : l;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

    int result = lame_encode_buffer(glf, l, r, samples, (unsigned char *) out, out_size);

    (*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
    if (buffer_r != NULL) {
        (*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
    }
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_lorvonor_musicplayer_mp3_hd_player_extras_SimpleLame_flush(JNIEnv *env, jclass cls,
        jbyteArray mp3buf)
{
    if (glf == NULL) {
        throw_state(env, "SimpleLame.init was not called");
        return -1;
    }
    if (mp3buf == NULL) {
        return -1;
    }
    jsize out_size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(glf, (unsigned char *) out, out_size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL
Java_com_lorvonor_musicplayer_mp3_hd_player_extras_SimpleLame_close(JNIEnv *env, jclass cls)
{
    if (glf != NULL) {
        lame_close(glf);
        glf = NULL;
    }
}
