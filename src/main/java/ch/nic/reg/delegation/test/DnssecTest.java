package ch.nic.reg.delegation.test;

import android.util.Log;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.DNSKey;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.RRSIGRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xbill.DNS.security.DNSSECVerifier;

public class DnssecTest implements Test {

	private List<DNSKey> dnskey = new ArrayList<DNSKey>();

	public List<Result> performTest(Zone zone) {
		List<Result> results = new ArrayList<Result>();

		// This must run first: it fills the dnskey field that the gate below and the DS checks
		// read. The later checks never query for keys themselves.
		results.add(this.getSecurityStatus(zone)); // get the security status of the zone

		// Proceed with further dnssec checks only if the zone has dnssec enabled
		if (!dnskey.isEmpty()) {
			// Check for an MD5 algorithm
			results.add(this.checkAlgorithm(zone));

			// Check if the protocol field in the key record is set to DNSSEC
			results.add(this.checkProtocol(zone));

			// verify the flag field in each key record
			results.add(this.checkFlag(zone));

			// check if the zone keys sign the dnskey set
			results.add(this.SigDNSKEY(zone));

			// check if the zone keys sign the soa
			results.add(this.SigSOA(zone));

			// Do DS specific checks only if there are DS records
			if (!zone.getDS().isEmpty()) {
				// Check Footprints and digests of the DS records with the DNSKEY records
				results.add(this.checkDsToDNSKEY(zone));

				// Check Footprints and digests of the DS records with the SEP keys
				results.add(this.checkDsToSep(zone));

				// Check if there's a DS record with SHA1
				results.add(this.checkDsAlgorithm(zone));
			}
		}

		return results;
	}

	public Result getSecurityStatus(Zone zone) {
		// Severity 1 with "disabled" stays only when there are neither child keys nor parent DS
		// records. Severities run 0 ok, 1 info, 2 warning, 3 and 4 error.
		Result result = new Result("DNSSEC:STATE", 1, "checkdelegation.dnssec.state.disabled");

		List<DSRecord> dsparent = new ArrayList<DSRecord>();

		try {
			Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());

			// Keys are taken from the zone's own nameserver.
			dnskey = zone.getDNSKeyByResolver(res);
		} catch (CheckDelegationException e) {
			// no keys of a zone checked before by this instance stand in for this zone's
			dnskey = new ArrayList<DNSKey>();
			result.setSeverity(3);
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
		}

		try {
			Resolver res = ResolverFactory.getDefaultResolver();

			// DS records come from the default resolver, separately from zone.getDS(), which the
			// branches below also read.
			dsparent = zone.getDSByResolver(res);
		} catch (CheckDelegationException e) {
		}

		// if only child dnskey records exist but no parent ds record, then there is a security issue
		if (!dnskey.isEmpty() && dsparent.isEmpty()) {
			// warning if no ds existing, info existing
			if (zone.getDS().isEmpty()) {
				result.setSeverity(2);
			} else {
				result.setSeverity(1);
			}
			result.setDescription("checkdelegation.dnssec.state.child_only");
			// if only a parent ds record exists but no child dnskey record, then there is a security issue
		} else if (dnskey.isEmpty() && !dsparent.isEmpty()) {
			result.setSeverity(4); // error
			result.setDescription("checkdelegation.dnssec.state.parent_only");
			// if a parent ds and a child dnskey record exists, everything is fine
		} else if (!dnskey.isEmpty() && !dsparent.isEmpty()) {
			result.setSeverity(0); // ok
			result.setDescription("checkdelegation.dnssec.state.ok");
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;
	}

