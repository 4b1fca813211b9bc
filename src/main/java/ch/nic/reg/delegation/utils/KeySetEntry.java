/*
 * Describes one key in a key plan step by key tag, protocol and algorithm, plus role flags for
 * zone signing, key signing, only published and secure entry point. equals matches on tag,
 * algorithm and protocol alone, also against a DNSKey, so KeyPlan's contains calls find the same
 * key across steps.
 */
package ch.nic.reg.delegation.utils;

import ch.nic.reg.delegation.DNSKey;

import org.xbill.DNS.DNSSEC;

public class KeySetEntry {
	private int protocol;
	private boolean zsk;
	private boolean ksk;
	private boolean published;
	private boolean sep_key;
	private int algo;
	private int keyid;

	/**
	 * Role flags start false and are set afterwards, as KeyPlan does from the Z,P or K,S markers.
	 */
	public KeySetEntry(int keyid, int protocol, int alg) {
		this.keyid = keyid;
		this.protocol = protocol;
		this.algo = alg;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public boolean isZsk() {
		return zsk;
	}

	public void setZsk(boolean zsk) {
		this.zsk = zsk;
	}

	public boolean isKsk() {
		return ksk;
	}

	public void setKsk(boolean ksk) {
		this.ksk = ksk;
	}

	/**
	 * A key signing key counts as active; a zone signing key does so only when not marked as
	 * merely published; an entry with neither flag is inactive.
	 */
	public boolean isActiv() {
		if (isKsk())
			return true;
		else if (isZsk() && !isOnlyPublished()) {
			return true;
		}
		return false;
	}

	public boolean isOnlyPublished() {
		return published;
	}

	/**
	 * the default value for this attribute in the keyplan file is false. but since is normally
	 * only true for a pre-published key, we assume if the keyplan file says nothing, than the 
	 * key is already activated
	 * @param published
	 */
	public void setOnlyPublished(boolean published) {
		this.published = published;
	}

	public boolean isSep_key() {
		return sep_key;
	}

	public void setSep_key(boolean sepKey) {
		sep_key = sepKey;
	}

	public int getAlgorithm() {
		return algo;
	}

	public void setAlgorithm(int algo) {
		this.algo = algo;
	}

	public int getKeyID() {
		return keyid;
	}

	public void setKeyID(int keyid) {
		this.keyid = keyid;
	}

	@Override
	public String toString() {
		// Example: zone key 4695 with the published flag prints as Z,P,4695 followed by the
		// algorithm name; with no role flag the text starts with a comma.
		String keysetentry = "";
		if (zsk) {
			keysetentry += "Z";
			if (published)
				keysetentry += ",P";
		}
		else if (ksk) {
			keysetentry += "K";
			if (sep_key)
				keysetentry += ",S";
		}
		keysetentry += "," + getKeyID() + "," + DNSSEC.Algorithm.string(algo);
		return keysetentry;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DNSKey) {
			DNSKey key = (DNSKey) obj;
			if ((this.getKeyID() == key.getKeyID()) && (this.getAlgorithm() == key.getAlgorithm()) && (this.getProtocol() == key.getProtocol()))
				return true;
		}
		else if (obj instanceof KeySetEntry) {
			KeySetEntry key = (KeySetEntry) obj;
			if ((this.getKeyID() == key.getKeyID()) && (this.getAlgorithm() == key.getAlgorithm()) && (this.getProtocol() == key.getProtocol()))
				return true;
		}
		return false;
	}

}
