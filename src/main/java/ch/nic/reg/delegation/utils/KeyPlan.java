package ch.nic.reg.delegation.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xbill.DNS.DNSKEYRecord;

/**
 * Parses a key plan text file. Comment lines whose second word contains OPTIONS carry settings,
 * and every line starting with a Unix timestamp becomes a KeySet, kept in file order.
 */
public class KeyPlan {

	List<KeySet> keyplan = new ArrayList<KeySet>();

	private long period;
	private int ttl;
	private int zsk_offset;
	private int generations;
	private int sig_ext;
	private int drift_margin;

	public KeyPlan(InputStream in) throws IOException {
		this(new BufferedReader(new InputStreamReader(in)));

	}

	public KeyPlan(String filename) throws IOException {
		this(new BufferedReader(new FileReader(filename)));
	}

	public KeyPlan(BufferedReader input) throws IOException {

		String line = null; // not declared within while loop
		try {
			while ((line = input.readLine()) != null) {
				if (line.startsWith("#")) {
					/**
					 * Make a bind compatible config parser
					 */
					String options[] = line.split(" ");
					// Each option token has the form --name=value, and the text after the first
					// '=' is parsed. Unknown tokens are ignored, and an option that never appears
					// stays 0.
					if (options.length > 1 && options[1].contains("OPTIONS")) {
						for (String option : options) {
							if (option.contains("--period")) {
								String arg[] = option.split("=");
								period = Long.parseLong(arg[1]);
							}
							else if (option.contains("--ttl")) {
								String arg[] = option.split("=");
								ttl = Integer.parseInt(arg[1]);
							}
							else if (option.contains("--zsk-offset")) {
								String arg[] = option.split("=");
								zsk_offset = Integer.parseInt(arg[1]);
							}
							else if (option.contains("--generations")) {
								String arg[] = option.split("=");
								generations = Integer.parseInt(arg[1]);
							}
							else if (option.contains("--sig-ext")) {
								String arg[] = option.split("=");
								sig_ext = Integer.parseInt(arg[1]);
							}
							else if (option.contains("--drift-margin")) {
								String arg[] = option.split("=");
								drift_margin = Integer.parseInt(arg[1]);
							}
						}
					}
				}
				else {
					/**
					 * <pre>
					 *   1266410333 B 4695:-3 36671:-1 50678:-1
					 *   1266685364 D 1524:-7 4695:-2 36671:-2 50678:-2
					 *   1266964023 D 1524:-6 4695:-3 36671:1 46399:1 50678:-3 51224:-3
					 *   1267249603 D 1524:-3 4695:-6 36671:4 46399:4 50678:-6 51224:-6
					 * </pre>
					 */
					String line_atom[] = line.split(" ");
					// A line whose first token is not all digits, such as an empty line, is
					// skipped. Seconds are converted to milliseconds, e.g. 1266410333 becomes
					// 1266410333000.
					if (line_atom[0].matches("\\d+")) {
						KeySet keyset = new KeySet(new Date(Long.parseLong(line_atom[0]) * 1000));
						// An unrecognised type letter leaves the type at 0.
						if (line_atom[1].matches("Z"))
							keyset.setType(KeySet.ZSK_ROLLOVER);
						else if (line_atom[1].matches("D"))
							keyset.setType(KeySet.NEW_DNSKEY);
						else if (line_atom[1].matches("B"))
							keyset.setType(KeySet.BOOTSTRAP);
						// Each key token is id:second[:Z|K[:P|S]], and the second field is stored
						// as the algorithm. P is read only after Z, and S only after K.
						for (int i = 2; i < line_atom.length; i++) {
							/**
							 * <pre>
							 * 4695:-3 Z,P,4695,RSA/SHA-1
							 * 39275:1 K,S,39275,RSA/SHA-256
							 * </pre>
							 */
							String key_atom[] = line_atom[i].split(":");
							KeySetEntry key = new KeySetEntry(Integer.parseInt(key_atom[0]), DNSKEYRecord.Protocol.DNSSEC, Integer.parseInt(key_atom[1]));
							if ((key_atom.length > 2) && (key_atom[2].matches("Z"))) {
								key.setZsk(true);
								if ((key_atom.length > 3) && (key_atom[3].matches("P")))
									key.setOnlyPublished(true);
							}
							else if ((key_atom.length > 2) && (key_atom[2].matches("K"))) {
								key.setKsk(true);
								if ((key_atom.length > 3) && (key_atom[3].matches("S")))
									key.setSep_key(true);
							}
							keyset.addKey(key);
						}
						// Sets stay in file order. The lookups below assume the timestamps ascend.
						this.keyplan.add(keyset);
					}
				}

			}
		}
		finally {
			input.close();
		}
	}

	public List<KeySet> getAllKeySet() {
		return this.keyplan;
	}

	public KeySet getActiveSet() {
		return getActiveSet(new Date());
	}

	/**
	 * Returns the last set dated strictly before the date, or null if there is none. A set dated
	 * exactly at the date is not yet active.
	 */
	public KeySet getActiveSet(Date date) {
		KeySet set = null;
		for (KeySet keyset : getAllKeySet()) {
			if (date.after(keyset.getDate()))
				set = keyset;
		}
		return set;
	}

	public KeySet getNextSet() {
		return getNextSet(new Date());
	}

