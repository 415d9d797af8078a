/*
 * Stand-in for libXecureCrypto.so, the secure keypad's native crypto library (not to be had
 * here). XKCore_jni opens it by the path XKCoreWrapperToJni.initializeLibrary hands over and
 * asks its version; the crypto itself is done by the Java logic in stubs/java
 * (com.nortevia.xkcore.XKCore).
 */
const char *XecureCrypto_Version(void)
{
    return "XecureCrypto stand-in 1.0";
}
