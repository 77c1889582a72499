/*
 * Callback through which a license check reports allow, deny, or an application error with one of
 * the listed error codes.
 */
package license;

public interface LicenseCheckerCallback {

    void dontAllow();

    void applicationError(ErrorCode errorCode);

    void allow();

    public enum ErrorCode {

        ERROR_SERVER_FAILURE,
        ERROR_NOT_MANAGED_PACKAGE,
        ERROR_CONTACTING_SERVER,
        ERROR_INVALID_PACKAGE_NAME,
        ERROR_NON_LOGIN_INFORMATION,
        ERROR_NON_LGWORLD_APP,
        INVALID_PUBLIC_KEY,
        CHECK_IN_PROGRESS
    }
}
