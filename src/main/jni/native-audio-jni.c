/*
 * IMA ADPCM coder of Adpcm (library native-audio-jni): two 4-bit codes a byte, the first sample
 * in the high nibble, 16-bit little-endian PCM. The coder state starts from the arguments and is
 * left in Adpcm's static fields: valprev/index for decode, rvalprev/rindex for encode.
 */
#include <jni.h>

static const int index_table[16] = {
    -1, -1, -1, -1, 2, 4, 6, 8,
    -1, -1, -1, -1, 2, 4, 6, 8
};

static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
    253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
    1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
    3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
    11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
    32767
};

static int clamp_index(int index) {
    return index < 0 ? 0 : (index > 88 ? 88 : index);
}

/* Applies one code to the predictor, as encoder and decoder both do. */
static int step_predictor(int code, int *valprev, int *index) {
    int step = step_table[*index];
    int diff = step >> 3;
    if (code & 4) diff += step;
    if (code & 2) diff += step >> 1;
    if (code & 1) diff += step >> 2;
    *valprev += (code & 8) ? -diff : diff;
    if (*valprev > 32767) *valprev = 32767;
    else if (*valprev < -32768) *valprev = -32768;
    *index = clamp_index(*index + index_table[code]);
    return *valprev;
}

static int encode_sample(int sample, int *valprev, int *index) {
    int step = step_table[*index];
    int diff = sample - *valprev;
    int code = 0;
    if (diff < 0) {
        code = 8;
        diff = -diff;
    }
    if (diff >= step) { code |= 4; diff -= step; }
    step >>= 1;
    if (diff >= step) { code |= 2; diff -= step; }
    step >>= 1;
    if (diff >= step) { code |= 1; }
    step_predictor(code, valprev, index);
    return code;
}

static void store_state(JNIEnv *env, jclass cls, const char *valprev_name, const char *index_name,
                        int valprev, int index) {
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, valprev_name, "I"), valprev);
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, index_name, "I"), index);
}

JNIEXPORT void JNICALL Java_de_melrato_sbm_Adpcm_decodeNative(JNIEnv *env, jclass cls, jbyteArray input,
        jint len, jbyteArray output, jint valprev, jint index) {
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int v = valprev, i = clamp_index(index), n, k = 0;
    for (n = 0; n < len; n++) {
        int codes[2] = { (in[n] >> 4) & 0x0F, in[n] & 0x0F };
        int c;
        for (c = 0; c < 2; c++) {
            int sample = step_predictor(codes[c], &v, &i);
            out[k++] = (jbyte) (sample & 0xFF);
            out[k++] = (jbyte) ((sample >> 8) & 0xFF);
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    store_state(env, cls, "valprev", "index", v, i);
}

JNIEXPORT void JNICALL Java_de_melrato_sbm_Adpcm_encodeNative(JNIEnv *env, jclass cls, jbyteArray input,
        jint len, jbyteArray output, jint valprev, jint index) {
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int v = valprev, i = clamp_index(index), n;
    for (n = 0; n + 3 < len; n += 4) {
        int s1 = (short) ((in[n] & 0xFF) | (in[n + 1] << 8));
        int s2 = (short) ((in[n + 2] & 0xFF) | (in[n + 3] << 8));
        int hi = encode_sample(s1, &v, &i);
        int lo = encode_sample(s2, &v, &i);
        out[n / 4] = (jbyte) ((hi << 4) | lo);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    store_state(env, cls, "rvalprev", "rindex", v, i);
}
