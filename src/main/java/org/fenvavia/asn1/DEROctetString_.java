package org.fenvavia.asn1;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * encryptedContent [0] IMPLICIT OCTET STRING of a PKCS#7 EncryptedContentInfo (tag 0x80).
 */
public class DEROctetString_ extends DERTaggedObject {
    public DEROctetString_(byte[] octets) {
        super(false, 0, new DEROctetString(octets));
    }
}
