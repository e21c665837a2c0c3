/*
 * Stand-in for licensing.Policy (Google's License Verification Library, repackaged), which is not served.
 * Only the response code the app reads.
 */
package licensing;

public interface Policy {
    /** The licence server could not be reached: the check may be retried. */
    int RETRY = 0x0123;
}
