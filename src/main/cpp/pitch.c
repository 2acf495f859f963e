/* libpitch: PitchUtil's native pitch detection on aubio (yinfast, Hz). */
#include <jni.h>
#include <aubio/aubio.h>

static aubio_pitch_t *detector;
static fvec_t *in;
static fvec_t *out;

JNIEXPORT void JNICALL Java_com_dorrerix_tuner_PitchUtil_initPitch(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize) {
    (void) env; (void) self;
    /* The hop is the size of the arrays that getPitch gets: a quarter of the window, as PitchUtil reads. */
    detector = new_aubio_pitch("yinfast", (uint_t) bufferSize, (uint_t) bufferSize / 4, (uint_t) sampleRate);
    aubio_pitch_set_unit(detector, "Hz");
    aubio_pitch_set_silence(detector, -50);
    in = new_fvec((uint_t) bufferSize / 4);
    out = new_fvec(1);
}

JNIEXPORT jfloat JNICALL Java_com_dorrerix_tuner_PitchUtil_getPitch(JNIEnv *env, jobject self, jfloatArray input) {
    (void) self;
    jsize length = (*env)->GetArrayLength(env, input);
    if (detector == NULL || (uint_t) length != in->length) return 0;
    jfloat *samples = (*env)->GetFloatArrayElements(env, input, NULL);
    for (jsize i = 0; i < length; i++) in->data[i] = samples[i] / 32768.0f;
    (*env)->ReleaseFloatArrayElements(env, input, samples, JNI_ABORT);
    aubio_pitch_do(detector, in, out);
    if (aubio_pitch_get_confidence(detector) < 0.8) return 0;
    return out->data[0];
}

JNIEXPORT void JNICALL Java_com_dorrerix_tuner_PitchUtil_cleanupPitch(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (detector != NULL) del_aubio_pitch(detector);
    if (in != NULL) del_fvec(in);
    if (out != NULL) del_fvec(out);
    detector = NULL;
    in = NULL;
    out = NULL;
}
