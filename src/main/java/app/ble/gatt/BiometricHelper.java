/*
 * Static pass-through helpers for Android's BiometricPrompt and KeyGenParameterSpec builders. Each
 * method makes one framework call (a constructor, a builder setter or a cast) and keeps no state,
 * so callers still own the builders and apply their settings in their own order.
 */
package app.ble.gatt;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

public abstract class BiometricHelper {
    /** 将参数转换为 BiometricPrompt.AuthenticationResult，结果不被使用。 */
    public static void consumeAuthResult(Object result) {
        // A non-null argument that is not an AuthenticationResult throws ClassCastException here,
        // while null passes the cast.
        BiometricPrompt.AuthenticationResult auth = (BiometricPrompt.AuthenticationResult) result;
    }

    /** 创建 BiometricPrompt.Builder。 */
    public static BiometricPrompt.Builder newPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /** 包装 Cipher 为 CryptoObject。 */
    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    /** Builder setNegativeButton。 */
    public static void setCancelButton(BiometricPrompt.Builder builder, CharSequence text, ExecutorService executor, DialogInterface.OnClickListener listener) {
        // An ExecutorService satisfies the Executor parameter, so the listener runs on that
        // executor when the negative button is pressed.
        builder.setNegativeButton(text, executor, listener);
    }

    /** KeyGenParameterSpec.Builder.setIsStrongBoxBacked。 */
    public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    /**
     * KeyGenParameterSpec.Builder.setUnlockedDeviceRequired。
     */
    public static KeyGenParameterSpec.Builder requireUnlockedDevice(KeyGenParameterSpec.Builder builder) {
        // Returns the same builder so the call can be chained, unlike setUnlockedDeviceRequired
        // below, which makes the same call and discards the result.
        return builder.setUnlockedDeviceRequired(true);
    }

    public static void setUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }

    /** 空操作。 */
    public static void doNothing() {
    }

    /** 同 setCancelButton。 */
    public static void setCancelButtonAsync(BiometricPrompt.Builder builder, CharSequence text, ExecutorService executor, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, executor, listener);
    }
}
