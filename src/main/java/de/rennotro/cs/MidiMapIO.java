/*
 * Parses XML documents from files, URLs, app assets, strings or bytes, and lets callers read and
 * edit elements: typed attribute getters with hex, decimal and layout-keyword handling, child
 * lookup and creation by id, and MIDI byte parsing and matching. writeDocument and
 * exportDocumentWithNotice serialize through javax.xml.transform, found at runtime by reflection.
 * The export writes a temporary file first, then re-indents that file byte by byte into the
 * destination. All parse paths end in parseBytes, and saveDocument ends in writeDocument. The only
 * shared state is the static pendingBytes buffer, which the export emptied after each multi-byte
 * run.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DeviceUtils;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
<p>MidiMapIO helps with reading, querying and writing XML documents.</p>
*/
public class MidiMapIO {
	
	/**
	 * Scratch buffer shared by every export call; it collects the bytes of a multi-byte UTF-8 run
	 * until the closing quote and is emptied after each run.
	 */
	private static Vector<Byte> pendingBytes = null;
	/**
	 * Used to decode multi-byte runs during export and the two-byte sequences that follow a
	 * 0xC0–0xDF lead byte.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");


	/**
	 * Read & parse XML from given local file
	 * @param f, local file
	 * @return document, which contains parsed XML elements
	 */
	public static Document parseFile(File f) {
    	// A new factory and builder are made on each call, so no parser state is shared between
    	// calls.
    	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	    try {
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        return documentBuilder.parse(f);
	        
	    } catch (ParserConfigurationException | SAXException | IOException e) {
	        // The target type is inferred as RuntimeException, so the original checked exception
	        // leaves this method unchanged, without being wrapped.
	        throw MidiMapIO.<RuntimeException>rethrowUnchecked(e);
	    }
	}
	
	
	/** parseFile for callers that handle the parse and file errors themselves. */
	public static Document parseFileChecked(File f) throws IOException, SAXException {
		// parseFile throws its checked exceptions unwrapped, so declaring them here lets callers
		// write catch blocks for them.
		return parseFile(f);
	}

	/**
	 * rethrow a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Generic erasure makes this cast a no-op at runtime, so any Throwable, checked or not,
		// propagates as itself.
		throw (T) thrown;
	}
	

	/**
	 * Read & parse XML at given URL
	 * @param url, URL of the XML
	 * @return document, which contains parsed XML elements
	 */
	public static Document parseUrl(String url) throws IOException, ParserConfigurationException, SAXException {
		return MidiMapIO.readUrl(url);
	}
	

	/**
	 * Read the contents of the given URL
	 * @param url, URL to read
	 * @return document
	 */
	static Document readUrl(String url) throws IOException, ParserConfigurationException, SAXException {
		InputStream is;
		
		// A malformed URL string throws MalformedURLException, which is an IOException.
		URL u = new URL(url);
	
		is = u.openConnection().getInputStream();
		
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(is, buffer.length);
		int read;
		while ((read = bis.read(buffer, 0, buffer.length)) != -1) content.write(buffer, 0, read);
		bis.close();
				
		// The whole body is buffered first, then decoded with the platform default charset and
		// trimmed, so leading whitespace before an XML declaration does not stop the parse.
		return MidiMapIO.parseString(new String(content.toByteArray()).trim());
	}
	
	
	/**
	 * get integer value of attribute with given name
	 * @param e (Element)
	 * @param name (String)
	 * @return integer. returns -1 if int conversion fails
	 */
	public static int getIntAttribute(Element e, String name) {

			try {
				if (e != null && name != null && e.hasAttribute(name)) {
					String frag = e.getAttribute(name).toLowerCase();
					// The value is lower-cased first, so "0x1F" gives 31, "7Fh" gives 127 and "12"
					// gives 12; anything unparsable drops to -1.
					if (frag.startsWith("0x")) return Integer.parseInt(frag.substring(2), 16);
					else if (frag.endsWith("h")) return Integer.parseInt(frag.substring(0, frag.length()-1), 16);
					else return Integer.parseInt(frag, 10);
				}
			}catch (NumberFormatException e1) {
			}
	        // Reached when the element, the name or the attribute is missing, and after a
	        // NumberFormatException.
	        return -1;
	}


	/**
	 * @param e (Element)
	 * @param name (String)
	 * @return the attribute's text, null if the element or the attribute is missing
	 */
	public static String getText(Element e, String name) {
		// Unlike getAttribute, this separates a missing attribute (null) from an empty one ("").
		if (e == null || name == null || !e.hasAttribute(name)) return null;
		return e.getAttribute(name);
	}


