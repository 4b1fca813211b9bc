package ch.nic.reg.delegation.test;

import android.util.Log;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.DNSKey;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;
import ch.nic.reg.delegation.utils.Itar;
import ch.nic.reg.delegation.utils.KeySet;
import ch.nic.reg.delegation.utils.KeySetEntry;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.DSRecord;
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

public class KeyScheduleTest implements Test {
	
	/**
	 * Keys fetched from the zone's nameserver are cached here until the next performTest and
	 * fetched again only while the list is empty.
	 */
	private List<DNSKey> dnskey = new ArrayList<DNSKey>();
	/**
	 * The parent's DS records are cached until the next performTest. Null means not yet fetched,
	 * and an empty list means fetched with no records or with a failed fetch.
	 */
	private List<DSRecord> dsparent;
	
	@Override
	public List<Result> performTest(Zone zone) {
		
		List<Result> results = new ArrayList<Result>();
		// the caches of a zone checked before by this instance are not this zone's
		dnskey = new ArrayList<DNSKey>();
		dsparent = null;
		
		//execute the tests, if a key plan exists
		if (zone.getKeyPlan() != null && !zone.getKeyPlan().isEmpty()) {
			
			if (zone.getDebug()) Log.d("checkdelegation", "Zone: " + zone + " active key set: " + zone.getKeyPlan().getActiveSet());

			//execute the tests
			results.add(getKeyStatus(zone));
			// getKeyStatus runs first so that the dnskey cache is filled before the signature and
			// SEP checks read it.
			results.add(getKeyTiming(zone));
			
			KeySet keyset = zone.getKeyPlan().getActiveSet();
			if (keyset != null ) {
				
				//loop over key set keys and perform test
				for (KeySetEntry key : keyset.getKeys()) {
					results.add(SigDNSKEY(zone, key));
				}
	
				//loop over zone key keys
				for (KeySetEntry key : keyset.getKeys()) {
					if (key.isZsk()) {
						//ZSK
						results.add(SigSOA(zone, key));
					}
				}

				//loop over SEP keys
				for (KeySetEntry key : keyset.getKeys()) {
					if (key.isSep_key()) {
						//check for ds in parent
						results.add(checkSepToDs(zone,key));
						
						// In dnsjava an absolute name counts the root label, so "ch." has 2
						// labels. Only top-level zones and the root are checked against ITAR.
						if (zone.getName().labels() < 3) {
							//check in ITAR
							results.add(checkSepToITAR(zone,key));
						}
					}
				}
			}
		}
		
		//return
		return results;
	}

	/**
	 * Check the key status of a zone, do we have all the keys of the keyset, as the key status has been ok, it is retrieved from the cache
	 * @param zone
	 * @return result Object with the status of the check
	 */
	public Result getKeyStatus(Zone zone) {
		
		//default value
		Result result = new Result("KEYPLAN:STATUS",0,"checkdelegation.keyplan.status.ok");
		
		//check if dnskeys are already there
		if (dnskey.isEmpty()) {
			try {
				Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());
		
				//get keys at auth server for testing
				dnskey = zone.getDNSKeyByResolver(res);
			} catch (CheckDelegationException e) {
				result.setDescription("checkdelegation.server.unreachable");
				result.setSeverity(3);
				result.addParameter(zone.getNameserver().toString());
			}
		}
		
		//check keys
		KeySet keyset = zone.getKeyPlan().getActiveSet();
		if (keyset != null) {
			
			for (DNSKey key : dnskey) {
				if (keyset.getKeys().contains(key)) {
					// Severity 3 is sticky here. Once an unreachable server or an unscheduled key
					// has been recorded, a later matching key does not reset the result to ok.
					if (result.getSeverity() < 3) {
						//set to ok as we have this key
						result.setSeverity(0);
						result.setDescription("checkdelegation.keyplan.status.ok");
					}
				} else {
					// Each DNS key missing from the active set adds its key ID, so several IDs can
					// accumulate.
					result.setSeverity(3);
					result.setDescription("checkdelegation.keyplan.status.key-not-in-schedule");
					result.addParameter(Integer.toString(key.getKeyID()));
				}
			}
		} else {
			result.setSeverity(3);
			result.setDescription("checkdelegation.keyplan.status.active-key-set-not-found");
		}
		
