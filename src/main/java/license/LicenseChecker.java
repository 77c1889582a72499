/*
 * Answers a license check from the verified cache when it can; otherwise it binds to a remote
 * licensing service and sends the request with a random nonce. Requests wait in pendingRequests
 * until a service proxy is available, and processQueue then moves each one into runningChecks once
 * its call is sent. Responses and 20-second timeouts both run on a private HandlerThread, and
 * whichever is handled first settles the request. When runningChecks becomes empty the service is
 * unbound, and destroy unbinds and stops the background looper.
 */
package license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.lgworld.coconut.ILGLicensingService;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import util.Base642;
import util.Base64DecodingException;
import util.Log2;

public class LicenseChecker implements ServiceConnection {

    private static final SecureRandom random = new SecureRandom();
    /**
     * Holds requests that were sent and are still waiting for a response or a timeout; when it
     * becomes empty, the service is unbound.
     */
    private final Set runningChecks = new HashSet();
    /**
     * Holds requests that have not been sent yet; processQueue drains it once licensingService is
     * set.
     */
    private final Queue pendingRequests = new LinkedList();
    private final Context context;
    private final String packageName;
    private final String versionCode;
    private PublicKey publicKey;
    private LicenseCache protector;
    private ILGLicensingService licensingService;
    private Handler handler;

    public LicenseChecker(final Context context, final String publicKeyString, final Obfuscator obfuscator) {
        this.context = context;
        this.publicKey = generatePublicKey(publicKeyString);
        this.packageName = context.getPackageName();
        this.versionCode = getVersionCode(context, packageName);
        this.protector = new LicenseCache(context, obfuscator, publicKey);
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        // Timeout tasks and response handling run on this looper, not on the thread that calls f.
        handler = new Handler(handlerThread.getLooper());
    }

    private void cleanupService() {
        if (licensingService != null) {
            try {
                Log2.d("LGLicenseChecker", "Cleanup service connection");
                // unbindService throws IllegalArgumentException if this connection is not bound;
                // in that case the error is logged and the reference is still cleared.
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                Log2.e("LGLicenseChecker", "Unable to unbind from licensing service (already unbound)");
            }
            licensingService = null;
        }
    }

    private synchronized void finishRequest(final LicenseValidator request) {
        runningChecks.remove(request);
        // Only the last running request to finish unbinds, so concurrent checks share one
        // connection.
        if (runningChecks.isEmpty()) {
            cleanupService();
        }
    }

    private int nextNonce() {
        return random.nextInt();
    }

