/*
 * Parses an update descriptor stored as XML in a map of file contents keyed by name, then takes
 * its binary from the same map. Direct children of the root element set a version, an optional
 * file id and five regular expressions; each expression defaults to ".*". matches tests a device's
 * bootloader, firmware, hardware and serial, plus an update method, against those expressions.
 * compareTo orders descriptors by version first. On equal versions, a descriptor that restricts
 * more fields orders above one that leaves them at ".*".
 */
package de.lanbera.airiddriverandroid.ota;

import android.util.Log;
import android.util.Xml;

import de.lanbera.airiddriverandroid.DeviceDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class OtaDescriptor implements Comparable<OtaDescriptor> {
	private static final String logTag = "b";
    private Version version = new Version();
	
    private String fileName;
    private String fileId = null;
    
    private byte[] binaryData;
    
    /**
     * find() matches ".*" against any string, so a field missing from the XML places no
     * restriction. compareTo treats the exact text ".*" as "unrestricted".
     */
    private Pattern hardwarePattern = Pattern.compile(".*");
    private Pattern bootloaderPattern = Pattern.compile(".*");
    private Pattern firmwarePattern = Pattern.compile(".*");
    private Pattern serialPattern = Pattern.compile(".*");
    private Pattern methodPattern = Pattern.compile(".*");
    
    public OtaDescriptor(String fileName, Map<String, byte[]> binaries) throws Exception {
    	this.fileName = fileName;
    	
    	XmlPullParser parser = Xml.newPullParser();
    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    	// The map must hold the descriptor's own bytes under fileName; otherwise null reaches the
    	// ByteArrayInputStream constructor and it throws.
    	InputStream xmlStream = new ByteArrayInputStream(binaries.get(fileName));
        parser.setInput(xmlStream, null);
        // A stack of open element names, pushed at START_TAG and popped at END_TAG. For
        // <ota><version>1.2</version></ota>, the list is [ota, version] when </version> is read,
        // so its size is 2.
        List<String> openElements = new LinkedList<>();
		// Holds the text read since the last element opened, so an empty element reads as "". It is
		// read when a child element closes.
		String text = null;
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			String name = parser.getName();
            switch (eventType) {
				case XmlPullParser.START_TAG:
					openElements.add(name);
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					// Only direct children of the root are read. Names are compared ignoring case,
					// and unknown names are skipped. An invalid expression makes Pattern.compile
					// throw PatternSyntaxException, which leaves the constructor.
					if (openElements.size() == 2) {
						if (name.equalsIgnoreCase("name")
								|| name.equalsIgnoreCase("description")
								|| name.equalsIgnoreCase("date")) {
							// ignore
						} else if (name.equalsIgnoreCase("version")) {
							this.version = new Version(text);
						} else if (name.equalsIgnoreCase("hardware")) {
				            this.hardwarePattern = Pattern.compile(text);
                        } else if (name.equalsIgnoreCase("serial")) {
							this.serialPattern = Pattern.compile(text);
                        } else if (name.equalsIgnoreCase("firmware")) {
                            this.firmwarePattern = Pattern.compile(text);
						} else if (name.equalsIgnoreCase("bootloader")) {
				            this.bootloaderPattern = Pattern.compile(text);
                        } else if (name.equalsIgnoreCase("method")) {
							this.methodPattern = Pattern.compile(text);
                        } else if (name.equalsIgnoreCase("fileId")) {
							this.fileId = text;
                        }
                    }
					// The pop happens for every END_TAG at any depth, which keeps the stack
					// balanced with the push at START_TAG.
					openElements.remove(openElements.size() - 1);
					break;
			}
        }
		// This runs after parsing so a fileId element, if present, chooses the binary's name.
		loadBinary(binaries);
        xmlStream.close();

	}

	
	/**
	 * This returns null when loadBinary found no entry for the binary's name.
	 */
	byte[] getData() {
		return binaryData;
	}
	
	public String getFileName() {
		return fileName;
	}

	public Version getVersion() {
		return version;
	}

	private void loadBinary(Map<String, byte[]> binaries) {
		// Without fileId, the name comes from the descriptor's name, e.g. "fw1.xml" becomes
		// "fw1.bin". replaceAll takes a regex and replaces every occurrence of ".xml", not only a
		// trailing one.
		String fileName = fileId;
		if (fileName == null)
            fileName = this.fileName.replaceAll("\\.xml", ".bin");
		
    	// A missing binary is only logged. Construction still succeeds, and binaryData is set to
    	// null by Map.get.
    	if (! binaries.containsKey(fileName)) {
			Log.i(logTag, "File '" + fileName + "' not found!");
        }
    	this.binaryData = binaries.get(fileName);
	}

	/**
	 * The checks run in a fixed order and stop at the first mismatch, logging it. find() accepts a
	 * match anywhere in the value: "2\\.1" matches "12.1.0", while "^2\\.1" does not. Each device
	 * value and method must be non-null for Pattern.matcher.
	 */
	public boolean matches(DeviceDescriptor desc, String method) {
		Matcher matcher;
		
		matcher = bootloaderPattern.matcher(desc.getBootloader());
		if (! matcher.find()) {
			Log.i(logTag, "Bootloader [" + desc.getBootloader() + "] does not match [" + bootloaderPattern + "]");
			return false;
		}
		
		matcher = firmwarePattern.matcher(desc.getFirmware());
		if (! matcher.find()) {
			Log.i(logTag, "Firmware [" + desc.getFirmware() + "] does not match [" + firmwarePattern + "]");
			return false;
		}
		
		matcher = hardwarePattern.matcher(desc.getHardware());
		if (! matcher.find()) {
			Log.i(logTag, "Hardware [" + desc.getHardware() + "] does not match [" + hardwarePattern + "]");
			return false;
		}
		
		matcher = serialPattern.matcher(desc.getSerial());
		if (! matcher.find()) {
			Log.i(logTag, "Serial [" + desc.getSerial() + "] does not match [" + serialPattern + "]");
			return false;
		}
		
		matcher = methodPattern.matcher(method);
		if (! matcher.find()) {
			Log.i(logTag, "Method [" + method + "] does not match [" + methodPattern + "]");
			return false;
		}
		
		return true;
	}


    @Override
    public int compareTo(OtaDescriptor another) {
        int versionOrder = this.version.compareTo(another.version);
        if (versionOrder != 0)
            return versionOrder;
        // Ties are broken field by field on the patterns' source text. A field counts only when
        // the two texts differ and one of them is exactly ".*". It gives -1 when this side is ".*"
        // and 1 when the other side is. Two different specific patterns count for nothing.
        int result = 0;
        
        if (! this.bootloaderPattern.toString().equals(another.bootloaderPattern.toString())) {
            if (this.bootloaderPattern.toString().equals(".*"))
            	result = -1;
            if (another.bootloaderPattern.toString().equals(".*"))
            	result = 1;
        }
        
        // If a later field points the other way from an earlier one, the result is 0. Example:
        // this has bootloader ".*" and a specific firmware, the other has the reverse. The
        // bootloader step gives -1, then the firmware step sees result < 0 and returns 0.
        if (! this.firmwarePattern.toString().equals(another.firmwarePattern.toString())) {
            if (this.firmwarePattern.toString().equals(".*")) {
            	if (result > 0)
            		return 0;
            	result = -1;
            }
            if (another.firmwarePattern.toString().equals(".*")) {
            	if (result < 0)
            		return 0;
            	result = 1;
            }
        }
        
        if (! this.hardwarePattern.toString().equals(another.hardwarePattern.toString())) {
            if (this.hardwarePattern.toString().equals(".*")) {
            	if (result > 0)
            		return 0;
            	result = -1;
            }
            if (another.hardwarePattern.toString().equals(".*")) {
            	if (result < 0)
            		return 0;
            	result = 1;
            }
        }
        
        if (! this.serialPattern.toString().equals(another.serialPattern.toString())) {
            if (this.serialPattern.toString().equals(".*")) {
            	if (result > 0)
            		return 0;
            	result = -1;
            }
            if (another.serialPattern.toString().equals(".*")) {
            	if (result < 0)
            		return 0;
            	result = 1;
            }
        }
        
        if (! this.methodPattern.toString().equals(another.methodPattern.toString())) {
            if (this.methodPattern.toString().equals(".*")) {
            	if (result > 0)
            		return 0;
            	result = -1;
            }
            if (another.methodPattern.toString().equals(".*")) {
            	if (result < 0)
            		return 0;
            	result = 1;
            }
        }
        
        // The result is -1, 0 or 1.
        return result;
    }
	
}
