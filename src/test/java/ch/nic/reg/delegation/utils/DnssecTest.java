/*
 * Checks Dnssec's key and signature verification against World's signed test zone. Each key lookup
 * is compared as a sorted list of key tags, so the order in which Dnssec returns keys does not
 * matter. worldTags holds the footprints of World's two keys. Verification is tried both through
 * the resolver and through the zone's own nameservers.
 */
package ch.nic.reg.delegation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.nic.reg.delegation.DNSKey;
import ch.nic.reg.delegation.World;
import ch.nic.reg.delegation.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class DnssecTest {
    private List<Integer> worldTags;

    @Before
    public void setUp() throws Exception {
        World.useResolver();
        worldTags = new ArrayList<Integer>();
        worldTags.add(World.key(true).getFootprint());
        worldTags.add(World.key(false).getFootprint());
        // Sorted once here, to match the sorted output of tags().
        Collections.sort(worldTags);
    }

    @Test
    public void keysVerifiedByTheKsk() throws Exception {
        DNSKEYRecord ksk = World.key(true);
        // through the resolver, and through the zone's own nameservers
        assertEquals(worldTags, tags(Dnssec.getVerifiedKeyByKey(ksk)));
        assertEquals(worldTags, tags(Dnssec.getVerifiedKeyByKey(World.zone(), new DNSKey(ksk))));

        // Flipping the lowest bit of the last key byte gives a key that signs nothing in the zone,
        // so no key is verified by it.
        byte[] other = ksk.getKey().clone();
        other[other.length - 1] ^= 1;
        assertTrue(Dnssec.getVerifiedKeyByKey(World.zone(), new DNSKey(3, 257, 5, other)).isEmpty());
    }

    @Test
    public void keysVerifiedByTheParentsDS() throws Exception {
        DSRecord ds = World.zone().getDSByResolver().get(0);
        assertEquals(worldTags, tags(Dnssec.getVerifiedKeyByDs(ds)));

        // The owner, key tag and algorithm are the same as the real DS, but the digest does not
        // match the key, so no key verifies.
        DSRecord wrong = new DSRecord(ds.getName(), DClass.IN, 0, ds.getFootprint(), ds.getAlgorithm(),
                DSRecord.SHA256_DIGEST_ID, new byte[32]);
        assertTrue(Dnssec.getVerifiedKeyByDs(World.zone(), wrong).isEmpty());
    }

    @Test
    public void signaturesVerifiedByTheZonesKeys() throws Exception {
        Zone zone = World.signed(World.zone());
        Record soa = Record.newRecord(zone.getName(), Type.SOA, DClass.IN);

        assertTrue(Dnssec.verifySig(zone, soa));
        // With the zone's key list emptied, the same SOA no longer verifies, so verifySig takes
        // its keys from the zone.
        zone.setDNSKey(new ArrayList<DNSKey>());
        assertFalse(Dnssec.verifySig(zone, soa));
    }

    /**
     * Collects the key IDs sorted ascending, for comparing with worldTags.
     */
    private static List<Integer> tags(List<DNSKey> keys) {
        List<Integer> tags = new ArrayList<Integer>();
        for (DNSKey key : keys) {
            tags.add(key.getKeyID());
        }
        Collections.sort(tags);
        return tags;
    }
}
