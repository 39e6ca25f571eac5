/*
 * Stand-in for the Windows host behind the native methods of WinPlatform, WinRegistryWrapper,
 * IntegrityProcess and NativeSandboxBrokerImpl. It is not Windows: it does the same jobs plainly
 * on Linux, with all its state in the folder that the environment variable WINDOWS_ROOT names.
 *
 * Registry: $WINDOWS_ROOT/registry/HKCU and .../HKLM. A key is a folder (its path folded to lower
 * case, as Windows keys ignore case), a value a file named by the value that holds the string.
 * Folders: the user's and the system's folders are paths under $WINDOWS_ROOT.
 * Processes: a handle is a pid, a pipe handle a file descriptor; a process's integrity level is
 * its environment variable INTEGRITY_LEVEL (2, medium, when unset; 1 is low).
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#include "com_sun_deploy_association_utility_WinRegistryWrapper.h"
#include "com_sun_deploy_config_WinPlatform.h"
#include "com_sun_deploy_config_WinPlatform_WinWebJavaSwitch.h"
#include "com_sun_deploy_nativesandbox_IntegrityProcess.h"
#include "com_sun_deploy_nativesandbox_NativeSandboxBrokerImpl.h"

#define HKEY_CURRENT_USER ((jint) 0x80000001)
#define HKEY_LOCAL_MACHINE ((jint) 0x80000002)
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_ACCESS_DENIED 5

#define PATH_SIZE 4096
#define VALUE_SIZE 32768

/* ---- strings and files ---- */

static const char *windows_root(void) {
    const char *root = getenv("WINDOWS_ROOT");
    return root != NULL ? root : ".";
}

/* Copies a Java string into buf as UTF-8; "" for null. */
static char *cstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = '\0';
    if (s != NULL) {
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    return buf;
}

static jstring jstr(JNIEnv *env, const char *s) {
    return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

/* A folder of the stand-in's machine. */
static jstring host_path(JNIEnv *env, const char *rel) {
    char path[PATH_SIZE];
    snprintf(path, sizeof path, "%s/%s", windows_root(), rel);
    return jstr(env, path);
}

static int mkdirs(const char *path) {
    char tmp[PATH_SIZE];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(tmp, 0777) != 0 && errno != EEXIST) return -1;
            *p = '/';
        }
    }
    return mkdir(tmp, 0777) != 0 && errno != EEXIST ? -1 : 0;
}

/* The whole file, without a final newline; NULL when it can't be read. */
static char *read_file(const char *path, char *buf, size_t size) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return NULL;
    size_t n = fread(buf, 1, size - 1, f);
    int failed = ferror(f);
    fclose(f);
    if (failed) return NULL;
    buf[n] = '\0';
    if (n > 0 && buf[n - 1] == '\n') buf[n - 1] = '\0';
    return buf;
}

static int write_file(const char *path, const char *text) {
    FILE *f = fopen(path, "w");
    if (f == NULL) return -1;
    fputs(text, f);
    return fclose(f);
}

/* ---- registry ---- */

static void key_path(jint hkey, const char *sub, char *path, size_t size) {
    int n = snprintf(path, size, "%s/registry/%s/", windows_root(),
                     hkey == HKEY_CURRENT_USER ? "HKCU" : "HKLM");
    for (const char *s = sub; *s && n < (int) size - 1; s++) {
        path[n++] = *s == '\\' ? '/' : (char) tolower((unsigned char) *s);
    }
    path[n] = '\0';
}

static char *reg_get(jint hkey, const char *sub, const char *name, char *buf, size_t size) {
    char path[PATH_SIZE];
    struct stat st;
    key_path(hkey, sub, path, sizeof path);
    strncat(path, "/", sizeof path - strlen(path) - 1);
    strncat(path, name, sizeof path - strlen(path) - 1);
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) return NULL;
    return read_file(path, buf, size);
}

static int reg_create(jint hkey, const char *sub) {
    char path[PATH_SIZE];
    key_path(hkey, sub, path, sizeof path);
    return mkdirs(path) == 0 ? 0 : ERROR_ACCESS_DENIED;
}

static int reg_set(jint hkey, const char *sub, const char *name, const char *value) {
    char path[PATH_SIZE];
    struct stat st;
    key_path(hkey, sub, path, sizeof path);
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) return ERROR_FILE_NOT_FOUND;
    strncat(path, "/", sizeof path - strlen(path) - 1);
    strncat(path, name, sizeof path - strlen(path) - 1);
    return write_file(path, value) == 0 ? 0 : ERROR_ACCESS_DENIED;
}