		//return the result
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
					
		return result;
		
	}
	

	/**
	 * check the timing of the keyset, we have to have enough time
	 * @param zone
	 * @return result Object with the result of the check
	 */
	public Result getKeyTiming(Zone zone) {
		
		//set default result
		Result result = new Result("KEYPLAN:TIMING",0,"checkdelegation.keyplan.timing.ok");
		
		//dates we have to check
		Date now = new Date();
		// The expire date must be non-null. The windows are 5 days = 432,000,000 ms and 20 days =
		// 1,728,000,000 ms. Both products are int arithmetic and fit, but a 25-day window
		// (2,160,000,000) would overflow int. An expire date already in the past gives a negative
		// difference and severity 3.
		Date expire = zone.getKeyPlan().getExpireDate();
		
		//format
		DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		//check if expire is soon
		if (expire.getTime() - now.getTime() < (1000 * 60 * 60 * 24 * 5)) {
			result.setSeverity(3);
			result.setDescription("checkdelegation.keyplan.timing.expires");
			result.addParameter(dfm.format(expire));			
		} else if (expire.getTime() - now.getTime() < (1000 * 60 * 60 * 24 * 20)) {
			result.setSeverity(2);
			result.setDescription("checkdelegation.keyplan.timing.expires");
			result.addParameter(dfm.format(expire));
		}
		
		// The next key set event is reported only when more than 20 days remain. That case
		// replaces the ok description with next-event.
		if (result.getSeverity() < 2) {
			//get next keyset information
			KeySet next_keyset = zone.getKeyPlan().getNextSet();
			if (next_keyset != null) {
				result.setSeverity(0);
				result.setDescription("checkdelegation.keyplan.timing.next-event");
				result.addParameter(dfm.format(next_keyset.getDate()));			
			}
		}
			
		//return the result
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
					
		return result;

	}
	
	/**
	 * Check SigDNSKEY for a given key
	 * @param zone
	 * @return Result
	 */
	public Result SigDNSKEY(Zone zone, KeySetEntry keysetkey) {
		
		Result result = new Result("KEYPLAN:SIG-DNSKEY",3,"checkdelegation.keyplan.sig-dnskey.fail");
		result.addParameter(Integer.toString(keysetkey.getKeyID()));
		
		//check if dnskeys are already there
		if (dnskey.isEmpty()) {
			// When the cache is empty, the status check fills it; its own Result is not this one.
			getKeyStatus(zone);
		}

		//check if the key is in there
		//do we have the key in DNS
		//check that the key is active
		DNSSECVerifier dnssec = new DNSSECVerifier();
		// indexOf uses the same equals as contains, so the lookup below always finds an entry
		// here.
		if (dnskey.contains(keysetkey)) {
			if (keysetkey.isActiv()) {
				
				DNSKey key = dnskey.get(dnskey.indexOf(keysetkey));

				//this is a trusted key for testing for the ZSK
				//check if the key is taugth for the domain name
				if (key.isZoneKey() && key.getProtocol() == DNSKEYRecord.Protocol.DNSSEC  && key.getAlgorithm() != DNSSEC.Algorithm.RSAMD5) {
					if (zone.getDebug()) Log.d("checkdelegation", "Zone: " + zone + " add key: " + key);
					// Only a DNSSEC zone key with an algorithm other than RSA/MD5 becomes
					// trusted. Otherwise the verifier has no trusted key and verification cannot
					// return Secure.
					dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));
				}
				
				try {
					
					Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());
					
					//set EDNS OK Flag
					res.setEDNS(0,0,Flags.DO,null);

					//send query for dnskey to add keys to trust
					Record rec = Record.newRecord(zone.getName(), Type.DNSKEY, DClass.IN);
					Message query = Message.newQuery(rec);
					// With CD (checking disabled) set, the data is returned unvalidated, so the
					// verification here decides validity.
					query.getHeader().setFlag(Flags.CD);
					Message response = res.send(query);
					if (zone.getDebug()) Log.d("checkdelegation", "getRrsigDNSKEYByResolver: " +response);
					
					result.setDnsanswer(response);
					
					if (response.getHeader().getRcode() == Rcode.NOERROR) {
						// When several RRsets are returned, the last one decides the description. An
						// invalid one changes only the description, so severity keeps whatever was
						// set before.
						for (RRset rrset : response.getSectionRRsets(Section.ANSWER)) {
							
							//check the result
							if (dnssec.verify(rrset, null) == DNSSEC.Secure) {
								result.setSeverity(0);
								result.setDescription("checkdelegation.keyplan.sig-dnskey.valid");
							} else {
								result.setDescription("checkdelegation.keyplan.sig-dnskey.invalid");
							}
							
							//check for expire
							//date format
							DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
							dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
							
							Iterator<RRSIGRecord> sigrecs = rrset.sigs();
							while (sigrecs.hasNext()) {
								RRSIGRecord sigrec = sigrecs.next();
								// Only signatures whose footprint matches this key's ID are
								// examined. Signatures by other keys are ignored.
								if (sigrec.getFootprint() == key.getKeyID()) {

									//now
									Date now = new Date();
									
									//check if the sig is about to expire (diff is in milliseconds)
									long diff = sigrec.getExpire().getTime() - System.currentTimeMillis();
									// The thresholds are 172,800,000 ms = 48 h, which gives
									// severity 3, and 345,600,000 ms = 96 h, which gives severity
									// 2. An already expired signature has a negative diff and
									// lands in the 3 branch.
									if (diff < 172_800_000L) {
										result.setSeverity(3);
										result.setDescription("checkdelegation.keyplan.sig-dnskey.expires-soon");
										result.addParameter(dfm.format(sigrec.getTimeSigned()));
									} else if (diff < 345_600_000L) {
										result.setSeverity(2);
										result.setDescription("checkdelegation.keyplan.sig-dnskey.expires-soon");
										result.addParameter(dfm.format(sigrec.getTimeSigned()));										
									}
									
									//check if signature is valid
									if (now.compareTo(sigrec.getExpire()) > 0) {
										// The validity-window checks change only the description
										// and add a parameter. Severity stays as the expiry check
										// left it.
										result.setDescription("checkdelegation.keyplan.sig-dnskey.not-valid-after");
										result.addParameter(dfm.format(sigrec.getExpire()));
									}
									if (now.compareTo(sigrec.getTimeSigned()) < 0) {
										result.setDescription("checkdelegation.keyplan.sig-dnskey.not-valid-before");
										result.addParameter(dfm.format(sigrec.getTimeSigned()));
									}
								}
							}
						}
					} else {
						result.setDescription("checkdelegation.keyplan.sig-dnskey.no-response");
					}
					
				} catch (UnknownHostException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (TextParseException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (IOException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (CheckDelegationException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				}
			} else {
				//ok
				result.setSeverity(0);
				result.setDescription("checkdelegation.keyplan.sig-dnskey.key-inactive");
			}
		} else {
			result.setSeverity(3);
			result.setDescription("checkdelegation.keyplan.sig-dnskey.key-not-in-dns");
		}
		
		//return
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}
	
	/**
	 * Check SigSOA for a given key
	 * @param zone
	 * @return Result
	 */
	public Result SigSOA(Zone zone, KeySetEntry keysetkey) {
		
		Result result = new Result("KEYPLAN:SIG-SOA",3,"checkdelegation.keyplan.sig-soa.fail");
		result.addParameter(Integer.toString(keysetkey.getKeyID()));
		
		//check if dnskeys are already there
		if (dnskey.isEmpty()) {
			getKeyStatus(zone);
		}

		//check if the key is in there
		//do we have the key in DNS
		//check that the key is active
		DNSSECVerifier dnssec = new DNSSECVerifier();
		if (dnskey.contains(keysetkey)) {
			if (keysetkey.isActiv()) {
				
				DNSKey key = dnskey.get(dnskey.indexOf(keysetkey));

				//this is a trusted key for testing for the ZSK
				//check if the key is taugth for the domain name
				if (key.isZoneKey() && key.getProtocol() == DNSKEYRecord.Protocol.DNSSEC  && key.getAlgorithm() != DNSSEC.Algorithm.RSAMD5) {
					if (zone.getDebug()) Log.d("checkdelegation", "Zone: " + zone + " add key: " + key);
					dnssec.addTrustedKey(key.getDNSKEYRecord(zone.getName()));
				}
				
				try {
					
					Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());
					
					//set EDNS OK Flag
					res.setEDNS(0,0,Flags.DO,null);
					
					//send query for the SOA record
					Record rec = Record.newRecord(zone.getName(), Type.SOA, DClass.IN);
					Message query = Message.newQuery(rec);
					// CD is set for the same reason as in SigDNSKEY, so the local verifier judges
					// the SOA signature.
					query.getHeader().setFlag(Flags.CD);
					Message response = res.send(query);
					if (zone.getDebug()) Log.d("checkdelegation", "getRrsigSOAByResolver: " +response);
					
					result.setDnsanswer(response);
					
					if (response.getHeader().getRcode() == Rcode.NOERROR) {
						for (RRset rrset : response.getSectionRRsets(Section.ANSWER)) {
							if (dnssec.verify(rrset, null) == DNSSEC.Secure) {
								result.setSeverity(0);
								result.setDescription("checkdelegation.keyplan.sig-soa.valid");
							} else {
								result.setDescription("checkdelegation.keyplan.sig-soa.invalid");
							}
							
							//check for expire
							//date format
							DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
							dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
							
							Iterator<RRSIGRecord> sigrecs = rrset.sigs();
							while (sigrecs.hasNext()) {
								RRSIGRecord sigrec = sigrecs.next();
								// Matching, thresholds and the validity-window checks follow
								// SigDNSKEY. The difference is that the parameters added below are
								// prefixed with the signature footprint.
								if (sigrec.getFootprint() == key.getKeyID()) {

									//now
									Date now = new Date();
									
									//check if the signature is about to expire (diff is in milliseconds)
									long diff = sigrec.getExpire().getTime() - System.currentTimeMillis();
									if (diff < 172_800_000L) {
										result.setSeverity(3);
										result.setDescription("checkdelegation.keyplan.sig-soa.expires-soon");
										result.addParameter(dfm.format(sigrec.getTimeSigned()));
									} else if (diff < 345_600_000L) {
										result.setSeverity(2);
										result.setDescription("checkdelegation.keyplan.sig-soa.expires-soon");
										result.addParameter(dfm.format(sigrec.getTimeSigned()));										
									}
									
									//check if signature is valid
									if (now.compareTo(sigrec.getExpire()) > 0) {
										result.setDescription("checkdelegation.keyplan.sig-soa.not-valid-after");
										result.addParameter(Integer.toString(sigrec.getFootprint()) + ":" + dfm.format(sigrec.getExpire()));
									}
									if (now.compareTo(sigrec.getTimeSigned()) < 0) {
										result.setDescription("checkdelegation.keyplan.sig-soa.not-valid-before");
										result.addParameter(Integer.toString(sigrec.getFootprint()) + ":" + dfm.format(sigrec.getTimeSigned()));
									}
								}
							}
						}
					} else {
						result.setDescription("checkdelegation.keyplan.sig-soa.no-response");
					}
					
				} catch (UnknownHostException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (TextParseException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (IOException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				} catch (CheckDelegationException e) {
					result.setDescription("checkdelegation.server.unreachable");
					result.addParameter(zone.getNameserver().toString());
					result.setSeverity(3);
				}
			} else {
				//ok
				result.setSeverity(0);
				result.setDescription("checkdelegation.keyplan.sig-soa.key-inactive");
			}
		} else {
			result.setSeverity(3);
			result.setDescription("checkdelegation.keyplan.sig-soa.key-not-in-dns");
		}
		
		//return
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}
	
	
	/**
	 * Check if for SEP KEY we have a DS in the parent
	 * @param zone
	 * @param keysetkey
	 * @return Result
	 */
	public Result checkSepToDs(Zone zone, KeySetEntry keysetkey) {
		
		// Severity 4 remains when the parent has DS records but none matches this key's ID.
		Result result = new Result("KEYPLAN:SEP-TO-DS",4,"checkdelegation.keyplan.sep-to-ds.missing");
		result.addParameter(Integer.toString(keysetkey.getKeyID()));
		
		//check if dnskeys are already there
		if (dnskey.isEmpty()) {
			getKeyStatus(zone);
		}
		
		//get the DS to check, if we don't have them
		if (dsparent == null) {
			// The list is set to empty before the fetch. A failed fetch therefore leaves a
			// non-null empty list, which is not retried and falls into the no-ds-at-parent branch
			// below.
			dsparent = new ArrayList<DSRecord>();
			try {
				// DS records live at the parent, so they are queried through the default resolver
				// rather than the zone's own nameserver.
				Resolver res = ResolverFactory.getDefaultResolver();
				dsparent = zone.getDSByResolver(res);
			} catch (CheckDelegationException e) {
				result.setDescription("checkdelegation.server.unreachable");
				result.setSeverity(3);
				result.addParameter(ResolverFactory.getStdResolver());
			}
		}
		
		//do we have the DS
		if (!dsparent.isEmpty()){
			for (DSRecord dsrec : dsparent) {
				// The footprint of a DS record is the key tag of the DNSKEY it points to, so it is
				// compared with the key ID.
				if (dsrec.getFootprint() == keysetkey.getKeyID()) {
					result.setSeverity(0);
					result.setDescription("checkdelegation.keyplan.sep-to-ds.found");
				}
			}			
		} else {
			// A parent without any DS records is reported at the low severity 1.
			result.setSeverity(1);
			result.setDescription("checkdelegation.keyplan.sep-to-ds.no-ds-at-parent");
		}
		
		//return
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;
	}
	

	
	/**
	 * Check if for SEP KEY we have a DS in the ITAR data
	 * @param zone
	 * @param keysetkey
	 * @return Result
	 */
	public Result checkSepToITAR(Zone zone, KeySetEntry keysetkey) {
		
		Result result = new Result("KEYPLAN:SEP-TO-ITAR",4,"checkdelegation.keyplan.sep-to-itar.missing");
		result.addParameter(Integer.toString(keysetkey.getKeyID()));

		try {
			// ITAR data is obtained anew on every call and is not cached like the DS or DNSKEY
			// lists.
			Itar itar = new Itar();
			List<DSRecord> dsitar = new ArrayList<DSRecord>();
			result.addParameter("ITAR:" + itar.getSerial());
			
			//extract the ds records for our zone from ITAR
			Iterator<DSRecord> itardsrecords = itar.getDs().iterator();
			while (itardsrecords.hasNext()) {
				DSRecord ds = itardsrecords.next();
				// dnsjava Name.equals ignores case, so DS owner names match regardless of letter
				// case.
				if (ds.getName().equals(zone.getName())) {
					dsitar.add(ds);
				}
			}
		
			//do we have the DS
			if (!dsitar.isEmpty()){
				for (DSRecord dsrec : dsitar) {
					if (dsrec.getFootprint() == keysetkey.getKeyID()) {
						result.setSeverity(0);
						result.setDescription("checkdelegation.keyplan.sep-to-itar.found");
					}
				}			
			} else {
				result.setSeverity(2);
				result.setDescription("checkdelegation.keyplan.sep-to-itar.no-ds-at-itar");
			}
			
		} catch (Exception e) {
			// Any failure while obtaining or reading ITAR data, including a runtime exception, is
			// reported as download-failed.
			result.setSeverity(3);
			result.setDescription("checkdelegation.keyplan.sep-to-itar.download-failed");			
		}
		
		//return
		Log.d("checkdelegation", "Zone: " + zone + " " + result);
		return result;

	}
}
