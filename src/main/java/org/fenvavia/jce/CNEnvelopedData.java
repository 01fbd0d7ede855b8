/*
 * Builds and opens a PKCS#7-style enveloped-data structure: content is encrypted with a fresh
 * Triple-DES key in CBC mode, and that key is wrapped for one recipient through WrapCard's
 * sm2Encrypt and sm2Decrypt calls. encrypt generates the key and a random 8-byte IV, wraps the key
 * for the certificate, and DER-encodes the nested sequences with Bouncy Castle. decrypt parses the
 * input with the instance's FastPkcs7 parser, checks the first recipient's serial number against
 * the given certificate, unwraps the key and decrypts. Both directions share the
 * DESede/CBC/PKCS5Padding transformation and IV_LENGTH.
 */
package org.fenvavia.jce;

import com.quatetix.device.local.WrapCard;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERConstructedSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.fenvavia.asn1.DEROctetString_;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.fenvavia.jce.exception.AlgorithmNotFoundException;
import org.fenvavia.jce.exception.CertificateNotMatchException;
import org.fenvavia.jce.exception.DecryptDataException;
import org.fenvavia.jce.exception.DecryptKeyException;
import org.fenvavia.jce.exception.EncryptAlgException;
import org.fenvavia.jce.exception.EncryptDataException;
import org.fenvavia.jce.exception.EncryptKeyException;
import org.fenvavia.jce.exception.WriteEnvDataException;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.EncryptedContentInfo;
import org.fenvavia.jce.fastparser.EnvelopedData;
import org.fenvavia.jce.fastparser.FastPkcs7;
import org.fenvavia.jce.fastparser.IssuerAndSerialNumber;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.RecipientInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Implementing PKCSObjectIdentifiers lets the class use its OID constants unqualified.
 */