static int by_name(const struct dirent **a, const struct dirent **b) {
    return strcmp((*a)->d_name, (*b)->d_name);
}

/* The index-th name, in sorted order, of the key's subkeys (dirs) or values (files). */
static jstring reg_enum(JNIEnv *env, jint hkey, jstring sub, jint index, int dirs) {
    char s[PATH_SIZE], path[PATH_SIZE], entry[PATH_SIZE * 2];
    struct dirent **names;
    struct stat st;
    jstring found = NULL;
    key_path(hkey, cstr(env, sub, s, sizeof s), path, sizeof path);
    int n = scandir(path, &names, NULL, by_name);
    for (int i = 0, k = 0; i < n; i++) {
        snprintf(entry, sizeof entry, "%s/%s", path, names[i]->d_name);
        if (names[i]->d_name[0] != '.' && stat(entry, &st) == 0
                && (dirs ? S_ISDIR(st.st_mode) : S_ISREG(st.st_mode)) && k++ == index) {
            found = jstr(env, names[i]->d_name);
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
    return found;
}

/* Removes the key and its values; fails, removing nothing, while it has subkeys. */
static int reg_delete(jint hkey, const char *sub) {
    char path[PATH_SIZE], entry[PATH_SIZE * 2];
    struct dirent *d;
    struct stat st;
    key_path(hkey, sub, path, sizeof path);
    DIR *dir = opendir(path);
    if (dir == NULL) return ERROR_FILE_NOT_FOUND;
    int subkeys = 0;
    while ((d = readdir(dir)) != NULL) {
        snprintf(entry, sizeof entry, "%s/%s", path, d->d_name);
        if (d->d_name[0] != '.' && stat(entry, &st) == 0 && S_ISDIR(st.st_mode)) subkeys = 1;
    }
    rewinddir(dir);
    while (!subkeys && (d = readdir(dir)) != NULL) {
        snprintf(entry, sizeof entry, "%s/%s", path, d->d_name);
        if (d->d_name[0] != '.') unlink(entry);
    }
    closedir(dir);
    return subkeys || rmdir(path) != 0 ? ERROR_ACCESS_DENIED : 0;
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegQueryValueEx
        (JNIEnv *env, jclass cls, jint hkey, jstring sub, jstring name) {
    char s[PATH_SIZE], n[PATH_SIZE], value[VALUE_SIZE];
    return jstr(env, reg_get(hkey, cstr(env, sub, s, sizeof s), cstr(env, name, n, sizeof n),
                             value, sizeof value));
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegCreateNoReflectionKey
        (JNIEnv *env, jclass cls, jint hkey, jstring sub) {
    char s[PATH_SIZE];
    return reg_create(hkey, cstr(env, sub, s, sizeof s));
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegSetValueEx
        (JNIEnv *env, jclass cls, jint hkey, jstring sub, jstring name, jstring value) {
    char s[PATH_SIZE], n[PATH_SIZE], v[VALUE_SIZE];
    return reg_set(hkey, cstr(env, sub, s, sizeof s), cstr(env, name, n, sizeof n),
                   cstr(env, value, v, sizeof v));
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegEnumValue
        (JNIEnv *env, jclass cls, jint hkey, jstring sub, jint index, jint maxLen) {
    return reg_enum(env, hkey, sub, index, 0);
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegEnumKeyEx
        (JNIEnv *env, jclass cls, jint hkey, jstring sub, jint index, jint maxLen) {
    return reg_enum(env, hkey, sub, index, 1);
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_association_utility_WinRegistryWrapper_WinRegDeleteKey
        (JNIEnv *env, jclass cls, jint hkey, jstring sub) {
    char s[PATH_SIZE];
    return reg_delete(hkey, cstr(env, sub, s, sizeof s));
}

/* ---- folders ---- */

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformUserHome
        (JNIEnv *env, jobject self) {
    return host_path(env, "Users/user/AppData/LocalLow");
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformUserLocalDir
        (JNIEnv *env, jobject self) {
    return host_path(env, "Users/user/AppData/Local");
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformRoamingUserDir
        (JNIEnv *env, jobject self) {
    return host_path(env, "Users/user/AppData/Roaming");
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformCommonAppDir
        (JNIEnv *env, jobject self) {
    return host_path(env, "ProgramData");
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformSystemHome
        (JNIEnv *env, jobject self) {
    return host_path(env, "Windows");
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getSystemExecutableHome
        (JNIEnv *env, jobject self) {
    return host_path(env, "Windows/System32");
}

/* ---- integrity labels: low while the others-write bit is set ---- */

static jboolean has_label(JNIEnv *env, jstring path, int low) {
    char p[PATH_SIZE];
    struct stat st;
    if (stat(cstr(env, path, p, sizeof p), &st) != 0) return JNI_FALSE;
    return ((st.st_mode & S_IWOTH) != 0) == low;
}

static jboolean set_label(JNIEnv *env, jstring path, int low) {
    char p[PATH_SIZE];
    struct stat st;
    if (stat(cstr(env, path, p, sizeof p), &st) != 0) return JNI_FALSE;
    mode_t mode = low ? st.st_mode | S_IWOTH : st.st_mode & ~S_IWOTH;
    return chmod(p, mode & 07777) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isLowIntegrityPath
        (JNIEnv *env, jclass cls, jstring path) {
    return has_label(env, path, 1);
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isMediumIntegrityPath
        (JNIEnv *env, jclass cls, jstring path) {
    return has_label(env, path, 0);
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_setLowIntegrityLabel
        (JNIEnv *env, jclass cls, jstring path) {
    return set_label(env, path, 1);
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_setMediumIntegrityLabel
        (JNIEnv *env, jclass cls, jstring path) {
    return set_label(env, path, 0);
}

/* ---- Windows version: CurrentVersion, like 6.1 ---- */

static double windows_version(void) {
    char value[VALUE_SIZE];
    const char *v = reg_get(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                            "CurrentVersion", value, sizeof value);
    return v != NULL ? atof(v) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isPlatformWindowsVista
        (JNIEnv *env, jobject self) {
    return windows_version() >= 6.0;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isPlatformWindows8orLater
        (JNIEnv *env, jobject self) {
    return windows_version() >= 6.2;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isProcessWow64
        (JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* ---- settings read back by the Java code ---- */

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_00024WinWebJavaSwitch_setSystemWebJavaEnabledImpl
        (JNIEnv *env, jobject self, jboolean enable) {
    const char *key = "Software\\Oracle\\JavaDeploy";
    if (reg_create(HKEY_LOCAL_MACHINE, key) == 0) {
        reg_set(HKEY_LOCAL_MACHINE, key, "WebDeployJava", enable ? "enabled" : "disabled");
    }
}

/* The file that readSystemConfig() reads: the common app dir and SYSTEM_CONFIG_FILE_NAME. */
JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_enableSponsorOfferingImpl
        (JNIEnv *env, jobject self, jboolean enable) {
    char path[PATH_SIZE];
    mkdirs(windows_root());
    snprintf(path, sizeof path, "%s/ProgramData\\Oracle\\Java\\java.settings.cfg", windows_root());
    write_file(path, enable ? "SPONSORS=1\n" : "SPONSORS=0\n");
}

/* ---- host facts ---- */

/* The mapped file whose name is the one asked. */
JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getLoadedNativeLibPath
        (JNIEnv *env, jobject self, jstring dllName) {
    char name[PATH_SIZE], line[PATH_SIZE];
    jstring found = NULL;
    cstr(env, dllName, name, sizeof name);
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL) return NULL;
    while (found == NULL && fgets(line, sizeof line, maps) != NULL) {
        line[strcspn(line, "\n")] = '\0';
        char *path = strchr(line, '/');
        char *base = path != NULL ? strrchr(path, '/') + 1 : NULL;
        if (base != NULL && strcmp(base, name) == 0) found = jstr(env, path);
    }
    fclose(maps);
    return found;
}

/* ---- processes and the native sandbox ---- */

static jlong last_handle = 0;

/* A new non-zero handle each call, for windows and parent validation. */
static jlong new_handle(void) {
    return __atomic_add_fetch(&last_handle, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL Java_com_sun_deploy_config_WinPlatform_prepareWaitForProcessToValidateParent
        (JNIEnv *env, jobject self) {
    return new_handle();
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_waitForProcessToValidateParent
        (JNIEnv *env, jobject self, jlong parent) {
}

JNIEXPORT jlong JNICALL Java_com_sun_deploy_config_WinPlatform_CreateSandboxParentWindow0
        (JNIEnv *env, jobject self, jlong parentNativeWindow) {
    return new_handle();
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_UpdateSandboxWindow
        (JNIEnv *env, jobject self, jlong parentNativeHandle) {
}

/* No window, so no messages: the loop ends at once. */
JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_RunSandboxWindowLoop
        (JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_setNativeSandboxWindowSize0
        (JNIEnv *env, jobject self, jlong hwnd, jint w, jint h) {
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_nativesandbox_IntegrityProcess_getIntegrityLevel
        (JNIEnv *env, jclass cls) {
    const char *level = getenv("INTEGRITY_LEVEL");
    return level != NULL ? atoi(level) : 2;
}

static void throw_io(JNIEnv *env, const char *what) {
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* Both ends close on exec; the child's ends are handed on by createLowIntegrityProcess. */
JNIEXPORT jlongArray JNICALL Java_com_sun_deploy_nativesandbox_IntegrityProcess_createPipe
        (JNIEnv *env, jclass cls) {
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) {
        throw_io(env, "pipe");
        return NULL;
    }
    jlong handles[2] = {fds[0], fds[1]};
    jlongArray result = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, result, 0, 2, handles);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_sun_deploy_nativesandbox_IntegrityProcess_createLowIntegrityProcess
        (JNIEnv *env, jclass cls, jobjectArray command, jlong childRead, jlong childWrite) {
    extern char **environ;
    int argc = (*env)->GetArrayLength(env, command), envc = 0;
    char **argv = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, command, i);
        const char *utf = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, arg, utf);
    }
    while (environ[envc] != NULL) envc++;
    char **envp = calloc(envc + 2, sizeof(char *));
    int n = 0;
    for (int i = 0; i < envc; i++) {
        if (strncmp(environ[i], "INTEGRITY_LEVEL=", 16) != 0) envp[n++] = environ[i];
    }
    envp[n] = "INTEGRITY_LEVEL=1";

    pid_t pid = fork();
    if (pid == 0) {
        fcntl((int) childRead, F_SETFD, 0);
        fcntl((int) childWrite, F_SETFD, 0);
        execvpe(argv[0], argv, envp);
        _exit(127);
    }
    if (pid < 0) throw_io(env, "fork");
    close((int) childRead);
    close((int) childWrite);
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    free(envp);
    return pid;
}

/* The exit code; -1 while it runs and wait is false. */
JNIEXPORT jint JNICALL Java_com_sun_deploy_nativesandbox_IntegrityProcess_waitForProcess
        (JNIEnv *env, jclass cls, jlong process, jboolean wait) {
    int status, r;
    while ((r = waitpid((pid_t) process, &status, wait ? 0 : WNOHANG)) < 0 && errno == EINTR) {
    }
    if (r == 0) return -1;
    if (r < 0) return 1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

JNIEXPORT void JNICALL Java_com_sun_deploy_nativesandbox_IntegrityProcess_terminateProcess
        (JNIEnv *env, jclass cls, jlong process) {
    kill((pid_t) process, SIGKILL);
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_nativesandbox_NativeSandboxBrokerImpl_readPipe
        (JNIEnv *env, jclass cls, jlong handle, jbyteArray b, jint off, jint len) {
    char buf[8192];
    ssize_t n;
    if (len == 0) return 0;
    while ((n = read((int) handle, buf, len < (jint) sizeof buf ? len : sizeof buf)) < 0
           && errno == EINTR) {
    }
    if (n <= 0) return -1;
    (*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buf);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_sun_deploy_nativesandbox_NativeSandboxBrokerImpl_writePipe
        (JNIEnv *env, jclass cls, jlong handle, jbyteArray b, jint off, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
    for (jint done = 0; done < len;) {
        ssize_t n = write((int) handle, bytes + off + done, len - done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) {
            throw_io(env, "write to pipe");
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_sun_deploy_nativesandbox_NativeSandboxBrokerImpl_closePipe
        (JNIEnv *env, jclass cls, jlong handle) {
    close((int) handle);
}

/* ---- the stand-in browser, usage pings, settings ---- */

static int append_line(const char *file, const char *line) {
    char path[PATH_SIZE];
    mkdirs(windows_root());
    snprintf(path, sizeof path, "%s/%s", windows_root(), file);
    FILE *f = fopen(path, "a");
    if (f == NULL) return -1;
    fprintf(f, "%s\n", line);
    return fclose(f);
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_showDocument0
        (JNIEnv *env, jobject self, jstring url) {
    char u[VALUE_SIZE];
    return append_line("browser.log", cstr(env, url, u, sizeof u)) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_sendJFXPingImpl
        (JNIEnv *env, jobject self, jstring userID, jstring event, jstring category, jstring action,
         jstring label, jstring customVar, jint value, jstring trackingID) {
    jstring fields[] = {userID, event, category, action, label, customVar, trackingID};
    char line[VALUE_SIZE], field[PATH_SIZE];
    snprintf(line, sizeof line, "%d", (int) value);
    for (int i = 0; i < 7; i++) {
        snprintf(line + strlen(line), sizeof line - strlen(line), " %s",
                 cstr(env, fields[i], field, sizeof field));
    }
    return append_line("ping.log", line) == 0;
}

/* The stand-in's own values for the plug-in setting and the auto-update answer. */
#define SETTINGS_KEY "Software\\JavaSoft\\Deployment Stand-in"

static void set_setting(const char *name, int value) {
    char text[16];
    snprintf(text, sizeof text, "%d", value);
    if (reg_create(HKEY_CURRENT_USER, SETTINGS_KEY) == 0) {
        reg_set(HKEY_CURRENT_USER, SETTINGS_KEY, name, text);
    }
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_setJavaPluginSettings
        (JNIEnv *env, jobject self, jboolean enableOnWeb) {
    set_setting("JavaPlugin", enableOnWeb);
    return 0;
}

/* On until it is turned off. */
JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_getJavaPluginSettings
        (JNIEnv *env, jobject self) {
    char value[VALUE_SIZE];
    const char *v = reg_get(HKEY_CURRENT_USER, SETTINGS_KEY, "JavaPlugin", value, sizeof value);
    return v == NULL || atoi(v) != 0;
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_handleUserResponse
        (JNIEnv *env, jobject self, jint response) {
    set_setting("AutoCheckResponse", response);
}

/* Prompt until the user has answered. */
JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_shouldPromptForAutoCheck
        (JNIEnv *env, jobject self) {
    char value[VALUE_SIZE];
    return reg_get(HKEY_CURRENT_USER, SETTINGS_KEY, "AutoCheckResponse", value, sizeof value) == NULL;
}

/* The default browser: the command that opens http links. */
static char *browser_path(char *buf, size_t size) {
    return reg_get(HKEY_CURRENT_USER, "Software\\Classes\\http\\shell\\open", "command", buf, size);
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getBrowserPath
        (JNIEnv *env, jobject self) {
    char path[VALUE_SIZE];
    return jstr(env, browser_path(path, sizeof path));
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getBrowserHomePath
        (JNIEnv *env, jobject self) {
    char path[VALUE_SIZE];
    char *slash = browser_path(path, sizeof path) != NULL ? strrchr(path, '/') : NULL;
    if (slash == NULL) return NULL;
    *slash = '\0';
    return jstr(env, path);
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isBrowserFireFox
        (JNIEnv *env, jobject self) {
    char path[VALUE_SIZE];
    if (browser_path(path, sizeof path) == NULL) return JNI_FALSE;
    char *slash = strrchr(path, '/');
    return strcasestr(slash != NULL ? slash : path, "firefox") != NULL;
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_applyBrowserSettings
        (JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_initBrowserSettings
        (JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_onLoad
        (JNIEnv *env, jobject self, jobject config) {
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_onSave
        (JNIEnv *env, jobject self, jobject config) {
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_isNativeModalDialogUp
        (JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* ---- shortcuts: a text file of lines target, arguments, icon, vendor id, app id ---- */

JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_installShortcut
        (JNIEnv *env, jobject self, jstring path, jstring iconPath, jstring shortcutArgs,
         jstring directory, jstring shortName, jstring vendorID, jstring appID) {
    jstring lines[] = {path, shortcutArgs, iconPath, vendorID, appID};
    char dir[PATH_SIZE], name[PATH_SIZE], lnk[PATH_SIZE * 2], line[VALUE_SIZE];
    snprintf(lnk, sizeof lnk, "%s/%s.lnk", cstr(env, directory, dir, sizeof dir),
             cstr(env, shortName, name, sizeof name));
    if (mkdirs(dir) != 0) return 1;
    FILE *f = fopen(lnk, "w");
    if (f == NULL) return 1;
    for (int i = 0; i < 5; i++) fprintf(f, "%s\n", cstr(env, lines[i], line, sizeof line));
    return fclose(f) == 0 ? 0 : 1;
}

/* Reads the shortcut's lines into buf, pointed to by line[0..4]. */
static int read_shortcut(const char *lnk, char *buf, size_t size, char *line[5]) {
    if (read_file(lnk, buf, size) == NULL) return -1;
    for (int i = 0; i < 5; i++) {
        line[i] = buf;
        buf += strcspn(buf, "\n");
        if (*buf) *buf++ = '\0';
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_updateShortcut
        (JNIEnv *env, jobject self, jstring path, jstring args) {
    char lnk[PATH_SIZE], buf[VALUE_SIZE], a[VALUE_SIZE], *line[5];
    if (read_shortcut(cstr(env, path, lnk, sizeof lnk), buf, sizeof buf, line) != 0) return 1;
    line[1] = cstr(env, args, a, sizeof a);
    FILE *f = fopen(lnk, "w");
    if (f == NULL) return 1;
    for (int i = 0; i < 5; i++) fprintf(f, "%s\n", line[i]);
    return fclose(f) == 0 ? 0 : 1;
}

/* The last word of the arguments: the JNLP file. */
JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getShortcutJnlpName
        (JNIEnv *env, jobject self, jstring nsdFile) {
    char lnk[PATH_SIZE], buf[VALUE_SIZE], *line[5];
    if (read_shortcut(cstr(env, nsdFile, lnk, sizeof lnk), buf, sizeof buf, line) != 0) return NULL;
    char *word = strrchr(line[1], ' ');
    return jstr(env, word != NULL ? word + 1 : line[1]);
}

/* ---- Add/Remove Programs: a key named by the display version ---- */

#define UNINSTALL_KEY "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_addRemoveProgramsAdd
        (JNIEnv *env, jobject self, jstring displayName, jstring displayVersion,
         jstring installDirectory, jstring installDate, jstring majorVersion,
         jstring minorVersion, jboolean estimatedSize) {
    const char *names[] = {"DisplayName", "DisplayVersion", "InstallDirectory", "InstallDate",
                           "MajorVersion", "MinorVersion"};
    jstring values[] = {displayName, displayVersion, installDirectory, installDate, majorVersion,
                        minorVersion};
    char key[PATH_SIZE], version[PATH_SIZE], value[VALUE_SIZE];
    snprintf(key, sizeof key, UNINSTALL_KEY "%s", cstr(env, displayVersion, version, sizeof version));
    if (reg_create(HKEY_CURRENT_USER, key) != 0) return;
    for (int i = 0; i < 6; i++) {
        reg_set(HKEY_CURRENT_USER, key, names[i], cstr(env, values[i], value, sizeof value));
    }
    reg_set(HKEY_CURRENT_USER, key, "EstimatedSize", estimatedSize ? "1" : "0");
}

JNIEXPORT void JNICALL Java_com_sun_deploy_config_WinPlatform_addRemoveProgramsRemove
        (JNIEnv *env, jobject self, jstring displayVersion, jboolean remove) {
    char key[PATH_SIZE], version[PATH_SIZE];
    snprintf(key, sizeof key, UNINSTALL_KEY "%s", cstr(env, displayVersion, version, sizeof version));
    if (remove) reg_delete(HKEY_CURRENT_USER, key);
}

/* ---- more host facts ---- */

JNIEXPORT jlong JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformPID
        (JNIEnv *env, jobject self) {
    return getpid();
}

/* Milliseconds since boot. */
JNIEXPORT jlong JNICALL Java_com_sun_deploy_config_WinPlatform_getSysTickCount
        (JNIEnv *env, jobject self) {
    struct timespec t;
    clock_gettime(CLOCK_BOOTTIME, &t);
    return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_hasAdminPrivileges
        (JNIEnv *env, jobject self) {
    return geteuid() == 0;
}

JNIEXPORT jboolean JNICALL Java_com_sun_deploy_config_WinPlatform_canBecomeAdmin
        (JNIEnv *env, jobject self) {
    return geteuid() == 0;
}

JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_getPlatformMaxCommandLineLength
        (JNIEnv *env, jobject self) {
    return 32767;
}

JNIEXPORT jstring JNICALL Java_com_sun_deploy_config_WinPlatform_getLongPathName
        (JNIEnv *env, jobject self, jstring path) {
    char p[PATH_SIZE], resolved[PATH_MAX];
    return realpath(cstr(env, path, p, sizeof p), resolved) != NULL ? jstr(env, resolved) : path;
}

/* 0 when the registry has none. */
JNIEXPORT jint JNICALL Java_com_sun_deploy_config_WinPlatform_getDesktopIconSize
        (JNIEnv *env, jobject self) {
    char value[VALUE_SIZE];
    const char *v = reg_get(HKEY_CURRENT_USER, "Control Panel\\Desktop\\WindowMetrics",
                            "Shell Icon Size", value, sizeof value);
    return v != NULL ? atoi(v) : 0;
}
