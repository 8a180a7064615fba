package com.syvavex.xml;

import com.syvavex.util.Lang;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtil {
	
	/**
	 * SimpleDateFormat is not thread-safe, so getModTimeNow uses this shared instance under a lock.
	 */
	final private static SimpleDateFormat _modFormat = 
			new SimpleDateFormat("yyyyMMddHHmmss");
    	
	private static Pattern	s_pattern_apos;
	private static Pattern	s_pattern_quote;
	private static Pattern	s_pattern_gt;
	private static Pattern	s_pattern_lt;
	private static Pattern	s_pattern_and;
	
	static {
        _modFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        s_pattern_apos  = Pattern.compile("&apos;");
		s_pattern_quote = Pattern.compile("&quot;");
		s_pattern_gt 	= Pattern.compile("&gt;");
		s_pattern_lt 	= Pattern.compile("&lt;");
		s_pattern_and 	= Pattern.compile("&amp;");
	}
	
	public static String getAttribute(NamedNodeMap attributes, String name) {
		Node	node = attributes.getNamedItem(name);
		return	(node == null)
				? null
				: node.getNodeValue();
	}
    
    /**
     * converts a NamedNodeMap to a Map
     * @param attributes a NamedNodeMap, may be null
     * @return Map of keys-value pairs of attributes
     */
    public static Map<String,String> getAttributesAsMap(NamedNodeMap attributes) {
    	Map<String,String>	map = new HashMap<String,String>();
    	if (attributes != null) {
    		Node	node;
    		for(int i=0; i<attributes.getLength(); i++) {
    			node = attributes.item(i);
    			map.put(node.getNodeName(), node.getNodeValue());
    		}
    	}
    	return map;
    }
    
    /**
     * converts encoded xML chars back to characters 
     */
    public static String decodeXML(String input) {
        String	s;
    	if (input == null || input.length()==0) 
    		s = "";
    	else {
    		String	result = input;
    		
    		// catch and ignore any errors
    		try {
    			// Codes of the form _xHHHH_ are expanded before entities; if anything fails the
    			// original input is used unchanged.
    			result = decodeHexCodes(result);
    		} catch(Throwable e) {
    			result = input;
    		}
    		
    		// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" as encodeXML's input had it.
    		result = s_pattern_gt.matcher(result).replaceAll(">");
    		result = s_pattern_lt.matcher(result).replaceAll("<");
    		result = s_pattern_apos.matcher(result).replaceAll("'");
    		result = s_pattern_quote.matcher(result).replaceAll("\"");
    		s = s_pattern_and.matcher(result).replaceAll("&");
    	}
        return s;
    }
    
    /**
     * encodes characters as XML.
     */
    public static String encodeXML(String input) {
    	if (!Lang.isEmpty(input)) {
    		StringBuilder encValue = new StringBuilder(input.length() * 2);
			int	valLen = input.length();
			char ch;
			for(int i=0; i<valLen; i++) {
				ch = input.charAt(i);
				if (ch == '&') encValue.append("&amp;");
				else if (ch == '<') encValue.append("&lt;");
				else if (ch == '>') encValue.append("&gt;");
				else if (ch == '"') encValue.append("&quot;");
				else if (ch == '\'') encValue.append("&apos;");
				else encValue.append(ch);
			}
    		return encValue.toString();
    	} else
    		return "";
    }
    
    /**
     * read and decode characters encoded as '_xXXXX_' to unicode
     */
    private static String decodeHexCodes(String input) {
    	StringBuffer	result = new StringBuffer();
    	int 			len = input.length();
    	
    	// loop thru characters eating them until we see the string _x in the source
    	int 			start = 0;    // starting index of record
    	int 			pos;    // position within record
    	int 			charCode;
    	boolean 		done = false;
    	
    	do {
    		// look for _x
    		pos = input.indexOf("_x",start);
    		if (pos != -1) {
    			result.append(input.substring(start, pos));
    			
    			// not enough space left
    			if (pos+6 >= len) {
    				result.append(input.substring(pos));
    				done = true;
    				continue;
    			}
    			
				// no closing underscore after the four hex digits - keep the underscore and move on
				if (input.charAt(pos+6) != '_') {
					result.append(input.charAt(pos));
					start = pos+1;
        			continue;
				}
    			
    			// okay we have token like _xXXXX_
    			try {
    				charCode = Integer.parseInt(input.substring(pos+2,pos+6),16);
    				result.append(String.format("%c",(char)charCode));
    				start = pos+7;
    			} catch(Throwable e) {
    				// whatever kind of error it is we just copy the characters as they are
    				result.append(input.substring(pos,pos+6));
    				// When parsing fails, "_xHHHH" is copied and the scan resumes at the closing
    				// underscore, which is then copied as plain text.
    				start = pos+6;
    			}
    		} else {
    			// if no _x was found just append from where we last left off
    			result.append(input.substring(start));
    			done = true;
    		}
    	} while(! done);
    	return result.toString();
    }
	
	/**
	 * Try to convert a string to an integer. If unsuccessful return default value
	 * @return integer value or default value
	 */
	public static int toInt(String value,int defaultValue) {
		if (!Lang.isEmpty(value)) {
			try {
				defaultValue = Integer.parseInt(value);
			} catch(Throwable e) { }
		}
		return defaultValue;
	}
	
	/**
	 * Try to convert a string to an float. If unsuccessful return default value
	 * @return float value or default value
	 */
	public static float toFloat(String value,float defaultValue) {
		if (!Lang.isEmpty(value)) {
			try {
				defaultValue = Float.parseFloat(value);
			} catch(Throwable e) { }
		}
		return defaultValue;
	}
	
	/**
	 * Converts a string to a boolean by its first non-whitespace character (Y, y, T, t or 1 mean true).
	 * If there is no such character the default value is returned
	 */
	public static boolean toBoolean(String value,boolean defaultValue) {
		char	c = 0, ch;
		if (value != null) {
			int	valLen = value.length();
			// Only space, tab, CR and LF are skipped; the first other character decides, so "yes",
			// "true" and "1" give true and "no", "0" or "x" give false.
			for(int i=0; i<valLen && c == 0; i++) {
				ch = value.charAt(i);
				switch(ch) {
					case ' ':
					case '\t':
					case '\n':
					case '\r':
						break;
					default:
						c = ch;
		    	        break;
				}
			}
			if (c != 0) {
				if (c=='Y' || c=='y' || c=='t' || c=='T' || c=='1')
					defaultValue = true;
				else
					defaultValue = false;
			}
		}
		return defaultValue;
	}
	
	public static String asARGB(int color) { 
		String argb = "ARGB(";
		argb = argb + Integer.toString((color>>24)&0xFF)+ ","; 
		argb = argb + Integer.toString((color>>16)&0xFF)+ ",";
		argb = argb + Integer.toString((color>>8)&0xFF)+ ",";
		argb = argb + Integer.toString(color&0xFF) + ")";
		return argb; 
	} 
	
	public static int asColor(String argb, int defColor) { 
		int c = defColor; 
		if (argb != null) {
			int alen = argb.length();
			try {
				// "ARGB(" plus four numbers, three commas and ")" comes to at least 13 chars, e.g.
				// "ARGB(0,0,0,0)"; the first five chars and the last one are cut without checking
				// them.
				if (alen >= 13) {
					int alpha = 0; 
					int red = 0; 
					int green = 0; 
					int blue = 0; 
					int tokenNumber = 1;
					StringTokenizer parser = new StringTokenizer(argb.substring(5,argb.length()-1),",");
					while (parser.hasMoreTokens()) {
						if (tokenNumber == 1) {
							// Components are shifted without masking, so values above 255 spill
							// into neighbouring bytes; asARGB(0xFF102030) gives
							// "ARGB(255,16,32,48)", which parses back to the same int.
							alpha = Integer.parseInt(parser.nextToken())<<24; 
						} else if (tokenNumber == 2) {
							red = Integer.parseInt(parser.nextToken())<<16;
						} else if (tokenNumber == 3) {
							green = Integer.parseInt(parser.nextToken())<<8;
						} else if (tokenNumber == 4) {
							blue = Integer.parseInt(parser.nextToken());
						} else {
							// More than four numbers means the string is rejected and the default
							// is returned.
							return defColor;
						}
						tokenNumber++;
					}
					return alpha  | red | green | blue;
				}
			} catch (Throwable e) { }
		}
		return c; 
	}
	
	 public static synchronized String getModTimeNow() {
     	// current time in GMT as yyyyMMddHHmmss
     	return _modFormat.format(new Date());
     }

}
