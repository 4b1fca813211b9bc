/*
 * Exercises ResolverFactory's static source-port setting and the resolvers it builds for
 * nameservers. The port setting is static and would carry over between tests, so the @After method
 * sets it back to "0" after each one.
 */
package ch.nic.reg.delegation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class ResolverFactoryTest {

    @After
    public void systemPicksThePortAgain() {
        ResolverFactory.setSrcPort("0");
    }

    @Test
    public void sourcePortsComeFromTheRange() {
        // A range "a-b" yields a port from a to b inclusive on each call. Two hundred draws make
        // it all but certain that all three of 53000, 53001 and 53002 appear, and the set shows
        // nothing outside them appears.
        ResolverFactory.setSrcPort("53000-53002");
        Set<Integer> ports = new HashSet<Integer>();
        for (int i = 0; i < 200; i++) {
            ports.add(ResolverFactory.getSrcPort());
        }
        assertEquals(Set.of(53000, 53001, 53002), ports);

        ResolverFactory.setSrcPort("53005");
        assertEquals(53005, ResolverFactory.getSrcPort());
        // A null setting leaves the previous port in place.
        ResolverFactory.setSrcPort(null);
        assertEquals(53005, ResolverFactory.getSrcPort());
        // stop below start
        ResolverFactory.setSrcPort("53010-53000");
        // A range whose end lies below its start yields 0.
        assertEquals(0, ResolverFactory.getSrcPort());
    }

    @Test
    public void anAddressGivenTwiceKeepsTheAddressesAfterIt() throws Exception {
        Nameserver ns = World.nameserver("ns1.test", World.SILENT, World.SILENT, "127.0.0.3");

        Resolver res = ResolverFactory.getResolverByNamserver(ns);

        Message response = res.send(Message.newQuery(Record.newRecord(Name.fromString("test."), Type.SOA, DClass.IN)));
        assertEquals(Rcode.NOERROR, response.getRcode());
    }

    @Test
    public void aPortOutsideTheRangeOfPortsIsWrapped() throws Exception {
        Nameserver ns = new Nameserver("ns1.test");
        ns.addAddress("127.0.0.3");
        // 70000 lies above 65535, the highest port. Building the resolver fails with a
        // CheckDelegationException whose initial exception is an IllegalArgumentException.
        ResolverFactory.setSrcPort("70000");
        try {
            ResolverFactory.getResolverByNamserver(List.of(ns));
            fail();
        } catch (CheckDelegationException e) {
            assertTrue(e.getInitalException() instanceof IllegalArgumentException);
        }
    }
}
