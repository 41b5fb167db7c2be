/*
 * Stand-in for the native core "ixvirio-jni" (libixvirio-jni.so), which Hotspot loads through
 * ReLinker. The real library is the product's native core and talks to its servers; it can't be
 * had. This file gives the 66 native methods that Hotspot.java declares, each answering from its
 * arguments in the plainest way that lets the Java callers go on. It does no networking and has
 * no server content: it registers as complete, answers logins with "no login needed" (or asks
 * for terms, below), makes no measurement, and holds no licence check (the licence string is
 * not read). The venue's post-login message, which the real core gets from its server, is read
 * from the file post-login-message in the core's files directory (files/ixvirio), for any
 * network; with no such file there is no message. Two more files there stand for the server:
 * - config.new, a configuration the server has ready. While it is there, an aggregate report
 *   answers DS_CONNECT_ALIVE_NOTICE; the notifications then keep the current config as
 *   config.old, move config.new to config and announce a configuration update.
 * - terms-networks, one SSID (as text) a line, the hotspots that ask for their terms. A login to
 *   one answers DS_CONNECT_NEED_TC_ACCEPT until its terms are accepted; the acceptances are kept
 *   in terms-accepted, one SSID a line.
 *
 * Built by the Maven build with gcc into target/native and found through java.library.path.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Codes as in Hotspot.java. */
#define DS_CONNECT_OK_NO_LOGIN  52
#define DS_CONNECT_NEED_TC_ACCEPT 106
#define DS_CONNECT_ALIVE        10
#define DS_CONNECT_ALIVE_NOTICE 11
#define DS_CONNECT_N_CONFIG     64
#define DS_CONNECT_REG_COMPLETE 150

/* The state behind one handle returned by nativeHotspotInit. */
struct core {
    char uuid[37];
    char *libraryState;     /* handed in at init, handed back by GetLibraryState */
    char *filesPath;        /* the core's files directory, which holds its location log */
    int registration;
    int maxGreyShade;
    int passiveMode;
    int communityMessages;
    int lastPings;          /* pings asked for by the last ping test */
    jlong sequence;         /* login requests made */
};

#define CORE(h) ((struct core *)(intptr_t)(h))

static char *dup_string(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;

    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = chars ? strdup(chars) : NULL;
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void log_line(const char *prefix, const char *msg)
{
    fprintf(stderr, "ixvirio-jni: %s%s\n", prefix, msg ? msg : "(null)");
    fflush(stderr);
}

static void log_jstring(JNIEnv *env, const char *prefix, jstring s)
{
    char *msg = dup_string(env, s);
    log_line(prefix, msg);
    free(msg);
}

/* mkdir -p */
static void make_dirs(const char *path)
{
    char *p, *tmp = strdup(path);

    if (tmp == NULL)
        return;
    for (p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(tmp, 0700);
            *p = '/';
        }
    }
    if (mkdir(tmp, 0700) != 0 && errno != EEXIST)
        log_line("cannot create files directory ", tmp);
    free(tmp);
}

/* The path of this file in the core's files directory, to be freed; NULL without one. */
static char *core_file(struct core *c, const char *name)
{
    char *file;

    if (c == NULL || c->filesPath == NULL)
        return NULL;
    file = malloc(strlen(c->filesPath) + strlen(name) + 2);
    if (file != NULL)
        sprintf(file, "%s/%s", c->filesPath, name);
    return file;
}

/* Whether a line of this file in the files directory is the text. */
static int core_file_has_line(struct core *c, const char *name, const char *text)
{
    char *file = core_file(c, name), line[256];
    FILE *in = file ? fopen(file, "r") : NULL;
    int found = 0;

    free(file);
    if (in == NULL)
        return 0;
    while (!found && fgets(line, sizeof line, in) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        found = strcmp(line, text) == 0;
    }
    fclose(in);
    return found;
}

/* The SSID's bytes as text, to be freed. */
static char *ssid_text(JNIEnv *env, jbyteArray ssid)
{
    jsize n = ssid ? (*env)->GetArrayLength(env, ssid) : 0;
    char *text = malloc(n + 1);

    if (text == NULL)
        return NULL;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, ssid, 0, n, (jbyte *)text);
    text[n] = '\0';
    return text;
}

/* FNV-1a, 64 bit */
static uint64_t fnv1a(uint64_t h, const char *s)
{
    for (; *s; s++) {
        h ^= (unsigned char)*s;
        h *= 0x100000001b3ULL;
    }
    return h;
}

/*
 * The uuid is a function of the deviceId (the identifier Bootstrap chose from the others), so the
 * same device identifiers always give the same uuid.
 */
