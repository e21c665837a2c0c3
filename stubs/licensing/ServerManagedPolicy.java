/*
 * Stand-in for licensing.ServerManagedPolicy (Google's License Verification Library, repackaged), which is
 * not served. The licence stand-in never grants, so the policy keeps no licence.
 */
package licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
