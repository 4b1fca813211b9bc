/*
 * Checks DNSKey against the published example key. It covers the key tag, the zone and SEP flags,
 * and the SHA-1 and SHA-256 DS digests derived for an owner name. It also covers the RSA/MD5 rule
 * for the tag and how a DNSKey compares with other keys and with KeySetEntry.
 */
package ch.nic.reg.delegation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.nic.reg.delegation.utils.KeySetEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.utils.base16;
import org.xbill.DNS.utils.base64;

@RunWith(RobolectricTestRunner.class)
public class DNSKeyTest {
    /** The DNSKEY of dskey.example.com. in RFC 4034 section 5.4 (key tag 60485). */
    private static final byte[] KEY = base64.fromString("AQOeiiR0GOMYkDshWoSKz9XzfwJr1AYtsmx3TGkJaNXVbfi/"
            + "2pHm822aJ5iI9BMzNXxeYCmZDRD99WYwYqUSdjMmmAphXdvxegXd/M5+X7OrzKBaMbCVdFLU"
            + "Uh6DhweJBjEVv5f2wwjM9XzcnOf+EPbtG9DMBmADjFDc2w/rljwvFw==");

    @Test
    public void keyTagAndDSDigestsFollowTheRfcExample() throws Exception {
        // The arguments are protocol 3, flags 256, algorithm 5 and the raw key bytes.
        DNSKey key = new DNSKey(3, 256, 5, KEY);
        Name owner = Name.fromString("dskey.example.com.");

        assertEquals(60485, key.getKeyID());
        // Flags 256 set only the zone-key bit, so the key is a zone key but not a SEP key. Flags
        // 257 add the SEP bit.
        assertTrue(key.isZoneKey());
        assertFalse(key.isSEPKey());
        DSRecord sha1 = key.getDSRecord(owner, DSRecord.SHA1_DIGEST_ID);
        // The DS carries the key's tag as its footprint. The digest is taken over the owner name
        // together with the key's data, so the owner passed in changes the result.
        assertEquals(60485, sha1.getFootprint());
        assertArrayEquals(base16.fromString("2BB183AF5F22588179A53B0A98631FAD1A292118"), sha1.getDigest());
        // RFC 4509 section 2.2.1 gives the SHA-256 DS of the same key
        assertArrayEquals(base16.fromString("D4B7D520E7BB5F0F67674A0CCEB1E3E0614B93C4F9E99B8383F6A1E4469DA50A"),
                key.getDSRecord(owner, DSRecord.SHA256_DIGEST_ID).getDigest());
    }

    @Test
    public void rsaMd5KeyTagIsTakenFromTheKeyBytes() {
        // For algorithm 1 the tag is not a checksum. It is the 16 bits read big-endian from the
        // third-last and second-last key bytes, which is exactly what the assertion computes.
        DNSKey key = new DNSKey(3, 257, 1, KEY);

        assertEquals(((KEY[KEY.length - 3] & 0xFF) << 8) + (KEY[KEY.length - 2] & 0xFF), key.getKeyID());
        // Flags 257 carry the SEP bit whatever the algorithm.
        assertTrue(key.isSEPKey());
    }

    @Test
    public void equalityWithKeysAndKeySetEntries() {
        DNSKey zsk = new DNSKey(3, 256, 5, KEY);

        // Equality goes by the key bytes, not the array instance, so a clone compares equal.
        assertEquals(zsk, new DNSKey(3, 256, 5, KEY.clone()));
        // another flag gives another key tag, so a DNSKey with other flags is another key
        assertFalse(zsk.equals(new DNSKey(3, 257, 5, KEY)));
        // A KeySetEntry is built from tag, protocol and algorithm (here 60485, 3 and 5) and
        // matches only when all three agree. A different algorithm or protocol breaks the match,
        // and the comparison holds in both directions.
        assertTrue(zsk.equals(new KeySetEntry(60485, 3, 5)));
        assertFalse(zsk.equals(new KeySetEntry(60485, 3, 8)));
        assertFalse(zsk.equals(new KeySetEntry(60485, 2, 5)));
        assertTrue(new KeySetEntry(60485, 3, 5).equals(zsk));
    }
}