	/**
	 * Returns the first set dated strictly after the date, or null.
	 */
	public KeySet getNextSet(Date date) {
		KeySet set = null;
		for (KeySet keyset : getAllKeySet()) {
			if (date.before(keyset.getDate())) {
				set = keyset;
				break;
			}
		}
		return set;
	}

	/**
	 * Return only a generation of the last keyset
	 */
	public KeySet getLastSet() {
		// Throws IndexOutOfBoundsException on an empty plan.
		return getAllKeySet().get(getAllKeySet().size() - 1);
	}

	/**
	 * Return the Date which mark the validation time for the RRsig of last
	 * generation's of the last keyset
	 * 
	 * @return Return a Date which mark the end of the RRsig Validation of the
	 *         zone
	 */
	public Date getExpireDate() {
		// Period, TTL and the sig-ext factor are in seconds. For example, period 86400, sig-ext 2
		// and TTL 3600 give (86400 + 7200) * 1000 = 93,600,000 ms after the last set.
		long sig_lifetime = (getPeriod() + getSig_ext() * getTtl()) * 1000;
		return new Date(getLastSet().getDate().getTime() + sig_lifetime);
	}

	/**
	 * The Date specified when most of the keys in the new key plan should
	 * become valid (after the current keyplan has expired)
	 */
	public Date getFutureKeyPlanInceptionDate() {
		// Same terms, but the signature margin is subtracted: 86400 - 7200 = 79200 s after the
		// last set.
		long sig_lifetime = (getPeriod() - getSig_ext() * getTtl()) * 1000;
		return new Date(getLastSet().getDate().getTime() + sig_lifetime);
	}

	/**
	 * Get the Listing Period of a key (beginning & end at witch the key will be
	 * Listed in the DNSKEY RRSet)
	 */
	public KeyPeriod getKeyListingPeriod(KeySetEntry key) {
		// Begin is the first set containing the key; end is the first later set without it, so a
		// key that returns later counts only for its first run. Matching uses KeySetEntry.equals.
		// A key still listed at the end runs to last set plus period, and an absent key gives
		// begin null.
		Date begin = null;
		Date end = null;
		for (KeySet keyset : getAllKeySet()) {
			if (keyset.getKeys().contains(key) && begin == null)
				begin = keyset.getDate();
			if (begin != null && end == null && !keyset.getKeys().contains(key)) {
				end = keyset.getDate();
				break;
			}
		}
		if (end == null)
			end = new Date(getLastSet().getDate().getTime() + getPeriod() * 1000);
		return new KeyPeriod(begin, end);
	}

	/**
	 * Get the BEGIN Date witch specified when a key should become valid
	 * (time/date since it will be listed in the DNSKEY RRSet) END Date witch
	 * specified when a key will become invalid (time/date since the signature
	 * of the last DNSKEY RRSEt in which the key was listed will expired)
	 */
	public KeyPeriod getKeyEffectivityPeriod(KeySetEntry key) {
		// The long cast before multiplying keeps sig-ext times TTL times 1000 from being computed
		// in int arithmetic.
		long sig_lifetime = (long) getSig_ext() * getTtl() * 1000L;
		Date begin = null;
		Date end = null;
		for (KeySet keyset : getAllKeySet()) {
			if (keyset.getKeys().contains(key) && begin == null)
				begin = keyset.getDate();
			if (begin != null && end == null && !keyset.getKeys().contains(key)) {
				end = new Date(keyset.getDate().getTime() + sig_lifetime);
				break;
			}
		}
		if (end == null)
			end = new Date(getLastSet().getDate().getTime() + getPeriod() * 1000 + sig_lifetime);
		return new KeyPeriod(begin, end);
	}

	public long getPeriod() {
		return period;
	}

	public int getTtl() {
		return ttl;
	}

	public int getZsk_offset() {
		return zsk_offset;
	}

	public int getGenerations() {
		return generations;
	}

	public int getSig_ext() {
		return sig_ext;
	}

	public int getDrift_margin() {
		return drift_margin;
	}

	public boolean isEmpty() {
		return this.keyplan.isEmpty();
	}

	@Override
	public String toString() {
		return this.keyplan.toString();
	}

	public static void main(String args[]) {
		try {
			if (args.length > 0) {
				KeyPlan plan = new KeyPlan(args[0]);
				for (KeySet set : plan.getAllKeySet()) {
					System.out.println(set);
				}
				System.out.println("\nNext rollover which need a new key plan: " + plan.getFutureKeyPlanInceptionDate());
				for (KeySetEntry key : plan.getLastSet().getKeys()) {
					if (key.isSep_key()) {
						System.out.println("\nLast SEP key: " + key.getKeyID());

						KeyPeriod listing = plan.getKeyListingPeriod(key);
						System.out.println("Estimated Listing Period: "+ new KeyPeriod(listing.getStartDate(), new Date(listing.getEndDate().getTime() + plan.getPeriod()*1000)));
						KeyPeriod effectivity = plan.getKeyEffectivityPeriod(key);
						long sig_lifetime = (plan.getPeriod() + plan.getSig_ext() * plan.getTtl()) * 1000;
						System.out.println("Estimated Effectivity Period: "	+ new KeyPeriod(effectivity.getStartDate(), new Date(listing.getEndDate().getTime() + sig_lifetime)));
					}
				}
			} else {
				System.err.println("Use: KeyPlan < file>");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
