/*
 * Checks that RootServer.getRootServer returns the thirteen root servers in letter order with
 * their addresses, and that each call builds a new list.
 */
package ch.nic.reg.delegation.utils;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.Nameserver;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads the list only: no query is ever sent to a root server. */
@RunWith(RobolectricTestRunner.class)
public class RootServerTest {

    @Test
    public void listsTheThirteenRootServersWithTheirAddresses() throws Exception {
        List<Nameserver> root = RootServer.getRootServer();

        assertEquals(13, root.size());
        for (int i = 0; i < 13; i++) {
            // Index 0 gives A and index 12 gives M. Names are absolute, with the trailing dot.
            assertEquals((char) ('A' + i) + ".ROOT-SERVERS.NET.", root.get(i).getName().toString());
        }
        // The first server lists its IPv4 address before its IPv6 one, while the second has only
        // an IPv4 address.
        assertEquals(Arrays.asList(InetAddress.getByName("198.41.0.4"), InetAddress.getByName("2001:503:BA3E::2:30")),
                root.get(0).getAdresses());
        assertEquals(Arrays.asList(InetAddress.getByName("192.228.79.201")), root.get(1).getAdresses());
        // a new list each call, so a caller may change it
        root.clear();
        assertEquals(13, RootServer.getRootServer().size());
    }
}