static void make_uuid(char out[37], const char *deviceId)
{
    uint64_t a = fnv1a(0xcbf29ce484222325ULL, deviceId);
    uint64_t b = fnv1a(a ^ 0x9e3779b97f4a7c15ULL, deviceId);

    snprintf(out, 37, "%08x-%04x-%04x-%04x-%012llx",
             (unsigned)(a >> 32), (unsigned)(a >> 16) & 0xffff, (unsigned)a & 0xffff,
             (unsigned)(b >> 48), (unsigned long long)(b & 0xffffffffffffULL));
}

/* Writes the extra headers that HotspotHttp holds for this alive check to the log. */
static void log_alive_check(JNIEnv *env, const char *what)
{
    jclass http = (*env)->FindClass(env, "com/ixvirio/hotspot/core/HotspotHttp");
    jfieldID field;
    jobject headers;
    jmethodID toString;

    if (http == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    field = (*env)->GetStaticFieldID(env, http, "sAliveCheckHeaders", "Ljava/util/Map;");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->MonitorEnter(env, http);
    headers = (*env)->GetStaticObjectField(env, http, field);
    toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
    if (headers != NULL && toString != NULL) {
        char prefix[64];
        snprintf(prefix, sizeof prefix, "%s, headers ", what);
        log_jstring(env, prefix, (jstring)(*env)->CallObjectMethod(env, headers, toString));
    }
    (*env)->MonitorExit(env, http);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_ixvirio_hotspot_core_Hotspot_##name

/* -- static methods -- */

JNI(jstring, nativeHotspotVersion)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in");
}

/* The passphrase, quoted, as WifiConfiguration.preSharedKey takes it. */
JNI(jstring, nativeHotspotWPAPSK)(JNIEnv *env, jclass cls, jstring ssid, jstring pass)
{
    char *p = dup_string(env, pass);
    char *quoted;
    jstring ret;

    if (p == NULL)
        return NULL;
    quoted = malloc(strlen(p) + 3);
    sprintf(quoted, "\"%s\"", p);
    ret = (*env)->NewStringUTF(env, quoted);
    free(quoted);
    free(p);
    return ret;
}

JNI(void, nativeHotspotLog)(JNIEnv *env, jclass cls, jstring message)
{
    log_jstring(env, "", message);
}

JNI(void, nativeHotspotSetLogFileName)(JNIEnv *env, jclass cls, jstring fileName)
{
}

/* -- life cycle -- */

JNI(jlong, nativeHotspotInit)(JNIEnv *env, jobject self, jstring license, jstring filesPath, jstring deviceId,
                              jint registrationStatus, jobjectArray keys, jobjectArray values, jobject context,
                              jstring locale, jstring libraryState, jint maxGreyShade, jstring serverUrl,
                              jboolean loggingEnabled, jint coreLogLevel, jstring coreLogFile, jstring subscriberId)
{
    struct core *c = calloc(1, sizeof *c);
    char *path = dup_string(env, filesPath);
    char *id = dup_string(env, deviceId);

    if (c == NULL || path == NULL || id == NULL) {
        free(c);
        free(path);
        free(id);
        return 0;
    }
    make_dirs(path);
    make_uuid(c->uuid, id);
    c->libraryState = dup_string(env, libraryState);
    c->registration = registrationStatus;
    c->maxGreyShade = maxGreyShade;
    c->filesPath = path;
    free(id);
    return (jlong)(intptr_t)c;
}

JNI(void, nativeHotspotDeinit)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);

    if (c != NULL) {
        free(c->libraryState);
        free(c->filesPath);
        free(c);
    }
}

JNI(jstring, nativeHotspotGetLibraryState)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    return (c && c->libraryState) ? (*env)->NewStringUTF(env, c->libraryState) : NULL;
}

JNI(jstring, nativeHotspotUuid)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    return c ? (*env)->NewStringUTF(env, c->uuid) : NULL;
}

/* No key material: Hotspot's encryption of it then fails and hotspotKeyStr gives null. */
JNI(jstring, nativeHotspotKeyStr)(JNIEnv *env, jobject self, jlong lib)
{
    return (*env)->NewStringUTF(env, "");
}

/* -- server notifications, messages, logs: only a configuration arrives, nothing is uploaded -- */

JNI(jboolean, nativeHotspotUpdateTemplates)(JNIEnv *env, jobject self, jlong lib)
{
    return JNI_FALSE;
}

