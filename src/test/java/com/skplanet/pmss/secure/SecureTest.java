/*
 * Checks the security helpers one at a time. SecureIntentMaker marks an intent with reserved
 * extras, and SecureIntentResolver recognises the mark and restores the original. PMSSCrypto
 * builds matching encrypt and decrypt ciphers from a key string. PMSSDeviceManager reports the
 * line number and SIM serial that telephony gives.
 */
package com.skplanet.pmss.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.skplanet.pmss.secure.crypto.PMSSCrypto;
import com.skplanet.pmss.secure.device.PMSSDeviceManager;
import com.skplanet.pmss.secure.intent.SecureIntentMaker;
import com.skplanet.pmss.secure.intent.SecureIntentResolver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureTest {

    @Test
    public void secureIntentIsMarkedThenResolvedToTheOriginal() throws Exception {
        Intent marked = SecureIntentMaker.getSecureIntent(new Intent().putExtra("order", "A-1"));
        assertTrue(SecureIntentResolver.isSecureIntent(marked));

        // The restored intent keeps the app's extras and drops both reserved keys, isSecureIntent
        // and SecureIntent_Data.
        Intent original = SecureIntentResolver.getOriginalIntent(marked);
        assertEquals("A-1", original.getStringExtra("order"));
        assertFalse(original.hasExtra("isSecureIntent"));
        assertFalse(original.hasExtra("SecureIntent_Data"));
    }

    @Test
    public void makerRefusesNullNoExtrasAndReservedKeys() {
        // The refused inputs are null, an intent with no extras, and intents that already use
        // either reserved key. Any exception counts as a refusal; returning normally fails the
        // test.
        Intent[] refused = {
            null,
            new Intent(),
            new Intent().putExtra("SecureIntent_Data", "x"),
            new Intent().putExtra("isSecureIntent", false),
        };
        for (Intent intent : refused) {
            try {
                SecureIntentMaker.getSecureIntent(intent);
                fail("accepted " + intent);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void resolverRefusesNullAndUnmarkedIntents() {
        assertFalse(SecureIntentResolver.isSecureIntent(null));
        // An intent with isSecureIntent set to true but no SecureIntent_Data must still not
        // resolve, so the flag alone is not enough.
        Intent[] refused = {
            null,
            new Intent().putExtra("order", "A-1"),
            new Intent().putExtra("order", "A-1").putExtra("isSecureIntent", true),
        };
        for (Intent intent : refused) {
            try {
                SecureIntentResolver.getOriginalIntent(intent);
                fail("resolved " + intent);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void cipherPairFromOneKeyDecryptsWhatItEncrypted() throws Exception {
        byte[] plain = "order=A-1".getBytes(StandardCharsets.UTF_8);
        // The first constructor argument is null here. The encrypt and decrypt ciphers come from
        // separate objects built with the same key string.
        byte[] sealed = new PMSSCrypto(null, "device-key").getDeviceKeyCipherInstance(Cipher.ENCRYPT_MODE).doFinal(plain);

        assertArrayEquals(plain, new PMSSCrypto(null, "device-key").getDeviceKeyCipherInstance(Cipher.DECRYPT_MODE).doFinal(sealed));

        byte[] other;
        // Decrypting with a different key may either throw or give different bytes, and both
        // outcomes pass.
        try {
            other = new PMSSCrypto(null, "other-key").getDeviceKeyCipherInstance(Cipher.DECRYPT_MODE).doFinal(sealed);
        } catch (Exception e) {
            other = null;
        }
        assertFalse(Arrays.equals(plain, other));
    }

    @Test
    public void deviceManagerReadsMdnAndIccidFromTelephony() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Values set on the shadow TelephonyManager must come back unchanged from getSecureMDN and
        // getSecureICCID.
        shadowOf(tm).setLine1Number("01012345678");
        shadowOf(tm).setSimSerialNumber("8982050000000000001");

        PMSSDeviceManager manager = PMSSDeviceManager.getInstance(app);
        assertEquals("01012345678", manager.getSecureMDN());
        assertEquals("8982050000000000001", manager.getSecureICCID());
    }
}
