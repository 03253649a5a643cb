// JNI half of com.galtanix.talkingcommon.dsp.SoundTouch on the system's SoundTouch library.
// The Java class keeps no handle, so each Java object is paired with its native instance here.
// Java counts interleaved 16-bit samples; SoundTouch counts frames of float samples.
#include <jni.h>
#include <SoundTouch.h>
#include <mutex>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

namespace {

struct Instance {
    jweak owner;
    SoundTouch *touch;
    std::vector<SAMPLETYPE> buffer;
};

std::mutex lock;
std::vector<Instance *> instances;

Instance *find(JNIEnv *env, jobject thiz) {
    std::lock_guard<std::mutex> guard(lock);
    for (Instance *instance : instances) {
        if (env->IsSameObject(instance->owner, thiz)) {
            return instance;
        }
    }
    return nullptr;
}

}  // namespace

#define METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_com_galtanix_talkingcommon_dsp_SoundTouch_##name

METHOD(void, setup)(JNIEnv *env, jobject thiz, jint sampleRate, jint channels, jint bufferSize) {
    Instance *instance = new Instance();
    instance->owner = env->NewWeakGlobalRef(thiz);
    instance->touch = new SoundTouch();
    instance->touch->setSampleRate(sampleRate);
    instance->touch->setChannels(channels);
    instance->buffer.resize(bufferSize > 0 ? bufferSize : 1);
    std::lock_guard<std::mutex> guard(lock);
    instances.push_back(instance);
}

METHOD(void, release)(JNIEnv *env, jobject thiz) {
    Instance *instance = find(env, thiz);
    if (instance == nullptr) {
        return;
    }
    {
        std::lock_guard<std::mutex> guard(lock);
        for (size_t i = 0; i < instances.size(); i++) {
            if (instances[i] == instance) {
                instances.erase(instances.begin() + i);
                break;
            }
        }
    }
    env->DeleteWeakGlobalRef(instance->owner);
    delete instance->touch;
    delete instance;
}

METHOD(void, setTempoChange)(JNIEnv *env, jobject thiz, jfloat newRate) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->setTempoChange(newRate);
}

METHOD(void, setPitchSemiTones)(JNIEnv *env, jobject thiz, jfloat newPitch) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->setPitchSemiTones(newPitch);
}

METHOD(void, setRateChange)(JNIEnv *env, jobject thiz, jfloat newRate) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->setRateChange(newRate);
}

METHOD(void, flush)(JNIEnv *env, jobject thiz) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->flush();
}

METHOD(void, clear)(JNIEnv *env, jobject thiz) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->clear();
}

METHOD(void, setSetting)(JNIEnv *env, jobject thiz, jint settingId, jint value) {
    Instance *instance = find(env, thiz);
    if (instance) instance->touch->setSetting(settingId, value);
}

METHOD(void, putSamples)(JNIEnv *env, jobject thiz, jshortArray samples, jint offset, jint numSamples) {
    Instance *instance = find(env, thiz);
    if (instance == nullptr || numSamples <= 0) {
        return;
    }
    int channels = instance->touch->numChannels();
    std::vector<SAMPLETYPE> &buffer = instance->buffer;
    if ((int) buffer.size() < numSamples) {
        buffer.resize(numSamples);
    }
    jshort *input = env->GetShortArrayElements(samples, nullptr);
    for (int i = 0; i < numSamples; i++) {
        buffer[i] = input[offset + i] / 32768.0f;
    }
    env->ReleaseShortArrayElements(samples, input, JNI_ABORT);
    instance->touch->putSamples(buffer.data(), numSamples / channels);
}

METHOD(jint, receiveSamples)(JNIEnv *env, jobject thiz, jshortArray samples, jint offset, jint maxSamples) {
    Instance *instance = find(env, thiz);
    if (instance == nullptr || maxSamples <= 0) {
        return 0;
    }
    int channels = instance->touch->numChannels();
    std::vector<SAMPLETYPE> &buffer = instance->buffer;
    if ((int) buffer.size() < maxSamples) {
        buffer.resize(maxSamples);
    }
    int received = instance->touch->receiveSamples(buffer.data(), maxSamples / channels) * channels;
    jshort *output = env->GetShortArrayElements(samples, nullptr);
    for (int i = 0; i < received; i++) {
        float value = buffer[i] * 32768.0f;
        output[offset + i] = (jshort) (value > 32767.0f ? 32767.0f : (value < -32768.0f ? -32768.0f : value));
    }
    env->ReleaseShortArrayElements(samples, output, 0);
    return received;
}