	public Result checkAlgorithm(Zone zone) {
		// These key checks read zone.getDNSKey(), not the dnskey field. With no keys listed, the
		// error default of 3 stays. Severity is never reset to 0 once a key fails, and every
		// failing key adds its key ID.
		Result result = new Result("DNSSEC:KEY-ALGO", 3, "checkdelegation.dnssec.algorithm.error");

		if (!zone.getDNSKey().isEmpty()) {
			result.setSeverity(0);
			result.setDescription("checkdelegation.dnssec.algorithm.ok");

			for (DNSKey key : zone.getDNSKey()) {
				if (key.getAlgorithm() == DNSSEC.Algorithm.RSAMD5) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.dnssec.algorithm.ismd5");
					result.addParameter(Integer.toString(key.getKeyID()));
				}
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result checkProtocol(Zone zone) {
		Result result = new Result("DNSSEC:KEY-PROTO", 3, "checkdelegation.dnssec.protocol.error");

		if (!zone.getDNSKey().isEmpty()) {
			result.setSeverity(0);
			result.setDescription("checkdelegation.dnssec.protocol.ok");

			for (DNSKey key : zone.getDNSKey()) {
				if (key.getProtocol() != DNSKEYRecord.Protocol.DNSSEC) {// MUST be DNSSEC!!
					result.setSeverity(3);
					result.setDescription("checkdelegation.dnssec.protocol.not_dnssec");
					result.addParameter(Integer.toString(key.getKeyID()));
				}
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result checkFlag(Zone zone) {
		Result result = new Result("DNSSEC:KEY-FLAG", 3, "checkdelegation.dnssec.flag.error");

		if (!zone.getDNSKey().isEmpty()) {
			result.setSeverity(0);
			result.setDescription("checkdelegation.dnssec.flag.ok");

			for (DNSKey key : zone.getDNSKey()) {
				// Every key must have the zone key flag set.
				if (!key.isZoneKey()) {
					result.setSeverity(3);
					result.setDescription("checkdelegation.dnssec.flag.not_zonekey");
					result.addParameter(Integer.toString(key.getKeyID()));

				}
			}
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result SigDNSKEY(Zone zone) {
		Result result = new Result("DNSSEC:SIG-DNSKEY", 3, "checkdelegation.dnssec.sig_dnskey.fail");

		DNSSECVerifier dnssec = new DNSSECVerifier();

		// add all trusted keys for the signature verification
		for (DNSKey key : zone.getDNSKey()) {
			// only use DNSSEC zone keys with a non-MD5 algorithm to verify the rrsig
			if ((key.isZoneKey()) && (key.getProtocol() == DNSKEYRecord.Protocol.DNSSEC) && (key.getAlgorithm() != DNSSEC.Algorithm.RSAMD5)) {
				if (zone.getDebug()) {
					Log.d("checkdelegation", "Zone: " + zone + " add key: " + key);
				}

				// Only DNSSEC zone keys not using RSA/MD5 are trusted. If none qualify, no
				// RRset can verify and the result stays at severity 3.
				dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));
			}
		}

		try {
			Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());

			// The DO bit of the EDNS flags makes the server include RRSIG records in the answer.
			res.setEDNS(0, 0, ExtendedFlags.DO, null);

			Record rec = Record.newRecord(zone.getName(), Type.DNSKEY, DClass.IN);
			Message query = Message.newQuery(rec);
			// CD (checking disabled) asks the server for the data even when it cannot validate it.
			query.getHeader().setFlag(Flags.CD);

			Message response = res.send(query);

			if (zone.getDebug()) {
				Log.d("checkdelegation", "getRrsigDNSKEYByResolver: " + response);
			}

			result.setDnsanswer(response);

			// A non-zero rcode, or rcode 0 with an empty answer section, leaves the default "fail"
			// at severity 3.
			if (response.getHeader().getRcode() == Rcode.NOERROR) {
				for (RRset rrset : response.getSectionRRsets(Section.ANSWER)) {
					// Any return value other than Secure counts as a failed signature. Each RRset
					// overwrites the description. Once a valid set has set severity 0, a later
					// invalid set does not raise it again.
					if (dnssec.verify(rrset, null) != DNSSEC.Secure) {
						result.setDescription("checkdelegation.dnssec.sig_dnskey.invalid");

						DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						dfm.setTimeZone(TimeZone.getTimeZone("UTC"));

						Iterator<RRSIGRecord> sigs = rrset.sigs();
						while (sigs.hasNext()) {
							RRSIGRecord sigrec = sigs.next();
							Date now = new Date();
							// Signature times are examined only after verification failed, to
							// explain why. An expired and a not-yet-valid signature can both add
							// parameters, and the last matching case decides the description. Each
							// parameter is "footprint:dd.MM.yyyy HH:mm:ss" in UTC.
							if (now.compareTo(sigrec.getExpire()) > 0) {
								result.setDescription("checkdelegation.dnssec.sig_dnskey.not_valid_after");
								result.addParameter(sigrec.getFootprint() + ":" + dfm.format(sigrec.getExpire()));
							}
							if (now.compareTo(sigrec.getTimeSigned()) < 0) {
								result.setDescription("checkdelegation.dnssec.sig_dnskey.not_valid_before");
								result.addParameter(sigrec.getFootprint() + ":" + dfm.format(sigrec.getTimeSigned()));
							}
						}
					} else {
						result.setSeverity(0);
						result.setDescription("checkdelegation.dnssec.sig_dnskey.valid");
					}
				}
			} else {
				// no or broken response
				result.setDescription("checkdelegation.dnssec.sig_dnskey.no_response");
			}
		} catch (UnknownHostException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (TextParseException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (IOException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (CheckDelegationException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result SigSOA(Zone zone) {
		Result result = new Result("DNSSEC:SIG-SOA", 3, "checkdelegation.dnssec.sig_soa.fail");

		DNSSECVerifier dnssec = new DNSSECVerifier();

		// add all trusted keys for the signature verification
		for (DNSKey key : zone.getDNSKey()) {
			// only use DNSSEC zone keys with a non-MD5 algorithm to verify the rrsig
			if ((key.isZoneKey()) && (key.getProtocol() == DNSKEYRecord.Protocol.DNSSEC) && (key.getAlgorithm() != DNSSEC.Algorithm.RSAMD5)) {
				if (zone.getDebug()) {
					Log.d("checkdelegation", "Zone: " + zone + " add key: " + key);
				}

				dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));
			}
		}

		try {
			Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());

			res.setEDNS(0, 0, ExtendedFlags.DO, null);

			Record rec = Record.newRecord(zone.getName(), Type.SOA, DClass.IN);
			Message query = Message.newQuery(rec);
			query.getHeader().setFlag(Flags.CD);

			Message response = res.send(query);

			if (zone.getDebug()) {
				Log.d("checkdelegation", "getRrsigSOAByResolver: " + response);
			}

			result.setDnsanswer(response);

			if (response.getHeader().getRcode() == Rcode.NOERROR) {
				for (RRset rrset : response.getSectionRRsets(Section.ANSWER)) {
					// Same rules as the DNSKEY check: anything but Secure is a failure, and the last
					// RRset decides the description.
					if (dnssec.verify(rrset, null) != DNSSEC.Secure) {
						result.setDescription("checkdelegation.dnssec.sig_soa.invalid");

						DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						dfm.setTimeZone(TimeZone.getTimeZone("UTC"));

						Iterator<RRSIGRecord> sigs = rrset.sigs();
						while (sigs.hasNext()) {
							RRSIGRecord sigrec = sigs.next();
							Date now = new Date();
							if (now.compareTo(sigrec.getExpire()) > 0) {
								result.setDescription("checkdelegation.dnssec.sig_soa.not_valid_after");
								result.addParameter(sigrec.getFootprint() + ":" + dfm.format(sigrec.getExpire()));
							}
							if (now.compareTo(sigrec.getTimeSigned()) < 0) {
								result.setDescription("checkdelegation.dnssec.sig_soa.not_valid_before");
								result.addParameter(sigrec.getFootprint() + ":" + dfm.format(sigrec.getTimeSigned()));
							}
						}
					} else {
						result.setSeverity(0);
						result.setDescription("checkdelegation.dnssec.sig_soa.valid");
					}
				}
			} else {
				// no or broken response
				result.setDescription("checkdelegation.dnssec.sig_soa.no_response");
			}
		} catch (UnknownHostException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (TextParseException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (IOException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		} catch (CheckDelegationException e) {
			// nameserver not reachable
			result.setDescription("checkdelegation.server.unreachable");
			result.addParameter(zone.getNameserver().toString());
			result.setSeverity(3);
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result checkDsToDNSKEY(Zone zone) {
		// Severity 4 stays unless at least one DS digest matches a key from the zone's nameserver.
		Result result = new Result("DNSSEC:DS-TO-KEY", 4, "checkdelegation.dnssec.ds_to_key.missing");

		Set<String> keys = new HashSet<String>();

		if (dnskey.isEmpty()) {
			// This only happens when the method is called without performTest. The status check
			// fills the keys; its own Result is not this one.
			this.getSecurityStatus(zone);
		}

		for (DNSKey key : dnskey) {// for every key record
			for (DSRecord dsrec : zone.getDS()) {// for every ds record
				// A matching footprint only preselects candidates, since key tags can collide. The
				// digest comparison below decides.
				if (dsrec.getFootprint() == key.getKeyID()) {// compare keyid with footprint
					// The digest is recomputed with the DS record's own digest type, so SHA-1 and
					// SHA-256 DS records are each compared like for like.
					DSRecord dsfromkey = key.getDSRecord(zone.getName(), dsrec.getDigestID()); // make a ds record out of the key

					if (Arrays.equals(dsfromkey.getDigest(), dsrec.getDigest())) { // compare the two digest
						result.setSeverity(0);
						result.setDescription("checkdelegation.dnssec.ds_to_key.found");

						// The Set keeps a key ID once even when several DS records match it.
						// HashSet order makes the parameter order unspecified.
						keys.add(String.valueOf(key.getKeyID()));
					}
				}
			}
		}

		for (String key : keys) {
			result.addParameter(key);
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result checkDsToSep(Zone zone) {
		// Same matching as the DS-to-key check, limited to SEP keys. With no match, the result is
		// only a warning.
		Result result = new Result("DNSSEC:DS-TO-SEP", 2, "checkdelegation.dnssec.ds_to_sep.missing");

		Set<String> keys = new HashSet<String>();

		if (dnskey.isEmpty()) {
			this.getSecurityStatus(zone);
		}

		for (DNSKey key : dnskey) {// for every key record
			if (key.isSEPKey()) {// filter out the sep keys
				for (DSRecord dsrec : zone.getDS()) {// for every ds record
					if (dsrec.getFootprint() == key.getKeyID()) {// compare the keyid with the footprint
						DSRecord dsfromkey = key.getDSRecord(zone.getName(), dsrec.getDigestID());// make a ds record out of the key

						if (Arrays.equals(dsfromkey.getDigest(), dsrec.getDigest())) {// compare the two digest
							result.setSeverity(0);
							result.setDescription("checkdelegation.dnssec.ds_to_sep.found");

							keys.add(String.valueOf(key.getKeyID()));
						}
					}
				}
			}
		}

		for (String key : keys) {
			result.addParameter(key);
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}

	public Result checkDsAlgorithm(Zone zone) {
		Result result = new Result("DNSSEC:DS-ALGO", 2, "checkdelegation.dnssec.ds_algo.missing_sha1");

		Set<String> keys = new HashSet<String>();

		for (DSRecord dsrec : zone.getDS()) {// for every ds record
			// The result lists the distinct footprints of all SHA-1 DS records, and stays a warning
			// when there are none.
			if (dsrec.getDigestID() == DSRecord.SHA1_DIGEST_ID) {
				result.setSeverity(0);
				result.setDescription("checkdelegation.dnssec.ds_algo.sha1_found");

				keys.add(String.valueOf(dsrec.getFootprint()));
			}
		}

		for (String key : keys) {
			result.addParameter(key);
		}

		Log.d("checkdelegation", "Zone: " + zone + " " + result);

		return result;

	}
}
