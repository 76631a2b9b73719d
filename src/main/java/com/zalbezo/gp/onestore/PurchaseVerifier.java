/*
 * Verifies that a purchase's signed data really carries the store's signature. The store's key is
 * read from a string resource on every call and nothing is cached. Every failure along the way
 * becomes false.
 */
package com.zalbezo.gp.onestore;

import android.content.Context;
import android.util.Base64;

import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks ONE store purchase signatures against the store's public key, which the game supplies as
 * the string resource onestore_public_key (X.509, Base64).
 */
public class PurchaseVerifier {

	public static String getPublicKey(Context context) {
		// The resource id is looked up by name at run time, so the key can change without
		// rebuilding this class.
		return context.getString(MResource.getIdByName(context, "string", "onestore_public_key"));
	}

	/**
	 * True only when signature (Base64) is a SHA512withRSA signature of signedData by the store's
	 * key; any failure, such as a missing key or bad Base64, counts as not verified.
	 */
	public static boolean verify(Context context, String signedData, String signature) {
		try {
			// Decoded and parsed anew on each verify; a wrong or empty key throws here and lands
			// in the catch.
			byte[] keyBytes = Base64.decode(getPublicKey(context), Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA512withRSA");
			verifier.initVerify(publicKey);
			// The bytes must be exactly those that were signed, so signedData must be the
			// unaltered string, taken as UTF-8.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// The signature string is Base64-decoded here, so bad Base64 throws and also yields
			// false.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LogUtil.d("verify failed: " + e);
			return false;
		}
	}
}
