/*
 * Checks, against the local world, what Zone and Nameserver look up. For a zone that is its NS set
 * with and without addresses, its DNSKEYs asked of its nameservers and its DS records asked of the
 * parent. For a nameserver it is its addresses, looked up directly or from the root. Expected tags
 * come from the key files the world wrote, so the test follows whatever keys the world made.
 */
package ch.nic.reg.delegation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;

/** The lookups of a zone and of a nameserver, against the world. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void nameserversWithAndWithoutTheirAddresses() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));

        List<Nameserver> resolved = zone.getNameserverByResolver();
        // Sorting makes the comparison independent of answer order. The expected nameservers carry
        // no addresses yet compare equal, so equality here ignores addresses.
        Collections.sort(resolved);
        assertEquals(Arrays.asList(World.nameserver("ns1.test"), World.nameserver("ns2.test")), resolved);
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.3")), resolved.get(0).getAdresses());
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.4")), resolved.get(1).getAdresses());

        // With false as the second argument, the nameservers come back without addresses.
        for (Nameserver ns : zone.getNameserverByResolver(ResolverFactory.getDefaultResolver(), false)) {
            assertTrue(ns.getAdresses().isEmpty());
        }
        // a name that doesn't exist has no nameservers
        assertTrue(new Zone(Name.fromString("nowhere.test.")).getNameserverByResolver().isEmpty());
    }

    @Test
    public void keysFromTheNameserversAndDSFromTheParent() throws Exception {
        Zone zone = World.zone();

        // Both lists of tags are sorted so that only the set is compared. The zone must list
        // exactly the world's KSK and ZSK.
        List<Integer> tags = new ArrayList<Integer>();
        for (DNSKey key : zone.getDNSKeyByResolver(ResolverFactory.getResolverByNamserver(zone.getNameserver()))) {
            tags.add(key.getKeyID());
        }
        Collections.sort(tags);
        List<Integer> world = Arrays.asList(World.key(true).getFootprint(), World.key(false).getFootprint());
        Collections.sort(world);
        assertEquals(world, tags);

        List<Integer> digests = new ArrayList<Integer>();
        // Every DS must point at the KSK, and the digest types must be exactly 1 and 2, one SHA-1
        // and one SHA-256 DS.
        for (DSRecord ds : zone.getDSByResolver()) {
            assertEquals(World.key(true).getFootprint(), ds.getFootprint());
            digests.add(ds.getDigestID());
        }
        Collections.sort(digests);
        assertEquals(Arrays.asList(1, 2), digests);
    }

    @Test
    public void aNameserverFollowsTheRootsReferral() throws Exception {
        Nameserver ns = World.nameserver("ns2.test");
        // The lookup without a resolver argument uses the standard resolver set in setUp.
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.4")), ns.getAddressesByResolver());

        // the root server of the world answers with a referral to test.'s nameservers
        Nameserver referred = World.nameserver("ns1.test");
        List<InetAddress> addresses = referred.getAddressesByResolver(
                ResolverFactory.getResolverByAddress(InetAddress.getByName("127.0.0.2")));
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.3")), addresses);
    }
}
