/*
 * Sets up ACRA crash reporting when the process starts and keeps a static reference to the
 * Application object for later lookup. It also offers a salted MD5 helper that returns a lowercase
 * 32-character hex string.
 */
package ch.android.asapp;

import android.app.Application;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Contains singleton
 */
@ReportsCrashes(
        formUri = "https://acra.reports.example/asapp/acraproxy/",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        formKey = "",
        disableSSLCertValidation = false,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class AsappApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the application has been
     * created.
     */
    private static AsappApplication singleton;
    @Override
    public final void onCreate() {
        super.onCreate();
        ACRA.init(this);
        singleton = this;
    }
    public static AsappApplication getInstance(){
        return singleton;
    }

    public static String getMd5Hash(String input) {
        String md5 = "";
        String salt = "YOUR_SALT_HERE";
        try {
            // The salt is appended, so the digest covers the input followed by the salt.
            input = input + salt;
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.reset();
            digest.update(input.getBytes());

            //Converts message digest value in base 16 (hex)
            byte[] digestArray = digest.digest();
            // Signum 1 reads the 16 digest bytes as a non-negative number, so toString(16) has no
            // minus sign but drops leading zeros. For example, a digest starting with byte 0x0A
            // gives 31 characters, and the loop below prepends one zero.
            BigInteger bigInt = new  BigInteger(1, digestArray);
            md5 = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            while(md5.length() < 32 )
                md5 = "0" + md5;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns an empty string if MD5 is unavailable, since md5 keeps its initial value.
        return md5;
    }
}
