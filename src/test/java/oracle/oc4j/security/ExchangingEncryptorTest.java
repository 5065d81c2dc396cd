/*
 * Tests Diffie-Hellman key agreement between two ExchangingEncryptor instances followed by
 * symmetric encryption with the agreed key. The system properties keyexch.bitlen and
 * encryption.alg select the group size and the cipher, and create() reads them at that moment. The
 * @After method clears both properties so that one test's settings never reach another. exchange()
 * builds a matched pair that every round-trip check relies on.
 */
package oracle.oc4j.security;

import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.After;
import org.junit.Test;

public class ExchangingEncryptorTest {
    @After
    public void clear() {
        System.clearProperty("keyexch.bitlen");
        System.clearProperty("encryption.alg");
    }

    /**
     * Each side needs the other's public key before it can encrypt or decrypt, so both directions
     * are set before the pair is returned.
     */
    private static ExchangingEncryptor[] exchange() throws Exception {
        ExchangingEncryptor a = ExchangingEncryptor.create();
        ExchangingEncryptor b = ExchangingEncryptor.create();
        a.setRemotePublicKey(b.getLocalPublicKey());
        b.setRemotePublicKey(a.getLocalPublicKey());
        return new ExchangingEncryptor[] { a, b };
    }

    private static int bits(ExchangingEncryptor encryptor) throws Exception {
        // The local public key comes as X.509-encoded bytes; decoding them as a DH key exposes the
        // group's prime, and the prime's bit length is the group size.
        DHPublicKey key = (DHPublicKey) KeyFactory.getInstance("DH")
                .generatePublic(new X509EncodedKeySpec(encryptor.getLocalPublicKey()));
        return key.getParams().getP().bitLength();
    }

    @Test
    public void oneSideDecryptsWhatTheOtherEncrypted() throws Exception {
        ExchangingEncryptor[] pair = exchange();
        // With no keyexch.bitlen set, the group size defaults to 512.
        assertEquals(512, bits(pair[0]));
        // The five-character value includes a non-ASCII character that must survive the round
        // trip, and it still fits in a single 8-byte block.
        byte[] encrypted = pair[0].getEncryptedValue("s3cr\u00e9");
        assertEquals(8, encrypted.length); // one DES block
        assertEquals("s3cr\u00e9", pair[1].getDecryptedValue(encrypted));
        assertEquals("back", pair[0].getDecryptedValue(pair[1].getEncryptedValue("back")));
    }

    @Test
    public void theBitLengthIs512Or1024AndOtherValuesAreLogged() throws Exception {
        System.setProperty("keyexch.bitlen", "1024");
        ExchangingEncryptor[] pair = exchange();
        assertEquals(1024, bits(pair[0]));
        // A 1024-bit pair must still agree on a working key.
        assertEquals("x", pair[1].getDecryptedValue(pair[0].getEncryptedValue("x")));

        // The handler collects every record the security logger publishes while it is attached.
        final List records = new ArrayList();
        Logger logger = Logger.getLogger("oracle.j2ee.security.oc4j");
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            System.setProperty("keyexch.bitlen", "768");
            // 768 is neither 512 nor 1024, so create() falls back to 512 and logs exactly one
            // record whose first parameter is the rejected value.
            assertEquals(512, bits(ExchangingEncryptor.create()));
        } finally {
            // Removing the handler in finally keeps it off the process-wide logger even if the
            // assertion fails.
            logger.removeHandler(handler);
        }
        assertEquals(1, records.size());
        LogRecord record = (LogRecord) records.get(0);
        assertEquals("J2EE SECUR-00020", record.getMessage());
        assertEquals("768", record.getParameters()[0]);
    }

    @Test
    public void encryptionAlgPicksTheCipher() throws Exception {
        System.setProperty("encryption.alg", "AES");
        ExchangingEncryptor[] pair = exchange();
        byte[] encrypted = pair[0].getEncryptedValue("s3cret");
        // A 6-byte value becomes one 16-byte block under AES.
        assertEquals(16, encrypted.length); // one AES block
        assertEquals("s3cret", pair[1].getDecryptedValue(encrypted));

        System.setProperty("encryption.alg", "NoSuchCipher");
        try {
            // The CryptoException may come from either the exchange or the encryption, because
            // both calls are inside the try.
            exchange()[0].getEncryptedValue("s3cret");
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void keysOfOtherGroupsOrNoKeyAreCryptoExceptions() throws Exception {
        // small is created before the property is set, so it uses 512 bits, while large uses 1024.
        ExchangingEncryptor small = ExchangingEncryptor.create();
        System.setProperty("keyexch.bitlen", "1024");
        ExchangingEncryptor large = ExchangingEncryptor.create();
        try {
            // A public key from a different DH group is rejected with CryptoException.
            small.setRemotePublicKey(large.getLocalPublicKey());
            fail();
        } catch (CryptoException expected) {
        }
        try {
            large.setRemotePublicKey(new byte[] { 1, 2, 3 });
            fail();
        } catch (CryptoException expected) {
        }
        try {
            // large never received a valid remote key, so it has nothing to encrypt with.
            large.getEncryptedValue("no key agreed");
            fail();
        } catch (CryptoException expected) {
        }
    }
}
