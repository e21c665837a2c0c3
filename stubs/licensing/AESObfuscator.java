/*
 * Stand-in for licensing.AESObfuscator (Google's License Verification Library, repackaged), which is not
 * served. The licence stand-in caches nothing, so there is nothing to obfuscate.
 */
package licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
