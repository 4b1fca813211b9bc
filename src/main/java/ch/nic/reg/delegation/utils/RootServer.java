/*
 * Supplies a fixed starting set of root name servers, each a Nameserver built from a fully
 * qualified name with a trailing dot, one IPv4 literal and, for some, one IPv6 literal. A new list
 * is built on every call, so each caller gets its own list to change.
 */
package ch.nic.reg.delegation.utils;

import ch.nic.reg.delegation.Nameserver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class RootServer {
	
	/**
	 * Builds the list of root name servers with their addresses. A server
	 * whose entry fails to build is left out of the list.
	 */
	public static List<Nameserver> getRootServer() {
		// Entries are added in order from A to M, so callers that walk the list try the servers in
		// that order.
		List<Nameserver> root = new ArrayList<Nameserver>();
		// Each server has its own try block, so an exception from the constructor or from either
		// addAddress call drops only that server. Because the add comes last, a failure on a
		// second address also discards the first one.
		try {
			Nameserver a = new Nameserver("A.ROOT-SERVERS.NET.");
			// getByName given an IP literal only parses it and does no DNS lookup, so the list can
			// be built before any resolver is usable.
			a.addAddress(InetAddress.getByName("198.41.0.4"));
			// Servers given a second, IPv6 address hold both, so callers can choose an address by
			// family.
			a.addAddress(InetAddress.getByName("2001:503:BA3E::2:30"));
			root.add(a);
		} catch (Exception e) {
		}

		try {
			Nameserver b = new Nameserver("B.ROOT-SERVERS.NET.");
			b.addAddress(InetAddress.getByName("192.228.79.201"));
			root.add(b);
		} catch (Exception e) {
		}

		try {
			Nameserver c = new Nameserver("C.ROOT-SERVERS.NET.");
			c.addAddress(InetAddress.getByName("192.33.4.12"));
			root.add(c);
		} catch (Exception e) {
		}

		try {
			Nameserver d = new Nameserver("D.ROOT-SERVERS.NET.");
			d.addAddress(InetAddress.getByName("128.8.10.90"));
			root.add(d);
		} catch (Exception e) {
		}

		try {
			Nameserver e = new Nameserver("E.ROOT-SERVERS.NET.");
			e.addAddress(InetAddress.getByName("192.203.230.10"));
			root.add(e);
		} catch (Exception e2) {
		}

		try {
			Nameserver f = new Nameserver("F.ROOT-SERVERS.NET.");
			f.addAddress(InetAddress.getByName("192.5.5.241"));
			f.addAddress(InetAddress.getByName("2001:500:2F::F"));
			root.add(f);
		} catch (Exception e) {
		}

		try {
			Nameserver g = new Nameserver("G.ROOT-SERVERS.NET.");
			g.addAddress(InetAddress.getByName("192.112.36.4"));
			root.add(g);
		} catch (Exception e) {
		}

		try {
			Nameserver h = new Nameserver("H.ROOT-SERVERS.NET.");
			h.addAddress(InetAddress.getByName("128.63.2.53"));
			h.addAddress(InetAddress.getByName("2001:500:1::803F:235"));
			root.add(h);
		} catch (Exception e) {
		}

		try {
			Nameserver i = new Nameserver("I.ROOT-SERVERS.NET.");
			i.addAddress(InetAddress.getByName("192.36.148.17"));
			root.add(i);
		} catch (Exception e) {
		}

		try {
			Nameserver j = new Nameserver("J.ROOT-SERVERS.NET.");
			j.addAddress(InetAddress.getByName("192.58.128.30"));
			j.addAddress(InetAddress.getByName("2001:503:C27::2:30"));
			root.add(j);
		} catch (Exception e) {
		}

		try {
			Nameserver k = new Nameserver("K.ROOT-SERVERS.NET.");
			k.addAddress(InetAddress.getByName("193.0.14.129"));
			k.addAddress(InetAddress.getByName("2001:7FD::1"));
			root.add(k);
		} catch (Exception e) {
		}

		try {
			Nameserver l = new Nameserver("L.ROOT-SERVERS.NET.");
			l.addAddress(InetAddress.getByName("199.7.83.42"));
			l.addAddress(InetAddress.getByName("2001:500:3::42"));
			root.add(l);
		} catch (Exception e) {
		}

		try {
			Nameserver m = new Nameserver("M.ROOT-SERVERS.NET.");
			m.addAddress(InetAddress.getByName("202.12.27.33"));
			m.addAddress(InetAddress.getByName("2001:DC3::35"));
			root.add(m);
		} catch (Exception e) {
		}
		// The list holds thirteen entries when nothing throws, fewer otherwise, and may be empty
		// but is never null.
		return root;
	}
}
