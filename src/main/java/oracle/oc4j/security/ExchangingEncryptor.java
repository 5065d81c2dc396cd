package oracle.oc4j.security;

import com.dorbevel.util.SecurityProperties;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.j2ee.util.CustomerLogger;

/**
 * Encrypts values with a key agreed by Diffie-Hellman: each side sends its local public key,
 * sets the other's as the remote one, and can then decrypt what the other encrypted.
 * <p>
 * Both sides make their key pairs independently, so the groups are fixed here rather than left
 * to the platform: a 512-bit safe prime and the 1024-bit group of RFC 2409, generator 2 (the groups
 * Java 17 picks for these sizes). The cipher key is taken from the leading bytes of the shared
 * secret, as the platform no longer derives keys other than TLS ones from it.
 */
public class ExchangingEncryptor
{
  private static final BigInteger P512 = new BigInteger(
    "ffffffffffffffff8b479b3a6e8de86c294188f0bf2cd86cdb950adb36d0f61f" +
    "d51e46f69c99ed95abe5a7bbb230a6ed1d0b4506b5317284ffffffffffffffff", 16);
  private static final BigInteger P1024 = new BigInteger(
    "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74" +
    "020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f1437" +
    "4fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7ed" +
    "ee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff", 16);
  private static final BigInteger G = BigInteger.valueOf(2);

  private final String m_algorithm;
  private final KeyPair m_keyPair;
  /**
   * Null until setRemotePublicKey succeeds, so getCipher needs the exchange done first.
   */
  private SecretKey m_key;

  private ExchangingEncryptor(String algorithm, KeyPair keyPair)
  {
    m_algorithm = algorithm;
    m_keyPair = keyPair;
  }

  /**
   * Makes a key pair of keyexch.bitlen bits (512 or 1024; any other value is logged and 512 used)
   * for the cipher named by encryption.alg.
   */
  public static ExchangingEncryptor create() throws CryptoException
  {
    int bitLength = SecurityProperties.getKeyExchangeBitLen();
    if (512 != bitLength && 1024 != bitLength)
    {
      CustomerLogger.getLogger(CustomerLogger.SECURITY_LOGGER_NAME, "oracle.j2ee.security.SecurityMessageBundle")
        .log(Level.WARNING, "J2EE SECUR-00020", String.valueOf(bitLength));
      // The length picks the group, so both sides must end up with the same length for the
      // agreement to work.
      bitLength = 512;
    }
    try
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
      // Only the two fixed groups are ever used: 1024 picks P1024, and every other value, which is
      // 512 after the check above, picks P512.
      generator.initialize(new DHParameterSpec(1024 == bitLength ? P1024 : P512, G));
      return new ExchangingEncryptor(SecurityProperties.getEncryptionAlgorithm(), generator.generateKeyPair());
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException("cannot create a " + bitLength + "-bit key pair", e);
    }
  }

  public byte[] getLocalPublicKey()
  {
    // The X.509 encoding, which is the form setRemotePublicKey expects from the other side.
    return m_keyPair.getPublic().getEncoded();
  }

  /**
   * Agrees the cipher key with the other side's encoded public key.
   */
  public void setRemotePublicKey(byte[] remoteKey) throws CryptoException
  {
    try
    {
      PublicKey publicKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(remoteKey));
      KeyAgreement agreement = KeyAgreement.getInstance("DH");
      agreement.init(m_keyPair.getPrivate());
      // With two parties, the phase with the remote key is the last one.
      agreement.doPhase(publicKey, true);
      byte[] secret = agreement.generateSecret();
      // A transformation such as "AES/CBC/PKCS5Padding" is keyed by its part before the first
      // slash, "AES"; a bare name is used whole.
      String keyAlgorithm = m_algorithm.indexOf('/') < 0 ? m_algorithm : m_algorithm.substring(0, m_algorithm.indexOf('/'));
      // Uses the leading bytes of the secret: AES with a 128-byte secret from the 1024-bit group
      // takes bytes 0 to 31.
      m_key = new SecretKeySpec(secret, 0, getKeyLength(keyAlgorithm, secret.length), keyAlgorithm);
    }
    catch (Exception e)
    {
      // Every failure, a malformed remote key included, is wrapped so callers handle one exception
      // type.
      throw new CryptoException("key exchange failed: " + e.getMessage(), e);
    }
  }

  /**
   * The key length in bytes for the cipher: DES 8, DESede 24, AES 32, Blowfish 56, otherwise the
   * whole secret.
   */
  static int getKeyLength(String keyAlgorithm, int secretLength)
  {
    int length = secretLength;
    if (keyAlgorithm.equalsIgnoreCase("DES"))
      length = 8;
    else if (keyAlgorithm.equalsIgnoreCase("DESede"))
      length = 24;
    else if (keyAlgorithm.equalsIgnoreCase("AES"))
      length = 32;
    else if (keyAlgorithm.equalsIgnoreCase("Blowfish"))
      length = 56;
    // Never more than the secret holds, so SecretKeySpec is never asked to read past the array's
    // end.
    return Math.min(length, secretLength);
  }

  public byte[] getEncryptedValue(String value) throws CryptoException
  {
    try
    {
      // UTF-8 on both sides lets any string survive the round trip.
      return getCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8"));
    }
    catch (Exception e)
    {
      throw new CryptoException("encryption failed: " + e.getMessage(), e);
    }
  }

  public String getDecryptedValue(byte[] value) throws CryptoException
  {
    try
    {
      return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(value), "UTF-8");
    }
    catch (Exception e)
    {
      throw new CryptoException("decryption failed: " + e.getMessage(), e);
    }
  }

  private Cipher getCipher(int mode) throws GeneralSecurityException
  {
    // A new cipher on every call, so no cipher state is shared between calls.
    Cipher cipher = Cipher.getInstance(m_algorithm);
    cipher.init(mode, m_key);
    return cipher;
  }
}