/* A configuration the server has ready (config.new) becomes config, and config.old the one before. */
JNI(jint, nativeHotspotNotifications)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    char *config = core_file(c, "config"), *old = core_file(c, "config.old"), *ready = core_file(c, "config.new");
    jint ret = 0;

    if (config && old && ready && access(ready, F_OK) == 0) {
        unlink(old);
        rename(config, old);
        if (rename(ready, config) == 0)
            ret = DS_CONNECT_N_CONFIG;
    }
    free(config);
    free(old);
    free(ready);
    return ret;
}

JNI(jstring, nativeHotspotMessageURL)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

JNI(jstring, nativeHotspotMessage)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

JNI(jstring, nativeHotspotSoftwareUpdateURL)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

JNI(jstring, nativeHotspotHotspotMessage)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

/* Non-zero: not uploaded (there is no server). */
JNI(jint, nativeHotspotLogUpload)(JNIEnv *env, jobject self, jlong lib)
{
    return -1;
}

JNI(void, nativeHotspotLogClear)(JNIEnv *env, jobject self, jlong handle)
{
}

JNI(jint, nativeHotspotConfigUpdate)(JNIEnv *env, jobject self, jlong lib)
{
    return 0;
}

/* -- registration -- */

JNI(jint, nativeHotspotRegisterDevice)(JNIEnv *env, jobject self, jlong lib, jboolean reset)
{
    struct core *c = CORE(lib);

    if (c)
        c->registration = DS_CONNECT_REG_COMPLETE;
    return DS_CONNECT_REG_COMPLETE;
}

JNI(void, nativeHotspotSetRegistration)(JNIEnv *env, jobject self, jlong lib, jint status)
{
    struct core *c = CORE(lib);

    if (c)
        c->registration = status;
}

JNI(jstring, nativeHotspotRegUrl)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

JNI(jstring, nativeHotspotGetSig)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

JNI(jlong, nativeHotspotGetSequence)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    return c ? c->sequence : 0;
}

JNI(jstring, nativeHotspotGetUserCode)(JNIEnv *env, jobject self, jlong lib)
{
    return NULL;
}

/* -- login / logout -- */

/* No login is needed, but a hotspot in terms-networks first asks for its terms. */
JNI(jint, nativeHotspotLogin)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring bssid)
{
    struct core *c = CORE(lib);
    char *name = ssid_text(env, ssid);
    int terms = name && core_file_has_line(c, "terms-networks", name)
            && !core_file_has_line(c, "terms-accepted", name);

    if (c)
        c->sequence++;
    free(name);
    return terms ? DS_CONNECT_NEED_TC_ACCEPT : DS_CONNECT_OK_NO_LOGIN;
}

JNI(jint, nativeHotspotLogout)(JNIEnv *env, jobject self, jlong lib)
{
    return 0;
}

/* No login was made, so there is no session to log out of. */
JNI(jboolean, nativeHotspotCanLogout)(JNIEnv *env, jobject self, jlong lib)
{
    return JNI_FALSE;
}

JNI(void, nativeHotspotDisconnect)(JNIEnv *env, jobject self, jlong lib, jboolean holdActiveSession)
{
}

/* -- account and credentials: accepted as given -- */

/* 0: the account exists. */
JNI(jint, nativeHotspotAccountExists)(JNIEnv *env, jobject self, jlong lib, jstring username, jstring password)
{
    return 0;
}

JNI(jboolean, nativeHotspotAccountAddDevice)(JNIEnv *env, jobject self, jlong lib)
{
    return JNI_TRUE;
}

JNI(jint, nativeHotspotAccountCreate)(JNIEnv *env, jobject self, jlong lib, jstring email, jstring password, jboolean optin)
{
    return 0;
}

JNI(jint, nativeHotspotAccountEdit)(JNIEnv *env, jobject self, jlong lib, jint timeout)
{
    return 0;
}

JNI(jboolean, nativeHotspotAccountAddVpn)(JNIEnv *env, jobject self, jlong lib, jstring name, jstring pass)
{
    return JNI_TRUE;
}

JNI(jboolean, nativeHotspotCredentialAdd)(JNIEnv *env, jobject self, jlong lib, jint type, jstring username, jstring password)
{
    return JNI_TRUE;
}

JNI(jboolean, nativeHotspotCredentialEdit)(JNIEnv *env, jobject self, jlong lib, jint type, jstring username, jstring password)
{
    return JNI_TRUE;
}

JNI(jboolean, nativeHotspotCredentialDelete)(JNIEnv *env, jobject self, jlong lib, jint type)
{
    return JNI_TRUE;
}

