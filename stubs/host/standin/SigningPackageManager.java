// Part of the host (not shipped in the app): Robolectric's package manager lacks
// hasSigningCertificate, which androidx.browser's Token.matches calls to recognise the browser.
// This answers it from the signing certificates of the installed package. Registered in
// robolectric.properties.
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // Checks current signers only, where Android also accepts certificates from the signing
        // history.
        for (Signature signature : manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo.getApkContentsSigners()) {
            byte[] candidate = type == PackageManager.CERT_INPUT_SHA256
                ? MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()) : signature.toByteArray();
            if (Arrays.equals(candidate, certificate)) return true;
        }
        return false;
    }
}
