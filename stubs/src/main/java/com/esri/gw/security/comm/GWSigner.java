package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

// Stand-in for the gateway program's signer: signs text with a PKCS#8 private key through java.security.
public class GWSigner {

    private final String signatureAlgorithm;
    private final PrivateKey key;

    public GWSigner(String keyPairAlgorithm, String signatureAlgorithm, byte[] privateKey) throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        this.key = KeyFactory.getInstance(keyPairAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        Signature.getInstance(signatureAlgorithm);
    }

    /** The Base64 signature of the text. */
    public String sign(String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