public class CNEnvelopedData
  implements PKCSObjectIdentifiers
{
  byte[] bsPKCS7 = null;
  /**
   * Created once in the constructor and reused by every decrypt call, so each pkcs7Data call
   * replaces the previously parsed structure.
   */
  FastPkcs7 fxPKCS7 = null;

  /**
   * encrypt declares a local variable named key that hides this field.
   */
  public static SecretKey key = null;
  /**
   * Numeric algorithm selectors; within this class only RC4 is referenced, and only by main.
   */
  public static final int TRIPLE_DES_CBC = 1;
  public static final int DES_CBC = 2;
  public static final int RC2_CBC = 3;
  static final int MD5 = 1;
  static final int MD2 = 2;
  static final int SHA1 = 3;
  static final int RSA = 4;
  static final int DSA = 5;
  static final int SHA224 = 6;
  static final int SHA256 = 7;
  static final int SHA384 = 8;
  static final int SHA512 = 9;
  static final int RC4 = 10;
  static final int DES = 11;
  static final int DESEDE = 12;
  static final int RC2 = 13;
  static final int AES = 14;
  /**
   * DES block size; encrypt generates exactly this many IV bytes and decrypt copies exactly this
   * many.
   */
  public static final int IV_LENGTH = 8;
  final static String ID_SHA1 = "1.3.14.3.2.26";
  final static String ID_RSA = "1.2.840.113549.1.1.1";
  final static String ID_DSA = "1.2.840.10040.4.1";
  final static String ID_SHA256 = "2.16.840.1.101.3.4.2.1";
  final static String ID_SHA384 = "2.16.840.1.101.3.4.2.2";
  final static String ID_SHA512 = "2.16.840.1.101.3.4.2.3";
  final static String ID_DES = "1.3.14.3.2.7";
  final static String ID_DESEDE = "1.2.840.113549.3.7";

  public CNEnvelopedData() {
    this.fxPKCS7 = new FastPkcs7();
  }
    public byte[] decrypt(byte[] envelopeddata, byte[] privateKey, X509CertificateStructure cert)
    throws SecurityException, CertificateNotMatchException, DecryptKeyException, DecryptDataException, IOException
  {
    if (!this.fxPKCS7.pkcs7Data(envelopeddata)) {
      throw new SecurityException("can't decode PKCS7EnvlopedData object");
    }

    EnvelopedData ed = this.fxPKCS7.getEnvelopedData();
    if (ed == null) {
      throw new SecurityException("Not a valid PKCS#7 envloped-data object - wrong header" + this.fxPKCS7.getContentType());
    }
    ArrayList riList = ed.getVRecipientInfo();
    // Only the first RecipientInfo is examined, so an envelope with several recipients is checked
    // against this one alone.
    RecipientInfo ri = (RecipientInfo)riList.get(0);
    Item item = ri.getIssuerAndSerialNumber();
    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(envelopeddata,item);
    item = iasn.getIssuer();
    // getItemDataAndTag keeps the tag and length bytes so that ASN1InputStream can read the issuer
    // as a complete DER object.
    byte[] bs = DerUtil.getItemDataAndTag(envelopeddata,item);
    ASN1InputStream in = new ASN1InputStream(bs);
    // Stays empty if parsing fails, because the exception is printed and not rethrown.
    String issuer ="";
    try{
    DERObject obj = in.readObject();
    ASN1Sequence seq = ASN1Sequence.getInstance(obj);
    X509Name name = new X509Name(seq);
    issuer = name.toString();
    in.close();}
    catch(Exception e)
   {
	   e.printStackTrace();
   }
    String sn = iasn.getSerialNumber().getSerialNumber().toString();
    String certSN = cert.getSerialNumber().toString();
    // A mismatch stops decryption before any key unwrapping is attempted.
    if(!(certSN.equals(sn))){
      throw new CertificateNotMatchException("Certificate is not match");
    }
    byte[] encKey = ri.getEncKey();
    EncryptedContentInfo eci = ed.getEncryptedContentInfoObject();

     item = eci.getIvParameter();
     bs = DerUtil.getItemDataAndTag(envelopeddata, item);
     IvParameterSpec param = null;

     // 若bs[0] != 5  || bs[1] !=0 ，说明参数不是NULL，而是DEROctetString
     if (bs.length != 0 && ((bs[0] != 5)||(bs[1] !=0))) {
         byte[] tmp = new byte[IV_LENGTH];
         System.arraycopy(bs, 2, tmp, 0, tmp.length);
         param = new IvParameterSpec(tmp);
     }

    item = eci.getEncryptedContent();
    byte[] encdata = new byte[item.length];
    // Unlike the IV, the content is copied from item.offset for item.length bytes, without tag or
    // length, so only raw ciphertext reaches the cipher.
    System.arraycopy(envelopeddata, item.offset, encdata, 0, encdata.length);

    byte[] key = null;
    try
    {
        WrapCard wCard = new WrapCard();
   	    // The unwrapped bytes become DESede key material below; any failure here keeps only the
   	    // exception message.
   	    key = wCard.sm2Decrypt(privateKey, encKey);
    }
    catch (Exception ex)
    {
    	throw new DecryptKeyException(ex.getMessage());
    }
    byte[] out = null;


    try {
      // This must match the transformation used in encrypt, or padding checks fail and a
      // DecryptDataException is thrown.
      Cipher cd = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      SecretKey sk = new SecretKeySpec(key, "DESede");
      cd.init(Cipher.DECRYPT_MODE, sk, param);
      out = cd.doFinal(encdata);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new DecryptDataException(ex.getMessage());
    }
    return out;
  }
    /**
     * Maps a method name to a key method: "RSA-SHA1" gives "RSA", and both "DES" and "T-DES" give
     * "3DES". Any other string, including null, throws AlgorithmNotFoundException.
     */
    private String getKeyMethodFromEncryMethod(String encryMethod)throws AlgorithmNotFoundException{
	      if("RSA-SHA1".equals(encryMethod)){
	         return "RSA";
	       }
	      if("DES".equals(encryMethod)){//始终使用3DES
	          return "3DES";
	      }
	      if("T-DES".equals(encryMethod)){
	          return "3DES";
	      }
	       throw new AlgorithmNotFoundException("此算法无效！");
	    }



  public byte[] encrypt(byte[] plaindata, X509CertificateStructure cert)
    throws EncryptAlgException, EncryptDataException, EncryptKeyException, WriteEnvDataException
  {
    // Version 0 is used for both the EnvelopedData and the RecipientInfo.
    DERObject version = new DERInteger(0);

    DERObject recpientver = new DERInteger(0);
     org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber isAndSN =
     new org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber());
    // Pairs the elliptic-curve public-key OID with a fixed parameter OID; decrypt never reads this
    // field back.
    AlgorithmIdentifier derAlgEncKey = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,new DERObjectIdentifier("1.2.156.10197.1.301.3"));
    KeyGenerator kg = null;
    try
    {
      kg = KeyGenerator.getInstance("DESede");
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new EncryptAlgException("AlgException");
    }
    SecretKey key = kg.generateKey();
    // A DESede key from KeyGenerator encodes to 24 bytes, and these are the bytes wrapped for the
    // recipient.
    byte[] keyData = key.getEncoded();

    Cipher c = null;
    byte[] encKey = null;
    try {
        WrapCard wCard = new WrapCard();
    	encKey = wCard.sm2Encrypt(cert, keyData);
    }
    catch (Exception ex)
    {   ex.printStackTrace();
      throw new EncryptKeyException("enc key exception ," + ex.getMessage());
    }
    DEROctetString derEncKey = new DEROctetString(encKey);
    DERConstructedSequence recipientInfo = new DERConstructedSequence();
    recipientInfo.addObject(recpientver);
    recipientInfo.addObject(isAndSN);
    recipientInfo.addObject(derAlgEncKey);
    recipientInfo.addObject(derEncKey);
    // The SET holds exactly one RecipientInfo, which matches decrypt reading only index 0.
    DERSet recipientInfos = new DERSet(recipientInfo);
    DERObjectIdentifier contentType = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.1");

     byte[] iv = new byte[IV_LENGTH];
     SecureRandom ivRandom = new SecureRandom();
     ivRandom.nextBytes(iv);
     DERObject derParam = null;
     DERObject sIV =  new DEROctetString(iv);
     // The IV is read back out of algID, so the IV given to the cipher is the same value encoded
     // in the output.
     AlgorithmIdentifier algID = new AlgorithmIdentifier(new DERObjectIdentifier(ID_DESEDE), sIV);
     derParam = (DERObject) algID.getParameters();
     IvParameterSpec param = null;
    if(derParam != null){
      param = new IvParameterSpec(((DEROctetString)derParam).getOctets());
    }

    byte[] encdata = null;
    try {
      c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, key,param);
      // PKCS5 padding rounds up to the next multiple of 8, so the 14-byte "This is a Test" becomes
      // 16 bytes and a 16-byte input becomes 24.
      encdata = c.doFinal(plaindata);
    } catch (Exception ex) {
      throw new EncryptDataException("encrypt data error");
    }

    // decrypt later reads this content back using the item's offset and length.
    DEROctetString_ encContent = new DEROctetString_(encdata);
    DERConstructedSequence cont = new DERConstructedSequence();
    cont.addObject(contentType);
    cont.addObject(algID);
    cont.addObject(encContent);
    DERConstructedSequence env = new DERConstructedSequence();
    env.addObject(version);
    env.addObject(recipientInfos);
    env.addObject(cont);
    String envdatatype = "1.2.156.10197.6.1.4.2.3";
    DERConstructedSequence p7 = new DERConstructedSequence();
    p7.addObject(new DERObjectIdentifier(envdatatype));
    // The explicit tag 0 gives SEQUENCE { content-type OID, [0] { version, recipientInfos,
    // encryptedContentInfo } }.
    DERTaggedObject dtCont = new DERTaggedObject(true, 0, env);
    p7.addObject(dtCont);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DEROutputStream dout = new DEROutputStream(baos);
    try {
      dout.writeObject(p7);
    } catch (IOException ex) {
      throw new WriteEnvDataException("write Envelop Data Error!");
    }
    byte[] bs = baos.toByteArray();
    try {
      // A close failure is ignored because the bytes have already been copied out.
      baos.close();
    }
    catch (IOException ex1)
    {
    }
    return bs;
  }

  public static void main(String[] args)
  {
    // The "BC" keystore lookup below only succeeds after this registration.
    Security.addProvider(new BouncyCastleProvider());
    try (FileInputStream fis = new FileInputStream("d:\\ttt.pfx"))
    {
      PKCS7EnvelopedData p7 = new PKCS7EnvelopedData();
      char[] password = { '1', '1', '1', '1', '1', '1', '1', '1' };
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(fis, password);
      Enumeration en = store.aliases();
      String pName = null; String pNameCert = null;

      // Each matching alias overwrites the previous one, so the last key entry and the last
      // certificate entry found are kept.
      while (en.hasMoreElements()) {
        String n = (String)en.nextElement();

        if (store.isKeyEntry(n)) {
          pName = n;
        }
        if (store.isCertificateEntry(n)) {
          pNameCert = n;
        }

      }

       X509Certificate cert = (X509Certificate)store.getCertificate(pName);
      // The key entry is read with an empty password, separate from the store password.
      PrivateKey prik = (PrivateKey)store.getKey(pName, "".toCharArray());
      byte[] plainData = "This is a Test".getBytes();
      byte[] env = null;
      // Repeats the encryption 100 times and keeps only the final envelope for writing.
      for (int i = 0; i < 100; i++) {
        env = p7.encrypt(plainData, cert, RC4);
      }
      FileOutputStream fos = new FileOutputStream("d:\\testenv.dat");
      fos.write(env);
      fos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
   /**
    * Returns true if the strings are equal, or if DN1 equals JKSDN after each comma-separated part
    * is trimmed and rejoined with bare commas. For example, "CN=a, O=b" becomes "CN=a,O=b". A null
    * argument returns false.
    */
   public static boolean compereDN(String DN1,String JKSDN){
  		if(DN1 != null && JKSDN !=null){
  			if(DN1.equals(JKSDN)){
  				return true;
  				}
  			else{
  				String[] temp = JKSDN.split(",");
  				String turnDN = temp[0].trim();
  				for(int i=1; i<=temp.length -1; i++)
  				{
  					turnDN = turnDN + "," + temp[i].trim();
  				}
   				if(DN1.equals(turnDN)){
   					return true;
   				}
  				else{
  					return false;
  				}
  			}
  		}
  		else{
  			return false;
  		}
  	}



}
