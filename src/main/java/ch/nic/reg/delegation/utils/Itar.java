package ch.nic.reg.delegation.utils;

import ch.nic.reg.delegation.CheckDelegationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.utils.base16;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This Class provides download and parsing(SAX) functions
 */
public class Itar extends DefaultHandler {
	private static final long serialVersionUID = -7907396555909973649L;

	private int serial;

	private List<DSRecord> ds;

	private boolean parse = false;
	private Name zone;
	private StringBuffer chars;
	private int footprint;
	private int alg;
	private int digestid;

	/**
	 * Constructor which downloads and parse the file will be downloaded from
	 * the IANA-HomePage
	 * 
	 * @throws CheckDelegationException
	 *             automatically throw all occurring exception in this class
	 */
	public Itar() throws CheckDelegationException {
		InputStream is = null;
		setDs(new ArrayList<DSRecord>());
		try {
			// Downloading and parsing happen in one step. Every checked failure is wrapped in
			// CheckDelegationException, and the stream is closed in finally with close errors
			// ignored.
			URL u = new URL("https://itar.iana.org/anchors/anchors.xml");
			is = u.openStream();
			SAXParserFactory saxFac = SAXParserFactory.newInstance();
			// the handler compares local names, which only a namespace aware parser reports
			saxFac.setNamespaceAware(true);
			// do not resolve external entities
			saxFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxP = saxFac.newSAXParser();
			saxP.parse(is, this);
		} catch (MalformedURLException e) {
			throw new CheckDelegationException(e);
		} catch (IOException e) {
			throw new CheckDelegationException(e);
		} catch (ParserConfigurationException e) {
			throw new CheckDelegationException(e);
		} catch (SAXException e) {
			throw new CheckDelegationException(e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Constructor which parse a local ITAR XML file
	 * 
	 * @param file
	 *            : string of File name which will be parsed
	 * @throws CheckDelegationException
	 *             automatically throw all occurring exception in this class
	 */
	public Itar(String file) throws CheckDelegationException {
		this(new File(file));
	}

	/**
	 * Constructor which parse a local ITAR XML file
	 * 
	 * @param file
	 *            : File which will be parsed
	 * @throws CheckDelegationException
	 *             automatically throw all occurring exception in this class
	 */
	public Itar(File file) throws CheckDelegationException {
		setDs(new ArrayList<DSRecord>());
		SAXParserFactory saxFac = SAXParserFactory.newInstance();
		// the handler compares local names, which only a namespace aware parser reports
		saxFac.setNamespaceAware(true);
		try {
			// do not resolve external entities
			saxFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxP = saxFac.newSAXParser();
			saxP.parse(file, this);
		} catch (ParserConfigurationException e) {
			throw new CheckDelegationException(e);
		} catch (SAXException e) {
			throw new CheckDelegationException(e);
		} catch (IOException e) {
			throw new CheckDelegationException(e);
		}
	}

	private void setSerial(int serial) {
		this.serial = serial;
	}

	public int getSerial() {
		return serial;
	}

	private void setDs(List<DSRecord> ds) {
		this.ds = ds;
	}

	public List<DSRecord> getDs() {
		return ds;
	}

	public void startElement(String uri, String lokalerName, String qualName,
			Attributes attribute) {
		// Only delegations inside the root zone element are collected. The flag is set here and
		// cleared when that zone element ends, and the serial comes from its attribute.
		if ("zone".equals(lokalerName) && attribute.getValue("name").equals(".")) {
			setSerial(Integer.parseInt(attribute.getValue("serial")));
			parse = true;
		}
		if (parse && "delegation".equals(lokalerName)) {
			// <delegation type="local" name="eu." id="18">
			try {
				// Names are parsed relative to root, so "eu" and "eu." both give the absolute name
				// eu. An unparsable name sets zone to null, and the ds elements of that delegation
				// are skipped.
				zone = new Name(attribute.getValue("name"), Name.root);
			} catch (TextParseException e) {
				zone = null;
			}
		}
		if (zone != null && "ds".equals(lokalerName)) {
			// <ds keytag="51599" algorithm="7" digesttype="2" id="2">
			chars = new StringBuffer();
			footprint = Integer.parseInt(attribute.getValue("keytag"));
			alg = Integer.parseInt(attribute.getValue("algorithm"));
			digestid = Integer.parseInt(attribute.getValue("digesttype"));
		}
	}

	public void characters(char ch[], int start, int length) {
		if (chars != null)
			chars.append(ch, start, length);
	}

	public void endElement(String uri, String lokalerName, String qualName) {
		if ("zone".equals(lokalerName)) {
			parse = false;
		}
		// Clearing the zone when a delegation ends means a ds element found outside a delegation
		// is ignored.
		if ("delegation".equals(lokalerName)) {
			zone = null;
		}
		if (zone != null && "ds".equals(lokalerName)) {
			// <ds keytag="51599" algorithm="7" digesttype="2" id="2">
			// <digest>F78CF3344F72137235098ECBBD08947C2C9001C7F6A085A17F518B5D8F6B916D</digest>
			// </ds>
			DSRecord d = new DSRecord(zone, DClass.IN, 0, footprint, alg,
					digestid, base16.fromString(chars.toString()));
			ds.add(d);
		}
	}

	/**
	 * Print the serial and the number of trust anchors
	 */
	@Override
	public String toString() {
		return "serial: " + getSerial() + " entrys: " + getDs().size();
	}

	/** 
	 * Download the itar.xml file and store it in a file
	 * @param file : the file which will be stored
	 * */
	public static void download(File file) throws CheckDelegationException {
		try {
			URL u = new URL("https://itar.iana.org/anchors/anchors.xml");
			URLConnection uc = u.openConnection();
			int contentLength = uc.getContentLength();

			InputStream is = new BufferedInputStream(uc.getInputStream());
			// Without a Content-Length header (-1, e.g. chunked transfer) the stream is read to its end.
			byte[] data = contentLength < 0 ? is.readAllBytes() : new byte[contentLength];
			int bytesRead = 0;
			int offset = contentLength < 0 ? data.length : 0;
			// A single read may return fewer bytes than requested, so reading repeats until the
			// buffer sized from the Content-Length header is full or the stream ends.
			while (offset < contentLength) {
				bytesRead = is.read(data, offset, data.length - offset);
				if (bytesRead == -1)
					break;
				offset += bytesRead;
			}
			is.close();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data, 0, offset);
			out.flush();
			out.close();
		} catch (MalformedURLException e) {
			throw new CheckDelegationException(e);
		} catch (IOException e) {
			throw new CheckDelegationException(e);
		}
	}

	public static void main(String args[]) {
		try {
			Itar itar = new Itar();
			System.out.println(itar);
			
			for (DSRecord ds : itar.getDs()) {
				System.out.println(ds);
			}
		} catch (CheckDelegationException e) {
			e.getInitalException().printStackTrace();
		}
	}
}