    private static PublicKey generatePublicKey(final String encodedPublicKey) {
        try {
            byte[] decodedKey = Base642.decode(encodedPublicKey);
            // The key string must be Base64 of an X.509-encoded RSA public key. Decode and
            // key-spec errors become IllegalArgumentException; a missing RSA KeyFactory becomes
            // RuntimeException.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Base64DecodingException e) {
            Log2.e("LGLicenseChecker", "Could not decode from Base64.");
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            Log2.e("LGLicenseChecker", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    private static String getVersionCode(final Context context, final String packageName) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.e("LGLicenseChecker", "Package not found. could not get version code.");
            // An unknown package gives an empty version code instead of failing construction.
            return "";
        }
    }

    private synchronized void onRequestFailed(final LicenseValidator request) {
        // Only tells the caller to deny; it does not remove the request from runningChecks.
        request.getCallback().dontAllow();
    }

    // Sends every queued request to the bound licensing service
    private void processQueue() {
        while (true) {
            LicenseValidator request = (LicenseValidator) pendingRequests.poll();
            if (request == null) {
                return;
            }
            try {
                Log2.i("LGLicenseChecker", "Calling checkLicense on service for " + request.getPackageName());
                // Constructing the ResponseListener here starts that request's 20-second timeout
                // before the remote call is made.
                licensingService.m(request.getNonce(), request.getPackageName(), "LG_Coconut_Library_Version:1.0",
                        new ResponseListener(request));
                // The request is tracked only after the remote call returns without a
                // RemoteException.
                runningChecks.add(request);
            } catch (RemoteException e) {
                Log2.w("LGLicenseChecker", "RemoteException in checkLicense call.");
                onRequestFailed(request);
            }
        }
    }

    public synchronized void checkLicense(final LicenseCheckerCallback licenseCheckerCallback) {

        // A cached license whose signature still verifies skips the service entirely.
        if(protector.hasCachedLicense()) {
            Log2.i("LGLicenseChecker", "LICENSED");
            licenseCheckerCallback.allow();
        } else {
            LicenseValidator licenseValidator = new LicenseValidator(licenseCheckerCallback, protector,
                nextNonce(), packageName, versionCode);

            if (licensingService == null) {
                Log2.i("LGLicenseChecker", "Binding to licensing service.");
                try {
                    // The request is queued only when binding starts; onServiceConnected sends it
                    // later.
                    if (context.bindService(new Intent(ILGLicensingService.class.getName()), this, 1)) {
                        pendingRequests.offer(licenseValidator);
                    } else {
                        Log2.e("LGLicenseChecker", "Could not bind to service.");
                        context.unbindService(this);
                        licenseCheckerCallback.applicationError(LicenseCheckerCallback.ErrorCode.ERROR_NON_LGWORLD_APP);
                    }
                } catch (Exception e) {
                    // Any exception thrown while binding is reported with the same error code as a
                    // refused bind.
                    Log2.e("LGLicenseChecker", "Exception occured when bind to service");
                    licenseCheckerCallback.applicationError(LicenseCheckerCallback.ErrorCode.ERROR_NON_LGWORLD_APP);
                }
            } else {
                // Already connected, so the new request is queued and sent right away.
                pendingRequests.offer(licenseValidator);
                processQueue();
            }
        }
    }

    public synchronized void destroy() {
        cleanupService();
        // Quitting the looper discards any timeout or response tasks still posted to it.
        handler.getLooper().quit();
    }

    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder service) {
        Log2.w("LGLicenseChecker", "Service connected.");
        // Keeps the service proxy made from the binder, then sends every request queued while
        // binding.
        licensingService = ILGLicensingService.a_2.a(service);
        processQueue();
    }

    @Override
    public synchronized void onServiceDisconnected(final ComponentName name) {
        Log2.w("LGLicenseChecker", "Service unexpectedly disconnected.");
        // Only clears the reference; running requests are left to their timeouts, and the next
        // checkLicense that misses the cache binds again.
        licensingService = null;
    }

    /**
     * Receives the service's answer for one request and owns that request's timeout task.
     */
    private class ResponseListener extends com.lge.lgworld.coconut.a_2.a_3 {

        private final LicenseValidator request;
        private Runnable timeoutTask;

        public ResponseListener(final LicenseValidator request) {
            this.request = request;
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    Log2.i("LGLicenseChecker", "Check timed out.");
                    onRequestFailed(request);
                    finishRequest(request);
                }
            };
            startTimeout();
        }

        private void cancelTimeout() {
            Log2.i("LGLicenseChecker", "Clearing timeout.");
            handler.removeCallbacks(timeoutTask);
        }

        private void startTimeout() {
            Log2.i("LGLicenseChecker", "Start monitoring timeout.");
            // If no response is handled within 20000 ms, the request is denied and removed from
            // runningChecks.
            handler.postDelayed(timeoutTask, 20000L);
        }

        @Override
        public void f(final int responseCode, final String signedData, final String signature) {
            // The response is handed to the handler thread, so it is ordered with the timeout
            // task; the contains check ignores a response that arrives after the timeout has
            // already finished the request.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log2.i("LGLicenseChecker", "Received response.");
                    if (runningChecks.contains(request)) {
                        cancelTimeout();
                        request.verify(publicKey, responseCode, signedData, signature);
                        finishRequest(request);
                    }
                }
            });
        }
    }
}
