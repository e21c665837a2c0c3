/*
 * Stand-in for licensing.LicenseCheckerCallback (Google's License Verification Library, repackaged),
 * which is not served.
 */
package licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
