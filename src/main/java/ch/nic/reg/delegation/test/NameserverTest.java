/*
 * Runs five checks on each nameserver of a zone and collects one Result per check. A zone with n
 * nameservers therefore yields 5n results, in this order: syntax, host in DNS, not a CNAME, input
 * addresses at the NS, and resolved addresses in the input. The last two checks share the
 * resolved-address list in the fromns field. performTest empties that list before each nameserver,
 * allIpAtNs fills it and allIpAtInput reuses it, so those two must run in that order for one
 * lookup to serve both. Every check that resolves picks its resolver the same way: one
 * ResolverFactory makes for the nameserver when its name lies under the zone name, and the default
 * resolver otherwise.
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
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class NameserverTest implements Test {

	/**
	 * Addresses resolved for the current nameserver. An empty list means nothing is resolved yet
	 * or nothing was found, and either way the next address check resolves again.
	 */
	private List<InetAddress> fromns = new ArrayList<InetAddress>();

	@Override
	public List<Result> performTest(Zone zone) {
		List<Result> results = new ArrayList<Result>();

		// run for every nameserver
		for (Nameserver ns : zone.getNameserver()) {
		    // Without this, the next nameserver's address checks would compare against the
		    // previous nameserver's addresses.
		    fromns.clear();
		    
		    results.add(checkHostSyntax(zone, ns));
			results.add(hostInDNS(zone, ns));
			results.add(hostNotCname(zone, ns));
			results.add(allIpAtNs(zone, ns));
			results.add(allIpAtInput(zone, ns));
		}

		return results;
	}

	/**
	 * checks if the name seems to be a valid nameserver hostname
	 */
	public Result checkHostSyntax(Zone zone, Nameserver ns) {
		// Starts as passing. The first failing rule below overwrites severity and description and
		// then breaks, so at most one label is reported.
		Result result = new Result(
				"NAMESERVER:SYNTAX", 
				0,
				"checkdelegation.nameserver.syntax.ok");
		
		result.addParameter(ns.getNameAsString());
		
		// length() is the wire-format length of the whole name, so 255 limits the full name, and
		// labels are only checked when it is within that limit.
		if (ns.getName().length() <= 255) {
			// labels()-1 leaves out the last label, which for an absolute name is the empty root
			// label. Example: "-ns1.example.ch." fails on its first label "-ns1" with
			// label_not_start_with_letter_or_digit, and that label becomes the second parameter.
			for (int i = 0; i < ns.getName().labels() - 1; i++) {
				String label = ns.getName().getLabelString(i);
				
				// check if each label starts with a letter or digit
				if (!(Character.isLetter(label.charAt(0)) || Character.isDigit(label.charAt(0)))) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.nameserver.syntax.label_not_start_with_letter_or_digit");
					result.addParameter(label);
					break;
				}
	
				// check if each label ends with a letter or digit
				if (!(Character.isLetter(label.charAt(label.length()-1)) || Character.isDigit(label.charAt(label.length()-1)))) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.nameserver.syntax.label_not_end_with_letter_or_digit");
					result.addParameter(label);
					break;
				}
	
				// check for allowed characters
				if (!label.toLowerCase().matches("^[a-z0-9\\-]+$")) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.nameserver.syntax.label_contains_illegal_char");
					result.addParameter(label);
					break;
				}
				
				// check length of labels
				if (label.length() > 63) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.nameserver.syntax.label_too_long");
					result.addParameter(label);
					break;
				}
				
			}
		} else {
			result.setSeverity(3);
			result.setDescription("checkdelegation.nameserver.syntax.name_too_long");
		}
		
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * check if the nameservers hostname is in dns.
	 */
	public Result hostInDNS(Zone zone, Nameserver ns) {
		List<InetAddress> addrfromresolver = new ArrayList<InetAddress>();
		// Severity starts at 3 and drops to 0 only when at least one address is found. Every
		// branch sets the description, since this constructor gives none.
		Result result = new Result("NAMESERVER:HOST-IN-DNS", 3);
		result.addParameter(ns.getNameAsString());

		try {
			Resolver res;

			if (ns.getName().subdomain(zone.getName())) {
				res = ResolverFactory.getResolverByNamserver(ns);
			} else {
				res = ResolverFactory.getDefaultResolver();
			}
			addrfromresolver = ns.getAddressesByResolver(res);
			if (addrfromresolver.size() > 0) {
				result.setSeverity(0);
				result.setDescription("checkdelegation.nameserver.host_in_dns.ok");
			} else {
				result.setDescription("checkdelegation.nameserver.host_in_dns.not_found");
			}

		} catch (CheckDelegationException e) {
			result.setDescription("checkdelegation.server.unreachable");
		}
		
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * check if hostname of NS is not a CNAME
	 */
	public Result hostNotCname(Zone zone, Nameserver ns) {
		Result result = new Result("NAMESERVER:HOST-NOT-CNAME", 3);
		result.addParameter(ns.getNameAsString());

		try {
			Resolver res;

			if (ns.getName().subdomain(zone.getName())) {
				res = ResolverFactory.getResolverByNamserver(ns);
			} else {
				res = ResolverFactory.getDefaultResolver();
			}

			// Asks for the CNAME type directly, and any CNAME record in the answer section marks
			// the host as an alias.
			Record rec = Record.newRecord(ns.getName(), Type.CNAME,
					DClass.IN);
			Message query = Message.newQuery(rec);
			Message response = res.send(query);
			
			// The raw response is attached to the result whatever the outcome below.
			result.setDnsanswer(response);
						
			boolean iscname = false;

			if (zone.getDebug()) {
				Log.d("checkdelegation", "getCnameByResolver: " + response);
			}
			// Any other rcode, such as NXDOMAIN, gives no_response with severity left at 3.
			if (response.getHeader().getRcode() == Rcode.NOERROR) {
				for (Record entry : response.getSectionArray(Section.ANSWER)) {
					if (entry.getType() == Type.CNAME) {
						iscname = true;
					}
				}

				if (iscname) {
					result.setDescription("checkdelegation.nameserver.host_not_cname.is_cname");
				} else {
					result.setSeverity(0);
					result.setDescription("checkdelegation.nameserver.host_not_cname.ok");
				}
			} else {
				result.setDescription("checkdelegation.nameserver.host_not_cname.no_response");
			}

		} catch (UnknownHostException e) {
			// Each of the four exception kinds leaves severity at 3 and sets the same unreachable
			// description.
			result.setDescription("checkdelegation.server.unreachable");
		} catch (TextParseException e) {
			result.setDescription("checkdelegation.server.unreachable");
		} catch (IOException e) {
			result.setDescription("checkdelegation.server.unreachable");
		} catch (CheckDelegationException e) {
			result.setDescription("checkdelegation.server.unreachable");
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * Check if every IP-Address given in the input is also known from
	 * resolving the nameserver.
	 */
	public Result allIpAtNs(Zone zone, Nameserver ns) {
		Result result = new Result("NAMESERVER:IP-AT-NS", 0,
				"checkdelegation.nameserver.missingIpAtNs.ok");
		result.addParameter(ns.getNameAsString());
		
		List<InetAddress> frominput = new ArrayList<InetAddress>();

		try {
		    // resolve the nameserver only once per nameserver
		    if (fromns.size() < 1) {
		        Resolver res;
		        
		        if (ns.getName().subdomain(zone.getName())) {
		            res = ResolverFactory.getResolverByNamserver(ns);
		        } else {
		            res = ResolverFactory.getDefaultResolver();
		        }

		        fromns = ns.getAddressesByResolver(res);  
		    }
		    
		    // get addresses from input
		    frominput = ns.getAdresses();
		    
		    // With nothing resolved there is nothing to compare, so this reports severity 3 even
		    // when the input has no addresses either.
		    if(fromns.size() > 0) {
		        for (InetAddress inip : frominput) {
		            if (!fromns.contains(inip)) {
		                result.setSeverity(2);
		                result.setDescription("checkdelegation.nameserver.missingIpAtNs.differ");
		                result.addParameter(inip.getHostAddress());
		            }
		        }
		    } else {
		        result.setSeverity(3);
		        result.setDescription("checkdelegation.nameserver.no_address_found");
		    }

		} catch (CheckDelegationException e) {
			result.setSeverity(3);
			result.setDescription("checkdelegation.server.unreachable");
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

	/**
	 * Check if every IP-Address known from resolving the nameserver is also
	 * given in the input.
	 */
	public Result allIpAtInput(Zone zone, Nameserver ns) {
		Result result = new Result("NAMESERVER:IP-AT-INPUT", 0,
				"checkdelegation.nameserver.missingIpAtInput.ok");
		result.addParameter(ns.getNameAsString());
		
		List<InetAddress> frominput = new ArrayList<InetAddress>();

		try {
		    // resolve the nameserver only once per nameserver
		    if (fromns.size() < 1) {
		        Resolver res;
		        
		        if (ns.getName().subdomain(zone.getName())) {
		            res = ResolverFactory.getResolverByNamserver(ns);
		        } else {
		            res = ResolverFactory.getDefaultResolver();
		        }

		        fromns = ns.getAddressesByResolver(res);  
		    }

		    // get addresses from input
		    frominput = ns.getAdresses();
		    
		    if(fromns.size() > 0) {
		        for (InetAddress inip : fromns) {
		            if (!frominput.contains(inip)) {
		                result.setSeverity(2);
		                result.setDescription("checkdelegation.nameserver.missingIpAtInput.differ");
		                result.addParameter(inip.getHostAddress());
		            }
		        }
		    } else {
		        result.setSeverity(3);
		        result.setDescription("checkdelegation.nameserver.no_address_found");
		    }

		} catch (CheckDelegationException e) {
			result.setSeverity(3);
			result.setDescription("checkdelegation.server.unreachable");
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}

}
