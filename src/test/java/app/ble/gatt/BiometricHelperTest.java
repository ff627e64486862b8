/*
 * Checks under Robolectric that BiometricHelper's static wrappers return usable Android objects: a
 * prompt builder whose cancel button text survives build, a CryptoObject around the same Cipher,
 * and a key spec builder whose StrongBox and unlocked-device flags reach the built
 * KeyGenParameterSpec.
 */
package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BiometricHelper's static calls build what their callers hand to Android. */
@RunWith(RobolectricTestRunner.class)
public class BiometricHelperTest {
    @Test
    public void buildsPromptCryptoObjectAndKeySpec() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        DialogInterface.OnClickListener listener = (dialog, which) -> {};
        BiometricPrompt.Builder builder = BiometricHelper.newPromptBuilder(RuntimeEnvironment.getApplication()).setTitle("Unlock");
        // The executor and listener are only handed over here; nothing taps the button, so the
        // executor is shut down once the prompt is built.
        BiometricHelper.setCancelButton(builder, "Cancel", executor, listener);
        BiometricPrompt prompt = builder.build();
        assertEquals("Cancel", prompt.getNegativeButtonText());
        executor.shutdown();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // assertSame shows the CryptoObject carries the very Cipher instance passed in.
        assertSame(cipher, BiometricHelper.newCryptoObject(cipher).getCipher());
        // consumeAuthResult returns quietly on null, but any non-null argument is cast, so a
        // String raises ClassCastException.
        BiometricHelper.consumeAuthResult(null);
        assertThrows(ClassCastException.class, () -> BiometricHelper.consumeAuthResult("not a result"));

        KeyGenParameterSpec.Builder keys = new KeyGenParameterSpec.Builder("pulse", KeyProperties.PURPOSE_ENCRYPT);
        BiometricHelper.setStrongBoxBacked(keys);
        // requireUnlockedDevice returns the builder it was given, so calls can be chained.
        assertSame(keys, BiometricHelper.requireUnlockedDevice(keys));
        KeyGenParameterSpec spec = keys.build();
        assertTrue(spec.isStrongBoxBacked());
        assertTrue(spec.isUnlockedDeviceRequired());
    }
}
