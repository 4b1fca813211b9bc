/*
 * Holds the start and end Date of one key period and prints the pair as a range in UTC.
 */
package ch.nic.reg.delegation.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A period of a key in the key plan, from its start to its end date.
 */
public class KeyPeriod {
	private Date start;
	private Date end;

	public KeyPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStartDate() {
		return start;
	}

	public Date getEndDate() {
		return end;
	}

	/**
	 * Both dates print in UTC, as KeySet prints its date.
	 */
	@Override
	public String toString() {
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
		// zone is set to UTC so the printed text does not depend on the machine's default time
		// zone.
		DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dfm.format(start) + " - " + dfm.format(end);
	}
}
