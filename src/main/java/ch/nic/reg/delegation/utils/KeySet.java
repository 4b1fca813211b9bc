/*
 * One dated step of a key plan: the instant it applies from, a step type and its listed keys.
 * KeyPlan fills one per numeric plan line and compares getDate with a reference date to pick the
 * active and next steps.
 */
package ch.nic.reg.delegation.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class KeySet {
	private Date valid_after;
	private int type;
	private List<KeySetEntry> keys;

	private DateFormat dfm;

	/**
	 * Codes for the plan letters Z, D and B; an unset type stays 0, and toString then prints no
	 * letter.
	 */
	public static final int ZSK_ROLLOVER = 1;
	public static final int NEW_DNSKEY = 2;
	public static final int BOOTSTRAP = 3;

	public KeySet(Date date) {
		valid_after = date;
		keys = new ArrayList<KeySetEntry>();
		dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// UTC keeps the printed time independent of the local time zone.
		dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public Date getDate() {
		return this.valid_after;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<KeySetEntry> getKeys() {
		return keys;
	}

	public void setKeys(List<KeySetEntry> keys) {
		this.keys = keys;
	}

	public void addKey(KeySetEntry key) {
		this.keys.add(key);
	}

	@Override
	public String toString() {
		String keyset = dfm.format(this.valid_after);
		if (this.type == KeySet.BOOTSTRAP)
			keyset += " B";
		else if (this.type == KeySet.NEW_DNSKEY)
			keyset += " D";
		else if (this.type == KeySet.ZSK_ROLLOVER)
			keyset += " Z";
		keyset += " " + this.getKeys().toString();
		return keyset;
	}
}