	/**
	 * return existing element with given tag name & id from within the given parent
	 * @param parent
	 * @param elementType
	 * @param id
	 * @return element or null if no match
	 */
	public static Element findChildById(Node parent, String elementType, int id) {
		// Passing false means that no element is ever created, so a miss returns null.
		return getOrCreateChild(parent, elementType, id, false);
	}
	
	
	/**
	 * check whether the given node is an element with given tag name.
	 * @param parent
	 * @param elementType
	 * @return true if node is an element of that name
	 */
	public static boolean isElementNamed(Node parent, String elementType) {
		// A null node fails the instanceof test and gives false; the tag name is compared without
		// regard to case.
		return (parent instanceof Element && parent.getNodeName().equalsIgnoreCase(elementType));
	}
	

	/**
	 * Read & parse XML at given asset path
	 * @param path, asset path
	 * @return document, which contains parsed XML elements
	 */
	public static Document parseAsset(Context c, String path) throws IOException, ParserConfigurationException, SAXException {

		AssetManager assetManager = c.getAssets();
		InputStream is = assetManager.open(path);
		
		// The buffer is sized from available() and filled by a single read, then decoded with the
		// platform default charset.
		byte[] content = new byte[is.available()];
        is.read(content);
        
		return MidiMapIO.parseString(new String(content));

	}
	
