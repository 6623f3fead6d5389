/*
 * Single-method hook through which the consent screen's answer reaches its waiting caller.
 */
package callback;

/** Receives the answer of the VPN consent screen (request code 401). */
public interface PermissionCallback {
    void onResult(boolean granted);
}
