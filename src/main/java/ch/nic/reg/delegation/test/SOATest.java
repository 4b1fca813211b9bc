/*
 * Queries every usable address of every nameserver for the zone's SOA record, then runs three
 * checks over the answers. getSOA fills the soa map with each authoritative answer that holds an
 * SOA, keyed by "name (address)". performTest runs the other checks only when that map is
 * non-empty, and those checks read the map rather than querying again, so getSOA must run first.
 * Each check also calls getSOA itself when it finds the map empty.
 */
package ch.nic.reg.delegation.test;

import android.util.Log;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.Nameserver;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class SOATest implements Test {

	private Map<String, Message> soa = new HashMap<String, Message>();

	@Override
	public List<Result> performTest(Zone zone) {

		List<Result> results = new ArrayList<Result>();

		results.add(getSOA(zone));
		if (!soa.isEmpty()) {
			results.add(SOAconsitency(zone));
			results.add(oneSOA(zone));
			results.add(SOArname(zone));
		}

		return results;
	}

	/**
	 * Get the SOA of the zone and store every answer in class-field keyed by
	 * nameserver-name + address.
	 */
	public Result getSOA(Zone zone) {
		// Passes unless some address fails. Each failure sets severity 3, overwrites the
		// description with its own failure kind and appends that address, so the parameters can
		// mix failure kinds while only the last kind is named.
		Result result = new Result("SOA:GET-SOA", 0,
				"checkdelegation.soa.getsoa.ok");
		Resolver res;
		// answers of a zone asked before by this instance are not this zone's
		soa.clear();

		// Iterate through every nameserver, and query it for SOA-Record
		for (Nameserver ns : zone.getNameserver()) {
			// Iterate through every address and query it for SOA-Record
			for (InetAddress ip : ns.getAdresses()) {

				// stop with this nameserver if the address is not usable
				if (!ResolverFactory.isAddressUsable(ip))
					break;

				try {

					// Each address gets its own resolver, so every server's answer is stored under
					// its own key.
					res = ResolverFactory.getResolverByAddress(ip);

					Record rec = Record.newRecord(zone.getName(), Type.SOA,
							DClass.IN);
					Message query = Message.newQuery(rec);
					Message response = res.send(query);
					if (zone.getDebug()) {
						Log.d("checkdelegation", "getSOAByResolver: " + response);
					}
					if (response.getHeader().getRcode() == Rcode.NOERROR) {
						// A non-authoritative answer is not stored, so it never takes part in the
						// consistency, count or RNAME checks.
						if (response.getHeader().getFlag(Flags.AA)) {
							for (Record entry : response
									.getSectionArray(Section.ANSWER)) {
								// The whole message is stored once per SOA record found; with
								// several SOA records the same key is just set again to the same
								// message.
								if (entry.getType() == Type.SOA) {
									soa.put(
											ns.getNameAsString() + " ("
													+ ip.getHostAddress() + ")",
											response);
								}
							}
						} else {
							result.setDescription("checkdelegation.soa.getsoa.no_aa");
							result.setSeverity(3);
							result.addParameter(ns.getNameAsString() + " ("
									+ ip.getHostAddress() + ")");
						}
					} else {
						result.setDescription("checkdelegation.soa.getsoa.no_response");
						result.setSeverity(3);
						result.addParameter(ns.getNameAsString() + " ("
								+ ip.getHostAddress() + ")");
					}

				} catch (UnknownHostException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.setSeverity(3);
					result.addParameter(ns.getNameAsString() + " ("
							+ ip.getHostAddress() + ")");
				} catch (TextParseException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.setSeverity(3);
					result.addParameter(ns.getNameAsString() + " ("
							+ ip.getHostAddress() + ")");
				} catch (IOException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.setSeverity(3);
					result.addParameter(ns.getNameAsString() + " ("
							+ ip.getHostAddress() + ")");
				} catch (CheckDelegationException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.setSeverity(3);
					result.addParameter(ns.getNameAsString() + " ("
							+ ip.getHostAddress() + ")");
				}
			}
		}

		// Covers the case where nothing was stored yet no address failed, for example no
		// nameservers, every address unusable, or authoritative answers without an SOA record. The
		// whole nameserver list then becomes the parameter.
		if (soa.size() < 1 && result.getSeverity() < 3) {
			result.setDescription("checkdelegation.soa.getsoa.no_response");
			result.setSeverity(3);
			result.addParameter(zone.getNameserver().toString());
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * Check if SOA answers from resolvers are all same.
	 */
	public Result SOAconsitency(Zone zone) {

		Result result = null;

		if (soa.isEmpty())
			result = getSOA(zone);

		if (!soa.isEmpty()) {
			result = new Result("SOA:CONSISTENCY", 0,
					"checkdelegation.soa.consistency.ok");
			// Keys are whole SOA records compared by record equality, so servers that differ in
			// any SOA field, not only the serial, land in separate groups.
			Map<SOARecord, List<String>> serials = new HashMap<SOARecord, List<String>>();

			/*
			 * group the nameservers by the SOA record they answered; more
			 * than one group means the SOA is not consistent
			 */
			for (Map.Entry<String, Message> entry : soa.entrySet()) {
				Message message = entry.getValue();
				for (Record rec : message.getSectionArray(Section.ANSWER)) {
					if (rec.getType() == Type.SOA) {
						SOARecord soarec = (SOARecord) rec;
						if (!serials.containsKey(soarec)) {
							List<String> ns = new ArrayList<String>();
							ns.add(entry.getKey());
							serials.put(soarec, ns);
						} else {
							serials.get(soarec).add(entry.getKey());
						}
					}
				}
			}

			// Example: two servers answering serial 5 and one answering serial 6 give severity 2
			// with parameters like "5 @ [a (ip), b (ip)]" and "6 @ [c (ip)]", in HashMap order.
			if (serials.size() > 1) {
				result.setSeverity(2);
				result.setDescription("checkdelegation.soa.consistency.differ");

				// add every serial with the nameservers answering this serial
				for (Map.Entry<SOARecord, List<String>> entry : serials.entrySet()) {
					StringBuffer param = new StringBuffer();
					param.append(String.valueOf(entry.getKey().getSerial()));
					param.append(" @ ");
					param.append(entry.getValue().toString());
					result.addParameter(param.toString());
				}
			} else {
				// getSOA stores only answers holding an SOA record, so with a non-empty map
				// exactly one group exists here, and its serial is reported.
				result.addParameter(String.valueOf(serials.keySet().iterator()
						.next().getSerial()));
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * Check if every nameserver of the zone returns just exact one SOA.
	 * 
	 * @return OK if just one SOA, ERROR if more than one SOA
	 */
	public Result oneSOA(Zone zone) {
		Result result = null;

		if (soa.isEmpty())
			result = getSOA(zone);

		if (!soa.isEmpty()) {
			result = new Result("SOA:ONE-SOA", 0,
					"checkdelegation.soa.one_soa.ok");

			// Counts SOA records in each stored answer separately. Every answer with more than one
			// sets severity 3 and adds its key as a parameter.
			for (Map.Entry<String, Message> entry : soa.entrySet()) {
				int soacount = 0;
				Message message = entry.getValue();

				for (Record rec : message.getSectionArray(Section.ANSWER)) {
					if (rec.getType() == Type.SOA) {
						soacount++;
					}
				}

				if (soacount > 1) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.soa.one_soa.more_than_one");
					result.addParameter(entry.getKey());
				}
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * Check if the SOA of the first answering nameserver has a RNAME that
	 * looks like a valid mail address.
	 */
	public Result SOArname(Zone zone) {

		Result result = null;

		if (soa.isEmpty())
			result = getSOA(zone);

		if (!soa.isEmpty()) {
			result = new Result("SOA:RNAME", 0,
					"checkdelegation.soa.rname.ok");

			// Only the first entry in HashMap iteration order is checked, and that order need not
			// match the order the servers were queried.
			Iterator<Map.Entry<String, Message>> iterator = soa.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, Message> entry = iterator.next();

				Message message = entry.getValue();

				for (Record rec : message.getSectionArray(Section.ANSWER)) {
					if (rec.getType() == Type.SOA) {
						SOARecord soarec = (SOARecord) rec;
						Name admin;

						// Relativizing to the root drops the trailing empty label so it is not
						// joined into the address.
						if (soarec.getAdmin().isAbsolute())
							admin = soarec.getAdmin().relativize(Name.root);
						else
							admin = soarec.getAdmin();

						// first label is the local part, the rest the domain
						StringBuffer mail = new StringBuffer();
						for (int i = 0; i < admin.labels(); i++) {
							// remove possible backslash
							mail.append(admin.getLabelString(i).replace("\\.",
									"."));
							if (i == 0)
								mail.append("@");
							else if (i < admin.labels() - 1)
								mail.append(".");
						}

						if (!mail
								.toString()
								.toLowerCase()
								.matches(
										"^[a-z0-9._%\\-]+@[a-z0-9._%\\-]+\\.[a-z.]{2,4}$")) {
							// On failure the relativized name, not the built address, becomes the
							// parameter. Each SOA record in the answer adds its own parameter.
							result.setSeverity(2);
							result.setDescription("checkdelegation.soa.rname.no_email");
							result.addParameter(admin.toString());
						} else {
							result.addParameter(mail.toString());
						}
					}
				}
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}
}
