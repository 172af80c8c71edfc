/*
 * Stand-in for pr_sc_jni, the printer and scanner driver library behind
 * jp.co.ralsanor.mypocket.print.Print and jp.co.ralsanor.mypocket.scan.Scan.
 * The real library talks to network printers and scanners; this one hands each native call to a
 * static method of the Java stand-ins hoststubs.ps.Printer and hoststubs.ps.Scanner (stubs/java),
 * passing the driver object first so that they can report events through its On* methods.
 */
#include <jni.h>
#include <stdarg.h>

#define PRINTER "hoststubs/ps/Printer"
#define SCANNER "hoststubs/ps/Scanner"
#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

/* -1000 is EPS_ERR_OPR_FAIL / ESCAN_ERR_OPR_FAIL: the stand-in class could not be reached. */
static jint call(JNIEnv *env, const char *klass, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, klass);
	if (c == NULL)
		return -1000;
	jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
	if (m == NULL)
		return -1000;
	va_list ap;
	va_start(ap, sig);
	jint r = (*env)->CallStaticIntMethodV(env, c, m, ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

#define P(name) Java_jp_co_ralsanor_mypocket_print_Print_##name
#define S(name) Java_jp_co_ralsanor_mypocket_scan_Scan_##name

/* print.Print */
JNIEXPORT jint JNICALL P(InitDriver)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "initDriver", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL P(ReleaseDriver)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "releaseDriver", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL P(FindPrinter)(JNIEnv *env, jobject self, jint timeout)
{ return call(env, PRINTER, "find", "(" OBJ "I)I", self, timeout); }
JNIEXPORT jint JNICALL P(CancelFindPrinter)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "cancelFind", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL P(ProbePrinter)(JNIEnv *env, jobject self, jstring address, jint network)
{ return call(env, PRINTER, "probe", "(" OBJ STR "I)I", self, address, network); }
JNIEXPORT jint JNICALL P(SetPrinter)(JNIEnv *env, jobject self, jstring address)
{ return call(env, PRINTER, "select", "(" OBJ STR ")I", self, address); }
JNIEXPORT jint JNICALL P(GetSupportedPaperSizeIDs)(JNIEnv *env, jobject self, jintArray ids)
{ return call(env, PRINTER, "paperSizes", "(" OBJ "[I)I", self, ids); }
JNIEXPORT jint JNICALL P(GetSupportedPaperTypeIDs)(JNIEnv *env, jobject self, jint size, jintArray ids)
{ return call(env, PRINTER, "paperTypes", "(" OBJ "I[I)I", self, size, ids); }
JNIEXPORT jint JNICALL P(GetSupportedLayoutIDs)(JNIEnv *env, jobject self, jint size, jint type, jintArray ids)
{ return call(env, PRINTER, "layouts", "(" OBJ "II[I)I", self, size, type, ids); }
JNIEXPORT jint JNICALL P(GetSupportedQualityIDs)(JNIEnv *env, jobject self, jint size, jint type, jintArray ids)
{ return call(env, PRINTER, "qualities", "(" OBJ "II[I)I", self, size, type, ids); }
JNIEXPORT jint JNICALL P(GetPrinterStatus)(JNIEnv *env, jobject self, jintArray status, jintArray error)
{ return call(env, PRINTER, "status", "(" OBJ "[I[I)I", self, status, error); }
JNIEXPORT jint JNICALL P(GetInkInfo)(JNIEnv *env, jobject self, jintArray colors, jintArray remainings)
{ return call(env, PRINTER, "ink", "(" OBJ "[I[I)I", self, colors, remainings); }
JNIEXPORT jint JNICALL P(Start)(JNIEnv *env, jobject self, jobject param, jobjectArray paths)
{ return call(env, PRINTER, "print", "(" OBJ OBJ "[" STR ")I", self, param, paths); }
JNIEXPORT jint JNICALL P(CancelPrint)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "cancelPrint", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL P(ContinueOnError)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "continueOnError", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL P(CancelOnError)(JNIEnv *env, jobject self)
{ return call(env, PRINTER, "cancelOnError", "(" OBJ ")I", self); }

/* scan.Scan */
JNIEXPORT jint JNICALL S(InitDriver)(JNIEnv *env, jobject self)
{ return call(env, SCANNER, "initDriver", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL S(ReleaseDriver)(JNIEnv *env, jobject self)
{ return call(env, SCANNER, "releaseDriver", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL S(FindScanner)(JNIEnv *env, jobject self, jint findType)
{ return call(env, SCANNER, "find", "(" OBJ "I)I", self, findType); }
JNIEXPORT jint JNICALL S(CancelFindScanner)(JNIEnv *env, jobject self)
{ return call(env, SCANNER, "cancelFind", "(" OBJ ")I", self); }
JNIEXPORT jint JNICALL S(ProbeScanner)(JNIEnv *env, jobject self, jstring address, jint network)
{ return call(env, SCANNER, "probe", "(" OBJ STR "I)I", self, address, network); }
JNIEXPORT jint JNICALL S(SetScanner)(JNIEnv *env, jobject self, jstring name)
{ return call(env, SCANNER, "select", "(" OBJ STR ")I", self, name); }
JNIEXPORT jint JNICALL S(GetSupportedOption)(JNIEnv *env, jobject self, jintArray resolutions, jintArray adf)
{ return call(env, SCANNER, "options", "(" OBJ "[I[I)I", self, resolutions, adf); }
JNIEXPORT jint JNICALL S(GetScannableSize)(JNIEnv *env, jobject self, jint resolution, jintArray width, jintArray height)
{ return call(env, SCANNER, "scannableSize", "(" OBJ "I[I[I)I", self, resolution, width, height); }
JNIEXPORT jint JNICALL S(Start)(JNIEnv *env, jobject self, jstring folder, jint size, jint resolution,
		jint pixelFormat, jint optionControl, jint gamma, jint brightness)
{ return call(env, SCANNER, "scan", "(" OBJ STR "IIIIII)I", self, folder, size, resolution, pixelFormat,
		optionControl, gamma, brightness); }
JNIEXPORT jint JNICALL S(CancelScan)(JNIEnv *env, jobject self)
{ return call(env, SCANNER, "cancelScan", "(" OBJ ")I", self); }
