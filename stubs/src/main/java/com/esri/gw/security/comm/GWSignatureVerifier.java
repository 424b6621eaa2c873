package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

// Stand-in for the gateway program's signature verifier: checks Base64 signatures with an X.509 public key.
public class GWSignatureVerifier {

    private final String signatureAlgorithm;
    private final PublicKey key;

    public GWSignatureVerifier(String keyPairAlgorithm, String signatureAlgorithm, byte[] publicKey)
            throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        this.key = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
        Signature.getInstance(signatureAlgorithm);
    }

    public boolean verify(String data, String base64Signature) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initVerify(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(base64Signature));
    }
}
