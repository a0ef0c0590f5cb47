/*
 * Parses plain-text heartbeat messages made of a header of five fields, split by MessageFormat,
 * followed by key/value lines. parseMessage returns only the second header field. process reads
 * the whole message, registers the device from its header fields, passes the remaining key/value
 * data to the device monitor, and adds some values to the caller's set. Both go through
 * parseHeader, which consumes the header and the line after it, so the key/value loop starts after
 * those.
 */
package com.alvavia.service.device.heartbeat;

import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

import unnamed.Messages;

public class HeartbeatMessageParser {

	private final Logger log = LoggerFactory.getLogger(HeartbeatMessageParser.class);

	public static final String EMPTY = "";

	public String parseMessage(byte[] data) throws IOException {
		// The bytes are decoded with the platform default charset, since no charset is given.
		Reader streamReader = new InputStreamReader(new ByteArrayInputStream(
				data));
		BufferedReader reader = new BufferedReader(streamReader);

		Object[] tokens = parseHeader(reader);

		return EMPTY + tokens[1];
	}

	private Object[] parseHeader(BufferedReader reader) throws IOException {
		String headerLine = reader.readLine();

		// When there is no header line, whatever remains is logged in full. For the exception text
		// it is then cut to its first 50 characters plus a suffix.
		if (headerLine == null) {
			// check for rest of message body
			String messageBody = FileCopyUtils.copyToString(reader);

			log.error(Messages.getMessage("") + messageBody);

			if (messageBody != null && messageBody.length() > 50)
				messageBody = messageBody.substring(0, 50)
						+ Messages.getMessage("");

			throw new IllegalArgumentException(Messages.getMessage("")
					+ messageBody);
		}

		// A header without the separator is treated as broken across two lines and is joined with
		// the next line.
		if (!headerLine.contains(Messages.getMessage("|"))) {
			headerLine += reader.readLine();
		}

		// The line after the header is expected to be empty; anything found there is logged and
		// then skipped.
		String furtherDataLine = reader.readLine();
		if (furtherDataLine != null && furtherDataLine.length() > 0) {
			log.error(Messages.getMessage(""), furtherDataLine);
		}

		try {
			// The callers index tokens 0 to 4, one per placeholder of the resolved pattern. A
			// header that does not fit the pattern becomes IllegalArgumentException.
			return new MessageFormat(Messages.getMessage("{0}|{1}|{2}|{3}|{4}")).parse(headerLine);
		} catch (ParseException e) {
			throw new IllegalArgumentException(Messages.getMessage("")
					+ headerLine, e);
		}
	}

	private static void parseLine(String line, Map<String, String> tokensMap) {
		String[] tokens;

		// The split keeps at most two parts, so a value that contains the separator stays whole.
		// Lines with no separator or an empty value are dropped, and a repeated key keeps its last
		// value.
		if ((tokens = line.split(Messages.getMessage("="), 2)).length > 1 && tokens[1].length() > 0)
			tokensMap.put(tokens[0], tokens[1]);
	}

	public void process(DeviceChangeSet changeSet, byte[] data, Set<String> deviceSet)
			throws IOException {		
		log.debug(Messages.getMessage(""), new String(data));
				
	    Reader streamReader = new InputStreamReader(new ByteArrayInputStream(data));	    	    
	    BufferedReader reader = new BufferedReader(streamReader);	    		
	    
	    Object[] tokens 		  = parseHeader(reader);	    
	    // Header token 1 is not used here; parseMessage returns it.
	    String	 hostname		  = EMPTY + tokens[0];
	    String   version 		  = EMPTY + tokens[2];
	    String 	 product 		  = EMPTY + tokens[3];
	    String	 routerOS		  = EMPTY + tokens[4];   
	    
	    String line = reader.readLine();
	        
	    Map<String, String> deviceData = new HashMap<String, String>();
	    
	    	    
	    while (line != null) {
	    	parseLine(line, deviceData);	    	
	    	line = reader.readLine();
	    }
	    
	    // The config checksum is taken out of the map, so it reaches registerDevice and not the
	    // monitor. Two further keys are also removed.
	    String configCrc = deviceData
	    		.remove(Messages.getMessage("cfgcrc"));	    
	    deviceData.remove(Messages.getMessage(""));
	    deviceData.remove(Messages.getMessage(""));		
	    
	    // Registration comes first; the monitor then applies the remaining attribute map to the
	    // same change set.
	    ServiceLocator.getDeviceManager().registerDevice(changeSet, hostname, version, product, configCrc);	    
	    ServiceLocator.getDeviceMonitor().applyChanges(changeSet, deviceData);
	    	   
	    // Two values from the key/value data and the OS token from the header are added to the
	    // caller's set.
	    deviceSet.add(deviceData.get(Messages.getMessage("")));
	    deviceSet.add(deviceData.get(Messages.getMessage("")));
	    deviceSet.add(routerOS);
	}	
}