JNI(jboolean, nativeHotspotEasywifiNetworkEnable)(JNIEnv *env, jobject self, jlong lib, jint timeout, jboolean isEnable)
{
    return JNI_TRUE;
}

/* -- connectivity, terms, messages -- */

JNI(jboolean, nativeHotspotConnectivityExists)(JNIEnv *env, jobject self, jlong lib, jstring reachabilityDomain)
{
    return JNI_TRUE;
}

JNI(jint, nativeHotspotTestNetwork)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring bssid)
{
    log_alive_check(env, "test network");
    return DS_CONNECT_ALIVE;
}

/* With a configuration ready (config.new) the server has a notice. */
JNI(jint, nativeHotspotAggregateReport)(JNIEnv *env, jobject self, jlong lib, jboolean overrideSecure)
{
    char *ready = core_file(CORE(lib), "config.new");
    int notice = ready && access(ready, F_OK) == 0;

    log_alive_check(env, "aggregate report");
    free(ready);
    return notice ? DS_CONNECT_ALIVE_NOTICE : DS_CONNECT_ALIVE;
}

JNI(jboolean, nativeHotspotMapIsBroken)(JNIEnv *env, jobject self, jlong lib)
{
    return JNI_FALSE;
}

/* No known networks: an empty GetWifiResult[]. */
JNI(jobjectArray, nativeHotspotGetWifi)(JNIEnv *env, jobject self, jlong lib, jdouble lat, jdouble lon)
{
    jclass cls = (*env)->FindClass(env, "com/ixvirio/hotspot/core/GetWifiResult");
    return cls ? (*env)->NewObjectArray(env, 0, cls, NULL) : NULL;
}

JNI(jstring, nativeHotspotGetTC)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring url)
{
    return NULL;
}

/* The acceptance is kept in terms-accepted; false if it can't be. */
JNI(jboolean, nativeHotspotAcceptTC)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring url)
{
    struct core *c = CORE(lib);
    char *name = ssid_text(env, ssid), *file = core_file(c, "terms-accepted");
    FILE *out;
    int kept = name && file && core_file_has_line(c, "terms-accepted", name);

    if (!kept && name && file && (out = fopen(file, "a")) != NULL) {
        fprintf(out, "%s\n", name);
        kept = fclose(out) == 0;
    }
    free(name);
    free(file);
    return kept ? JNI_TRUE : JNI_FALSE;
}

/*
 * The post-login message as the server would answer it: the whole content of the file
 * post-login-message in the files directory, or NULL when there is no such file (or it is empty).
 */
static jstring post_login_message(JNIEnv *env, struct core *c)
{
    char *file, *text;
    FILE *in;
    long n;
    jstring ret = NULL;

    if ((file = core_file(c, "post-login-message")) == NULL)
        return NULL;
    in = fopen(file, "rb");
    free(file);
    if (in == NULL)
        return NULL;
    if (fseek(in, 0, SEEK_END) == 0 && (n = ftell(in)) > 0 && fseek(in, 0, SEEK_SET) == 0
            && (text = malloc(n + 1)) != NULL) {
        text[fread(text, 1, n, in)] = '\0';
        ret = (*env)->NewStringUTF(env, text);
        free(text);
    }
    fclose(in);
    return ret;
}

JNI(jstring, nativeHotspotGetPostLoginMessage)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring url)
{
    return post_login_message(env, CORE(lib));
}

JNI(jstring, nativeHotspotGetPostLoginMessageAlways)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring url)
{
    return post_login_message(env, CORE(lib));
}

JNI(jboolean, nativeHotspotCommunityMessageEnable)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);

    if (c)
        c->communityMessages = 1;
    return c ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, nativeHotspotCommunityMessageDisable)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);

    if (c)
        c->communityMessages = 0;
    return c ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, nativeHotspotCommunityMessageIsEnabled)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    return (c && c->communityMessages) ? JNI_TRUE : JNI_FALSE;
}

/* -- quality of service: no pings are sent, so none come back -- */

JNI(jobject, nativeHotspotPingTest)(JNIEnv *env, jobject self, jlong lib, jstring ircsHost, jint nPings, jint timeout,
                                    jboolean doEcho, jint delayms)
{
    struct core *c = CORE(lib);
    jclass cls = (*env)->FindClass(env, "com/ixvirio/hotspot/core/EchoResults");
    jmethodID ctor;

    if (c)
        c->lastPings = nPings;
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(IDDD)V");
    if (ctor == NULL)
        return NULL;
    return (*env)->NewObject(env, cls, ctor, nPings, 0.0, 0.0, 0.0);
}

