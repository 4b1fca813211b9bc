package ch.nic.reg.delegation.utils;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.DNSKey;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;
import org.xbill.DNS.security.DNSSECVerifier;

public class Dnssec {
	/**
	 * Use Key for DNSSEC-Validation to retrieve the same Key from the
	 * corresponding Server and verify the signature of the DNSKEY rrset
	 * 
	 * @param key
	 *            :The Key which will be used to determine the correct nameserver and for delegation
	 * @return Return a List of valid keys which could be used to fill the ds
	 *         record
	 */
	public static List<DNSKey> getVerifiedKeyByKey(DNSKEYRecord key){
		return getVerifiedKeyByKey(new Zone(key.getName()), new DNSKey(key));
	}
	public static List<DNSKey> getVerifiedKeyByKey(Zone zone ,DNSKey inkey){
		Resolver res;
		List<DNSKey> outkeys = new ArrayList<DNSKey>();
		try {
			// The zone's own nameservers are queried when known; otherwise the default resolver is
			// used.
			if (zone.getNameserver().size() > 0)
				res = ResolverFactory.getResolverByNamserver(zone
						.getNameserver());
			else
				res = ResolverFactory.getDefaultResolver();
			// Setting the DNSSEC OK bit via EDNS makes the server return RRSIG records with the
			// DNSKEY set; without them verify() can never report secure.
			res.setEDNS(0, 0, ExtendedFlags.DO, null);
			// Only a DNSSEC zone key becomes a trust anchor; any other input key leaves
			// the verifier empty, and the result is an empty list.
			DNSSECVerifier dnssec = new DNSSECVerifier();

			if (inkey.isZoneKey() && inkey.getProtocol() == DNSKEYRecord.Protocol.DNSSEC)
				dnssec.addTrustedKey(inkey.getDNSKEYRecord(zone.getName()));

			Record rec = Record.newRecord(zone.getName(), Type.DNSKEY, DClass.IN);
			Message query = Message.newQuery(rec);
			// Checking Disabled asks a validating resolver to pass the answer through unvalidated,
			// so validation is done here against the supplied key alone.
			query.getHeader().setFlag(Flags.CD);
			Message response = res.send(query);
			
			// Any rcode other than NOERROR, and any failure to build a resolver or send the query,
			// ends in an empty list rather than an exception.
			if(response.getHeader().getRcode()==Rcode.NOERROR){
				for(RRset rrset: response.getSectionRRsets(Section.ANSWER))
					if( dnssec.verify(rrset, null) == DNSSEC.Secure){
						if(!rrset.sigs().hasNext()){
							System.err.println("Error: No RRSIG received !");
						}
						Iterator<DNSKEYRecord> keys=rrset.rrs();
						while(keys.hasNext()){
							DNSKEYRecord key = keys.next();
							outkeys.add(new DNSKey(key));
						}
					}	
			}
		} catch (CheckDelegationException e) {
		} catch (IOException e) {
		}
		return outkeys;
	}
	
	/**
	 * Use DS Record to search a  valid DNSKEY and use this Key for
	 * DNSSEC-Validation to retrieve the same Key from the corresponding Server
	 * 
	 * @param ds
	 *            :The DS Record which will be used to determine the correct nameserver and look for a Key, and for delegation
	 * @return a List of valid keys which could be used to fill the ds record
	 */
	public static List<DNSKey> getVerifiedKeyByDs(DSRecord ds){
		return getVerifiedKeyByDs(new Zone(ds.getName()), ds);
	}
	public static List<DNSKey> getVerifiedKeyByDs(Zone zone, DSRecord ds) {
		Resolver res;
		List<DNSKey> outkeys = new ArrayList<DNSKey>();
		try {
			if (zone.getNameserver().size() > 0)
				res = ResolverFactory.getResolverByNamserver(zone
						.getNameserver());
			else
				res = ResolverFactory.getDefaultResolver();
			res.setEDNS(0, 0, ExtendedFlags.DO, null);
			DNSSECVerifier dnssec = new DNSSECVerifier();
			// add trusted Key
			for (DNSKey key : zone.getDNSKeyByResolver(res)) {
				// The key tag is only a quick filter and different keys can share one, so the
				// digest is recomputed with the DS digest type and compared byte for byte before
				// the key is trusted.
				if (ds.getFootprint() == key.getKeyID()) {
					// check if this Key matches the DS
					DSRecord dsfromkey = key.getDSRecord(zone.getName(),ds.getDigestID());
					if (Arrays.equals(dsfromkey.getDigest(), ds.getDigest())) {
						dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));
					}
				}
			}
			Record rec = Record.newRecord(zone.getName(), Type.DNSKEY, DClass.IN);
			
			Message query = Message.newQuery(rec);
			query.getHeader().setFlag(Flags.CD);
			Message response = res.send(query);
			
			if (response.getHeader().getRcode() == Rcode.NOERROR) {
				for (RRset rrset : response.getSectionRRsets(Section.ANSWER)){
					// This warning is printed for every answer set without signatures, whether or
					// not it later verifies.
					if (!rrset.sigs().hasNext())
						System.err.println("Error: No RRSIG received !");
					if (dnssec.verify(rrset, null) == DNSSEC.Secure) {
						Iterator<DNSKEYRecord> keys = rrset.rrs();
						while (keys.hasNext()) {
							DNSKEYRecord key = keys.next();
							outkeys.add(new DNSKey(key));
						}
					}
				}
			}
		} catch (CheckDelegationException e) {
		} catch (IOException e) {
		}
		return outkeys;
	}

	/**
	 * Verify if some RRset is Signed
	 * @param zone : zone of the RRsets witch should verify
	 * @param rec : RRSet record
	 *            
	 * @return  true if the RRset can be verified
	 *          false otherwise
	 */
	public static boolean verifySig(Zone zone,Record rec){
		Resolver res;
		boolean valid=false;
		try {
			if (zone.getNameserver().size() > 0)
				res = ResolverFactory.getResolverByNamserver(zone
						.getNameserver());
			else
				res = ResolverFactory.getDefaultResolver();
			res.setEDNS(0, 0, ExtendedFlags.DO, null);
			DNSSECVerifier dnssec = new DNSSECVerifier();

			// Here the trust anchors are the zone's own stored keys, not keys fetched from the
			// server. The result is true if any answer set verifies.
			for (DNSKey key : zone.getDNSKey())
				if (key.isZoneKey() && key.getProtocol() == DNSKEYRecord.Protocol.DNSSEC)
					dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));

			Message query = Message.newQuery(rec);
			query.getHeader().setFlag(Flags.CD);
			Message response = res.send(query);
			
			if (response.getHeader().getRcode() == Rcode.NOERROR) {
				for (RRset rrset : response.getSectionRRsets(Section.ANSWER)){
					if (!rrset.sigs().hasNext())
						System.err.println("Error: No RRSIG received !");
					if (dnssec.verify(rrset, null) == DNSSEC.Secure) {
						valid=true;
					}
				}	
			}
		}catch (CheckDelegationException e) {
		} catch (IOException e) {
		}
		return valid;
	}
}
