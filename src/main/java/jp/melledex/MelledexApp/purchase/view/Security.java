/*
 * Returns true only when the signature verifies over the UTF-8 bytes of signedData with the given
 * key. Every failure path returns false instead of throwing.
 */
package jp.melledex.MelledexApp.purchase.view;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 購入情報の署名確認。
 */
class Security {

    /**
     * signedData の SHA1withRSA 署名 signature(Base64)を、アプリの公開鍵(Base64 の X.509)で確かめる。
     * いずれかが空、鍵や署名が不正、または一致しないときは false。
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty inputs return before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