	/**
	 * get boolean value of attribute, false if it can not be read
	 */
	public static boolean getBooleanAttribute(Element e, String attr) {
		try {
			// Only "true", in any case, gives true; a missing attribute reads as "" and gives
			// false, and a null element is caught and gives false.
			return Boolean.valueOf(e.getAttribute(attr)).booleanValue();
		}catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * save document to given path, appending ".xml" if missing
	 */
	public static void saveDocument(Document doc, String destinationPath) throws IOException {
		
    	// The ".xml" test matches anywhere in the path, in any case, so "map.XML.bak" is left as
    	// it is.
    	if (destinationPath.toLowerCase().indexOf(".xml") < 0) destinationPath += ".xml";
    	File out = new File(destinationPath).getAbsoluteFile();
      
		// Missing parent directories are created before createNewFile, which would otherwise fail.
		if (out.getParentFile() == null || !out.getParentFile().exists()) out.getParentFile().mkdirs();

		out.createNewFile();

		// Failures in writeDocument surface here as an IOException even though writeDocument does
		// not declare one.
		MidiMapIO.writeDocument(doc, out);


	}
	
	
	/**
	 * get integer attribute, also accepting WRAP_CONTENT / MATCH_PARENT
	 */
	public static int getLayoutSize(Element e, String ref) {
		try {
			int radix = 10;
			// "0x" anywhere selects base 16 and the first two characters are dropped, so "0x10"
			// gives 16.
			if (e.getAttribute(ref).indexOf("0x") !=-1) { // hex value, uint expected
				radix = 16;
			}
			return Integer.valueOf(e.getAttribute(ref).substring(radix == 16 ? 2 : 0),radix).intValue();
		}catch (Exception ex) {
			// Any parse failure, including an empty attribute, lands here; a value that is neither
			// keyword falls through to MATCH_PARENT.
			if (e.getAttribute(ref).equalsIgnoreCase("WRAP_CONTENT")) return RelativeLayout.LayoutParams.WRAP_CONTENT;
			else if (e.getAttribute(ref).equalsIgnoreCase("MATCH_PARENT")) return RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		return RelativeLayout.LayoutParams.MATCH_PARENT;
	}
	
	
	/**
	 * read text & parse XML from given string
	 * @param value
	 * @return document, which contains parsed XML elements
	 */
	public static Document parseString(String value) throws IOException, ParserConfigurationException, SAXException {
		// The string is encoded with the platform default charset, and parseBytes decodes it with
		// the same charset.
		return MidiMapIO.parseBytes(value.getBytes());
	}

	
	/**
	 * read XML from given byte array
	 * @param b (byte[])
	 * @return document, which contains parsed XML elements
	 */
	public static Document parseBytes(byte[] b) throws IOException, ParserConfigurationException, SAXException {
		
	    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
	    // Because a Reader is given, the parser reads characters and does not use the encoding
	    // named in the XML declaration; the bytes are decoded with the platform default charset.
	    InputSource fis = new InputSource(new InputStreamReader(bis));
		return documentBuilder.parse(fis);

	}
	
	
	/**
	 * create or return existing element of given tag name & with given id from within the specified parent
	 * @param parent
	 * @param elementName
	 * @param id
	 * @param isNew, create the child if none is found
	 * @return element - new or existing, null if none found and isNew is false
	 */
	public static Element getOrCreateChild(Node parent, String elementName, int id, boolean isNew) {
	
		// getElementsByTagName returns all descendants, so the loop below keeps only direct
		// children of parent.
		NodeList candidates = ((Element)parent).getElementsByTagName(elementName);
		
		for (int i=0; i<candidates.getLength(); i++) {
			Element proposed = (Element)candidates.item(i);
			// id -1 accepts the first direct child of that name; otherwise the candidate's "id"
			// attribute must parse to id, and a candidate whose id does not parse throws
			// NumberFormatException out of this method.
			if (proposed.getParentNode().equals(parent) && (id == -1 || Integer.valueOf(proposed.getAttribute("id")).intValue()==id)) {
				return proposed;
			}
		}
		
		// With isNew true, the new child gets the id as its "id" attribute unless the id is -1.
		if (!isNew) return null;
		
		return MidiMapIO.createChildWithId(parent, elementName, id);
	}
	
	
	
	/**
	 * create <elementName> in the document
	 * @param doc, the document
	 * @param elementName, element tag name
	 * @return element
	 */
	public static Element createElement(Document doc, String elementName) {
				
		return doc.createElement(elementName);
	}

	
	
	/**
	 * create <elementName> in the document and append it to parent
	 * @param doc, the document
	 * @param parent, the parent node
	 * @param elementName, element tag name
	 * @return element
	 */
	public static Element appendElement(Document doc, Node parent, String elementName) {
		// The element is created by the given document, so doc must be the document that owns
		// parent for appendChild to accept it.
		Element newElement = MidiMapIO.createElement(doc, elementName);
		parent.appendChild(newElement);
		return newElement;
	}
	
	
	
	/**
	 * create new child of given type within parent (used if existing suitable child not found) 
	 * @param parent
	 * @param type
	 * @param idx (if not -1, set as the child's id attribute)
	 * @return new child
	 */
	public static Element createChildWithId(Node parent, String type, int idx) {

		Element childNode = MidiMapIO.appendElement(parent.getOwnerDocument(), parent, type);
		
		// -1 means no id, which matches getOrCreateChild, where -1 means any child.
		if (idx != -1) childNode.setAttribute("id", String.valueOf(idx));
		
		return childNode;
	}
	
	
	/**
	 * print element attributes to log
	 * @param el
	 */
	public static void dumpElement(Element el) {
		MidiMapIO.dumpElementRecursive(el, false, "");
	}

	
	/**
	 * print element & all nested attributes recursively to log
	 * @param el
	 * @param deep
	 * @param indent
	 */
	public static void dumpElementRecursive(Element el, boolean deep, String indent) {
		
		// The first argument is -1 for every log call; the tag name and each "name: value" pair
		// are passed as separate pieces.
		DeviceUtils.logBuffered(-1, indent + "<"+el.getNodeName());
		NamedNodeMap el2 = el.getAttributes();
		int i=0;
		
		for (i=0; i< el2.getLength(); i++)
			DeviceUtils.logBuffered(-1, ", "+el2.item(i).getNodeName() + ": " + el.getAttribute(el2.item(i).getNodeName()));
		
		// The closing "/>" goes through logIfVerbose, not logBuffered.
		DeviceUtils.logIfVerbose(-1, "/>");
		if (deep) {
			String tabs = indent+ "   ";
			
			// Only element children recurse; text and comment nodes are skipped, and each level
			// adds three spaces of indent.
			for (i=0; i< el.getChildNodes().getLength(); i++)
				if (el.getChildNodes().item(i) instanceof Element) MidiMapIO.dumpElementRecursive((Element)el.getChildNodes().item(i), deep, tabs);
		}
	}

	
	/**
	 * return number of childen of given name/type
	 * @param parent
	 * @param type
	 * @return nr of children of type
	 */
	public static int countChildren(Node parent, String type) {

		// Only direct children are counted, and names are compared without regard to case; text
		// nodes are named "#text", so they match only that name.
		int count = 0;
		NodeList childNodeList = parent.getChildNodes();
		
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node childNode = childNodeList.item(i);
			// Any node type counts when its node name matches.
			if (childNode.getNodeName().equalsIgnoreCase(type)) ++count;
		}
		return count;
	}

	
	/**
	 * get hex/dec byte array from element attribute
	 * @param e (Element)
	 * @param param (String)
	 * @return byte array
	 */
	public static byte[] getBytesAttribute(Element e, String param) {
		// Parsing of the attribute text is done by DeviceUtils.parseBytes.
		return DeviceUtils.parseBytes(e.getAttribute(param));
	}
	

	/**
	 * get hex/dec byte array from element attribute
	 * @param e (Element)
	 * @param param (String)
	 * @param cont (split all but the first value into 7 bit bytes)
	 * @return byte array
	 */
	public static byte[] getPackedBytesAttribute(Element e, String param, boolean cont) {
		byte[] result=null;
		try {
			// An empty attribute returns null before any byte is allocated.
			String[] split = e.getAttribute(param).split(",");
			if (e.getAttribute(param).length() == 0 || split.length==0) return null;
 		
			long _value;
			
			int i, place;
			int cpos = 0;
			/** 
			 * 8 bit bytes
			 */
			if (!cont) {
				// The first pass only counts output bytes, so the array can be sized exactly
				// before the second pass fills it.
				place = 0;
				for (i = 0; i < split.length; i++) {
					
					split[i] = split[i].trim();
					// "-1" stands for one 0xFF byte and is not parsed as a number.
					if (split[i].equals("-1")) ++place;
					else {
						int radix = 10;
						if (split[i].indexOf("0x") !=-1) { // hex value, uint expected
							split[i] = split[i].substring(2);
							radix = 16;
						}
						_value = Long.parseLong(split[i], radix);
						if (_value==0) ++place;
						else {
							// Byte count is the bit length divided by 8, rounded up: 0x1234 has 13
							// bits and needs 2 bytes; 0 still takes one byte; a negative value
							// other than -1 has 64 bits and takes 8.
							place += (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 8;
							if ((Long.SIZE-Long.numberOfLeadingZeros(_value)) % 8 != 0) ++place;
						}
						// The "0x" prefix is put back so the second pass can detect the base again
						// from the same string.
						if (radix == 16) split[i] = "0x"+split[i];
					}
				}
				// The array length is the sum from the first pass, so the second pass must produce
				// exactly as many bytes.
				result = new byte[place];
				for (i = 0; i < split.length; i++) {
					// Writes the 0xFF byte counted for "-1" in the first pass.
					if (split[i].equals("-1")) result[cpos++] = (byte)-1;
					else {
						int radix = 10;
						if (split[i].indexOf("0x") !=-1) { // hex value, uint expected
							split[i] = split[i].substring(2);
							radix = 16;
						}
						_value = Long.parseLong(split[i], radix);
						// The count is worked out again per value, and must agree with the
						// first-pass count for that value.
						place = (_value==0) ? 1 : (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 8;
						if (_value!=0 && (Long.SIZE-Long.numberOfLeadingZeros(_value)) % 8 != 0) ++place;
										
						for (int j = 0; j < place; j++) {
							// Bytes are written most significant first, so "0x1234" gives 0x12
							// then 0x34.
							result[cpos++] = (byte) (_value >> (place - j - 1) * 8 & 0xff);
						}
					
					}
				}
				
			}else {
				/**
				 * 7 bit bytes, except for the first value, which is split into 8 bit bytes
				 */
				place = 0;
				for (i = 0; i < split.length; i++) {
					
					split[i] = split[i].trim();
					if (split[i].equals("-1")) ++place;
					else {
						int radix = 10;
						if (split[i].indexOf("0x") !=-1) { // hex value, uint expected
							split[i] = split[i].substring(2);
							radix = 16;
						}
						_value = Long.parseLong(split[i], radix);
						// Every value after the first is split into 7-bit groups, so 300 (9 bits)
						// takes two bytes; the first value keeps 8-bit bytes.
						if (i!=0) {
							if (_value==0) ++place;
							else {
								place += (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 7;
								if ((Long.SIZE-Long.numberOfLeadingZeros(_value)) % 7 != 0) ++place;
							}
						}else {
							if (_value==0) ++place;
							else {
								place += (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 8;
								if ((Long.SIZE-Long.numberOfLeadingZeros(_value)) % 8 != 0) ++place;
							}
						}
						if (radix == 16) split[i] = "0x"+split[i];
					}
				}
				// For example "0xF0,300" counts 1 + 2 = 3 bytes.
				result = new byte[place];
				for (i = 0; i < split.length; i++) {
					if (split[i].equals("-1")) result[cpos++] = (byte)-1;
					else {
						// place is reset because here it counts the bytes of one value; in the
						// first pass it held the running total.
						place = 0;
						int radix = 10;
						if (split[i].indexOf("0x") !=-1) { // hex value, uint expected
							split[i] = split[i].substring(2);
							radix = 16;
						}
						_value = Long.parseLong(split[i], radix);
						if (i!=0) {
							if (_value==0) ++place;
							else {
								place += (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 7;
								if ((Long.SIZE-Long.numberOfLeadingZeros(_value)) % 7 != 0) ++place;
							}
						}else {
							if (_value==0) ++place;
							else {
								place += (Long.SIZE-Long.numberOfLeadingZeros(_value)) / 8;
								if ((Long.SIZE-Long.numberOfLeadingZeros(_value)) % 8 != 0) ++place;
							}
						}
						
						// Continuing "0xF0,300": the first value gives 0xF0 as-is, then 300 gives
						// 300>>7 = 2 and 300 & 0x7F = 44, for [0xF0, 0x02, 0x2C].
						for (int j = 0; j < place; j++) {
							// the first value keeps all 8 bits in each byte
							if (i != 0) result[cpos++] = (byte) ((_value >> (place - j - 1) * 7) & 0x7f);
							else result[cpos++] = (byte) (_value >> (place - j - 1) * 8 & 0xff);
						}
					}
				}
			}
		}catch(Exception e1) {
			// The error is only printed: a parse failure in the counting pass leaves result null,
			// and that null is returned.
			e1.printStackTrace();
		}
		
		return result;
	}


	/**
	 * return the element if its midi / (n)rpn attribute matches the given controller & value.
	 * @param el
	 * @param hires (check nrpn / rpn instead of midi)
	 * @param idx (controller or parameter number)
	 * @param id (value byte to match, ignored if negative or hires)
	 * @return element or null if no match
	 */
	public static Element findMatchingMidiElement(Element el, boolean hires, int idx, int id) {
		try {
			// Low-resolution matching needs a "midi" attribute; high-resolution matching tries
			// "nrpn" first and then "rpn".
			String atr = hires ? "nrpn" : "midi";
			if (el.getAttribute(atr).length() == 0) {
				if (!hires) return null;
				atr = "rpn";
				if (el.getAttribute("rpn").length() == 0) return null;
			}

			if (!hires) {
				// We assume first byte to be controller number, second value (if sent)
				byte[] b = MidiMapIO.getBytesAttribute(el, "midi_in");
				// "midi_in", when present, takes precedence over "midi" for the bytes that are
				// compared.
				if (b == null) b = MidiMapIO.getBytesAttribute(el, "midi");
				// The first byte is compared unsigned, so a byte of 0xB0 matches an idx of 176.
				if ((b[0] & 0xff) != idx) return null;
				// A negative id skips the value check; with a non-negative id, an attribute with
				// only one byte throws, is caught and gives null.
				if (id >= 0 && b[1] != (byte)id) return null;
				return el;
			}

			// Hires messages are parsed seperately

			String param = el.getAttribute(atr);

			// Field 1 holds the parameter MSB, or the whole number; field 0 is not read.
			String[] split = param.split(",");
			
			// Each field picks base 16 when it contains "0x", and its first two characters are
			// dropped.
			int j = split[1].indexOf("0x") != -1 ? 16 : 10;
			int msb = Integer.parseInt(split[1].substring((j == 16 ? 2 : 0)), j);

			// With at least four fields and an MSB of 255 or less, fields 1 and 2 form a 14-bit
			// number.
			if (msb <= 255 && split.length >= 4) {
				// parameter number made of MSB & LSB
				j = split[2].indexOf("0x") != -1 ? 16 : 10;
				// MSB 0x01 and LSB 0x05 give (1<<7)|5 = 133, which must equal idx.
				if (((msb <<7) | Integer.parseInt(split[2].substring((j == 16 ? 2 : 0)), j)) != idx) return null;
				return el;
			}
			// With fewer fields, or a larger field 1, field 1 alone must equal idx.
			if (msb != idx) return null;

			return el;
		}catch (Exception f) {
			return null;
		}
	}
	
	
	/**
	 * get integer value of attribute with given name
	 * @param e (Element)
	 * @param name (String)
	 * @param name1 (String, alternative attribute name; its value is moved to name if found)
	 * @param dflt (integer value)
	 * @return integer. returns default value ("dflt") if int conversion fails
	 */
	public static int getIntAttributeWithFallback(Element e, String name, String name1, int dflt) {

			try {
				if (e != null && name != null) {
					// When only the alternate name is present, its value is moved to the primary
					// name, which changes the element for later reads.
					if (!e.hasAttribute(name)) {
						if (name1 != null && e.hasAttribute(name1)) {
							String value = e.getAttribute(name1);
							// The alternate attribute is removed, so a later call finds only the
							// primary name.
							e.removeAttribute(name1);
							e.setAttribute(name, value);
						}else return dflt;
					}
					// Same parsing as getIntAttribute: "0x20" and "20h" both give 32, and "20"
					// gives 20.
					String frag = e.getAttribute(name).toLowerCase();
					if (frag.startsWith("0x")) return Integer.parseInt(frag.substring(2), 16);
					else if (frag.endsWith("h")) return Integer.parseInt(frag.substring(0, frag.length()-1), 16);
					else return Integer.parseInt(frag, 10);
				}
			}catch (NumberFormatException e1) {
				// An attribute that is present but unparsable also gives dflt; after a move from
				// the alternate name, that attribute stays in its new place.
				return dflt;
			}
	        return dflt;
	}
	
	
	/**
	 * get integer value of attribute with given name
	 * @param e (Element)
	 * @param name (String)
	 * @param dflt (integer value)
	 * @return integer. returns default value ("dflt") if int conversion fails
	 */
	public static int getIntAttributeOrDefault(Element e, String name, int dflt) {
		try {
			int radix = 10;
			// Parsed like getLayoutSize, but a value that fails to parse and is neither keyword
			// gives dflt and not MATCH_PARENT.
			if (e.getAttribute(name).indexOf("0x") !=-1) { // hex value, uint expected
				radix = 16;
			}
			return Integer.valueOf(e.getAttribute(name).substring(radix == 16 ? 2 : 0),radix).intValue();
		}catch (Exception ex) {
			// An empty or missing attribute fails to parse and, not being a keyword, gives dflt.
			if (e.getAttribute(name).equalsIgnoreCase("WRAP_CONTENT")) return RelativeLayout.LayoutParams.WRAP_CONTENT;
			else if (e.getAttribute(name).equalsIgnoreCase("MATCH_PARENT")) return RelativeLayout.LayoutParams.MATCH_PARENT;
        	return dflt;
		}
	}
	
	
	/**
	 * get float value of attribute with given name, 
	 * @param e (Element)
	 * @param name (String)
	 * @param dflt (float value)
	 * @return float. returns dflt if no value is given
	 */
	public static float getFloatAttribute(Element e, String name, float dflt) {

		try {
			// An empty attribute, bad text or a null element all end in the catch and give dflt.
			return Float.valueOf(e.getAttribute(name)).floatValue();
		}catch (Exception e1) {
			return dflt;
		}
    }
	
	

	/**
	 * find elements within a node
	 * @param doc, parent
	 * @param parentName
	 * @param elementName
	 * @return NodeList, elements found
	 */
	public static NodeList getNestedElements(Document doc, String parentName, String elementName) {
		try {
			// Only the first element named parentName, in document order, is searched.
			Element panelEle = (Element)doc.getElementsByTagName(parentName).item(0);
			// The list holds all descendants with that tag, not only direct children; null comes
			// back when there is no such parent or on any error.
			if (panelEle != null) return panelEle.getElementsByTagName(elementName);
		}catch (Exception e1) {
		}
		return null;
	}
	
	/**
	 * write the document to the given file via javax.xml.transform, looked up by reflection
	 */
	public static void writeDocument(Document doc, File f) {

		try {
			// On SDK levels below 8 this returns without writing anything.
			if (android.os.Build.VERSION.SDK_INT < 8) return;
			DeviceUtils.logIfVerbose(5, "Saving to " + f.getAbsolutePath());
			Constructor<?>[] test = Class.forName("javax.xml.transform.dom.DOMSource").getConstructors();
			Object xmlSource = Class.forName("javax.xml.transform.dom.DOMSource").getConstructor(Node.class).newInstance(doc);
	
			Constructor<?>[] test2 = Class.forName("javax.xml.transform.stream.StreamResult").getConstructors();
			Object fileResult = Class.forName("javax.xml.transform.stream.StreamResult").getConstructor(File.class).newInstance(f);
		
			/* TRANSFORMER FACTORY [executes TransformerFactory.newInstance().newTransformer() without direct reference) */
			Method[] tfm = Class.forName("javax.xml.transform.TransformerFactory").getDeclaredMethods();
			Method nT = null;
			Object trnsFx = null;
			
			// Scans the factory's declared methods for the no-argument newTransformer and the
			// static no-argument newInstance, and stops once both are found.
			for (int i=0; i< tfm.length; i++) {
				if (tfm[i].getName().equals("newTransformer") && tfm[i].getParameterTypes().length == 0 && nT == null) {
					nT = tfm[i];
					if (trnsFx != null) break;
				}
				if (tfm[i].getName().equals("newInstance") && tfm[i].getParameterTypes().length == 0) {
					trnsFx = tfm[i].invoke(null);
					if (nT != null) break;
				}
		
			}/* End trsnsfrmr FAC*/
			// The factory instance created by newInstance is the receiver of newTransformer.
			Object t1 = nT.invoke(trnsFx);
		
			
			/* TRNSFM */
			Method[] tm = Class.forName("javax.xml.transform.Transformer").getDeclaredMethods();

			// The first declared method named "transform" is called with the DOM source and the
			// file result.
			for (int i=0; i< tm.length; i++) {
				if (tm[i].getName().equals("transform")) {
					tm[i].invoke(t1, xmlSource, fileResult);
					break;
				}
			}
			/* End transform */
		}catch (Exception e) {

			// The exception and its cause are logged before being rethrown.
			DeviceUtils.logIfVerbose(-1, e.toString());
			if (e.getCause()!=null) DeviceUtils.logIfVerbose(-1, e.getCause().toString());
			e.printStackTrace();
			// It is wrapped in an IOException with the cause kept, and thrown without a
			// declaration, so saveDocument's IOException catch receives it.
			throw MidiMapIO.<RuntimeException>rethrowUnchecked((IOException) new IOException(e.toString()).initCause(e));
		}
	}
	
	/**
	 * export the document as indented XML without the back-up notice
	 */
	public static void exportDocument(Context c, Document doc, String destinationPath) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		MidiMapIO.exportDocumentWithNotice(c,doc, destinationPath, false);
	}

	/**
	 * export the document as indented XML; relative paths go to the app's external files dir
	 * @param retention, show a back-up reminder toast
	 */
	public static void exportDocumentWithNotice(Context c, Document doc, String destinationPath, boolean retention) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		// On SDK levels below 8 nothing is exported.
		if (android.os.Build.VERSION.SDK_INT < 8) return;
		DeviceUtils.logIfVerbose(2, "Exporting to " + destinationPath);
		// Same ".xml" rule as saveDocument: the match can fall anywhere in the path and ignores
		// case.
		if (destinationPath.toLowerCase().indexOf(".xml") < 0) destinationPath += ".xml";
		Constructor<?>[] test = Class.forName("javax.xml.transform.dom.DOMSource").getConstructors();
		Object xmlSource = new javax.xml.transform.dom.DOMSource(doc);
	
		// The transformer writes unindented output to this fixed temporary file, which is read
		// back below and deleted afterwards.
		File tmp = new File(c.getExternalFilesDir(null), "temp/ctmp.xml").getAbsoluteFile();
		if (tmp.getParentFile() == null || !tmp.getParentFile().exists()) tmp.getParentFile().mkdirs();
		tmp.createNewFile();
		Constructor<?>[] test2 = Class.forName("javax.xml.transform.stream.StreamResult").getConstructors();
		Object fileResult = new javax.xml.transform.stream.StreamResult(tmp);

		/* TRANSFORMER FACTORY [executes TransformerFactory.newInstance().newTransformer() without direct reference) */
		Method[] tfm = Class.forName("javax.xml.transform.TransformerFactory").getDeclaredMethods();
		Method nT = null;
		Object trnsFx = null;
		
		for (int i=0; i< tfm.length; i++) {
			if (tfm[i].getName().equals("newTransformer") && tfm[i].getParameterTypes().length == 0 && nT == null) {
				nT = tfm[i];
				if (trnsFx != null) break;
			}
			if (tfm[i].getName().equals("newInstance") && tfm[i].getParameterTypes().length == 0) {
				trnsFx = tfm[i].invoke(null);
				if (nT != null) break;
			}
	
		}/* End trsnsfrmr FAC*/
		// The same reflective newInstance/newTransformer lookup as in writeDocument.
		Object t1 = nT.invoke(trnsFx);
		
		
		/* TRNSFM */
		Method[] tm = Class.forName("javax.xml.transform.Transformer").getDeclaredMethods();

		for (int i=0; i<tm.length; i++) {
			if (tm[i].getName().equals("transform")) {
				tm[i].invoke(t1, xmlSource, fileResult);
				break;
			}
		}
		/* End transform */
		
		FileInputStream is = new FileInputStream(tmp);
	    	
		// A path with no '/' is placed in the app's external files directory; any other path is
		// used as given.
		File out = destinationPath.indexOf("/") != -1 ? new File(destinationPath).getAbsoluteFile() : new File(c.getExternalFilesDir(null), destinationPath).getAbsoluteFile();
	    	
		if (out.getParentFile() == null || !out.getParentFile().exists()) out.getParentFile().mkdirs();
		out.createNewFile();
	    
 		FileOutputStream os = new FileOutputStream(out);
	    	
 		StringBuffer buf = new StringBuffer();
	    	
	    // re-indent the transformer output: one tag per line, tabs by nesting depth
	    int read = 0, pathStart = 0, curly = 0;
	    // read is the current byte, b is that byte as a signed value, and p is the previous byte,
	    // which is used to spot "</", "-->" and "?>".
	    byte b = 0x00, p= 0x00;
	    while (read != -1) {
	    	read = is.read();
	    	if (read < 0) break;
	    	b = (byte)read;
	    	// Tabs and line breaks from the transformer are dropped so that indentation is rebuilt
	    	// from nesting depth alone.
	    	if (b == 0x09 || b == 0x0A ||b == 0x0D) continue;
			// curly flips on each double quote, so '<' and '/' inside attribute values do not
			// change depth.
			if (b == (byte)'\"') curly ^= 1;  
			// pathStart is the nesting depth: each '<' opens one level.
			if (b == (byte)'<' && curly == 0) ++pathStart;
			else if (b == (byte)'/' && curly == 0) {
				// A '/' in "/>" cancels the '<' of a self-closing tag, for a net change of 0.
				--pathStart;
				// "</" removes two levels, for a net -1 from the level before the closing tag.
				if (p == (byte)'<') {
					--pathStart;
					// Deletes the last indent tab before the '<' already added, so "<a><b/></a>"
					// puts "</a>" at the left margin.
					buf.delete(buf.length()-2, buf.length()-1);
				}
			}
			// Lead bytes 0xE0 and above start a 3- or 4-byte UTF-8 sequence; it and all following
			// bytes up to the next quote are decoded together.
			if ((read & 0xff) >= 0xE0) {
				// possible multi byte
				if (pendingBytes == null) pendingBytes = new Vector<Byte>();
				pendingBytes.add(new Byte(b));
				// The run is expected to end at the quote closing an attribute value; end of
				// stream also ends it.
				while (read != '\"') {
					read = (byte)is.read();
					if (read==(byte)'\"' || read == -1) {
						byte[] fragment = new byte[pendingBytes.size()];
						for (int i=0; i<pendingBytes.size(); i++) fragment[i]= pendingBytes.get(i).byteValue();	
						// The collected run is decoded as UTF-8 and the quote that ended it is
						// appended as-is.
						buf.append(new String(fragment, UTF8));		
						if (read != -1) buf.append(new Character((char)read));
						pendingBytes.removeAllElements();
						  // The consumed quote closes the attribute value, so curly and p are
						  // reset as if that quote had gone through the main loop.
						  curly = 0;
						  p=0x22;
						  break;
					}
					else pendingBytes.add(new Byte((byte)read));
				}
			}else if ((read & 0xe0) == 0xc0) buf.append(new String(new byte[] {b, (byte)is.read()}, UTF8));
			else buf.append(new Character((char)read));
			// After each '>', a CR LF and one tab per open level start the next line.
			if (b == (byte)'>') {
				// "-->" and "?>" hold no '/', so the level opened by their '<' is removed here.
				if (p == (byte)'-' || p == (byte)'?') --pathStart;
				buf.append(new Character((char)0x0D));
				buf.append(new Character((char)0x0A));
				for (int i=0; i<pathStart; i++) buf.append(new Character((char)0x09));
		    }	
		    p = b;  	
		}
		// The rebuilt text is encoded with the platform default charset.
		os.write(buf.toString().getBytes());
		os.close();
	    is.close();
	    // The temporary file is removed only after both streams are closed, and only on success;
	    // an exception earlier leaves it in place.
	    tmp.delete();
		// The back-up reminder appears only when retention is true; any exception from the toast
		// is swallowed.
		if (!retention) return;
	    try {
	    	Toast.makeText(c, "Remember to occasionally back-up your files from 'Internal Storage/Android/data/" + c.getPackageName() + "/files' if they are important for you!", Toast.LENGTH_LONG).show();
	    }catch (Exception e) {
	    	
	    }
 	}
	
}