JNI(jdouble, nativeHotspotGetPingAvg)(JNIEnv *env, jobject self, jlong lib)
{
    return 0.0;
}

JNI(jdouble, nativeHotspotGetPingStddev)(JNIEnv *env, jobject self, jlong lib)
{
    return 0.0;
}

JNI(jint, nativeHotspotGetPingNpings)(JNIEnv *env, jobject self, jlong lib)
{
    struct core *c = CORE(lib);
    return c ? c->lastPings : 0;
}

JNI(jint, nativeHotspotGetPingNsuccess)(JNIEnv *env, jobject self, jlong lib)
{
    return 0;
}

/* Scores are neutral (1.0), as QoE takes an unknown link speed. */
JNI(jdouble, nativeHotspotGetQosScore)(JNIEnv *env, jobject self, jlong lib, jdouble latency, jdouble jitter, jdouble loss,
                                      jdouble ttfb, jdouble bandwidthKB)
{
    return 1.0;
}

JNI(jdouble, nativeHotspotGetQosScoreV2)(JNIEnv *env, jobject self, jlong lib, jdouble latency, jdouble loss)
{
    return 1.0;
}

JNI(jdouble, nativeHotspotGetQosLinkScore)(JNIEnv *env, jobject self, jlong lib, jint rssi)
{
    return 1.0;
}

JNI(jint, nativeHotspotQoSReport)(JNIEnv *env, jobject self, jlong lib, jbyteArray ssid, jstring bssid, jstring state)
{
    log_jstring(env, "QoS report ", state);
    return 0;
}

JNI(jint, nativeHotspotSaveQoSReport)(JNIEnv *env, jobject self, jlong handle, jstring payload)
{
    return 0;
}

JNI(jboolean, nativeHotspotSendAnalytics)(JNIEnv *env, jobject self, jlong lib, jstring data)
{
    log_jstring(env, "analytics ", data);
    return JNI_TRUE;
}

/* -- location -- */

JNI(jboolean, nativeHotspotLocationAPUpdate)(JNIEnv *env, jobject self, jlong lib, jdouble latitude, jdouble longitude,
                                             jdouble accuracy, jfloat speed, jint rssi, jboolean secure, jbyteArray ssid,
                                             jstring logName)
{
    return JNI_TRUE;
}

JNI(void, nativeHotspotLocationUpdate)(JNIEnv *env, jobject self, jlong lib, jdouble latitude, jdouble longitude,
                                       jdouble accuracy, jfloat speed, jstring provider, jbyteArray ssid, jstring source)
{
    struct core *c = CORE(lib);
    char *file, *prov, *src;
    FILE *log;
    jsize i, n;
    jbyte *bytes;

    /*
     * Each update is kept as one line of the location log in the files directory, tab-separated:
     * latitude, longitude, accuracy, speed, provider, SSID bytes in hex, source. With no server
     * the log is never uploaded, so it keeps every update.
     */
    if ((file = core_file(c, "location.log")) == NULL)
        return;
    log = fopen(file, "a");
    free(file);
    if (log == NULL)
        return;
    prov = dup_string(env, provider);
    src = dup_string(env, source);
    fprintf(log, "%.7f\t%.7f\t%g\t%g\t%s\t", latitude, longitude, accuracy, speed, prov ? prov : "");
    if (ssid != NULL) {
        n = (*env)->GetArrayLength(env, ssid);
        bytes = (*env)->GetByteArrayElements(env, ssid, NULL);
        for (i = 0; bytes != NULL && i < n; i++)
            fprintf(log, "%02x", (unsigned char)bytes[i]);
        if (bytes != NULL)
            (*env)->ReleaseByteArrayElements(env, ssid, bytes, JNI_ABORT);
    }
    fprintf(log, "\t%s\n", src ? src : "");
    fclose(log);
    free(prov);
    free(src);
}

JNI(void, nativeHotspotLocationLogUpload)(JNIEnv *env, jobject self, jlong lib)
{
}

/* -- settings -- */

JNI(void, nativeSetMaxGreyShade)(JNIEnv *env, jobject self, jlong lib, jint maxGreyShade)
{
    struct core *c = CORE(lib);

    if (c)
        c->maxGreyShade = maxGreyShade;
}

JNI(void, nativeSetPassiveMode)(JNIEnv *env, jobject self, jlong lib, jboolean autoconnectPasspoint)
{
    struct core *c = CORE(lib);

    if (c)
        c->passiveMode = autoconnectPasspoint;
}

JNI(jboolean, nativeHotspotSetDnsServers)(JNIEnv *env, jobject self, jint dns1, jint dns2)
{
    return JNI_TRUE;
}
