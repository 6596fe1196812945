/*
 * Defines integer codes for the server types. values maps each code to its constant's name and
 * names maps each name back to its code, both built by ClassUtil from the public final int fields.
 * getShortName turns a type name into a label of at most two letters, using fixed labels for known
 * names and the first two characters for anything else.
 */
package valvadex.agent.boot;

import java.util.Map;

import valvadex.util.ClassUtil;

public class JavaTypeEnum {

	public static final int JAVA = 0;
	public static final int TOMCAT = 1;
	public static final int JBOSS = 2;
	public static final int RESIN = 3;
	public static final int SPRINGBOOT = 4;
	public static final int JETTY = 5;
	public static final int APPLICATION = 6;
	public static final int JEUS = 7;
	public static final int WEBLOGIC = 8;
	public static final int WEBSPHERE = 9;
	public static final int UNDERTOW = 10;
	public static final int PLAY = 11;
	public static final int AKKA_HTTP = 12;
	

	public static Map<Integer, String> values = ClassUtil.getPublicFinalValueMap(JavaTypeEnum.class, int.class);
	public static Map<String, Integer> names = ClassUtil.getPublicFinalNameMap(JavaTypeEnum.class, int.class); 
	
	public static String getShortName(String name) {
		// A null or empty name gives "NN" and names of two characters or fewer are returned
		// unchanged. An unknown name gives its first two characters, for example "NODEJS" gives
		// "NO".
		if(name == null || name.length() == 0) {
			return "NN";
		}
		if(name.length() <= 2) {
			return name;
		}
		if(names.containsKey(name) == false) {
			return name.substring(0, 2);
		}
		switch(names.get(name)) {
			// JAVA has no fixed label, so "JAVA" gives "JA".
			case JAVA:
				return name.substring(0, 2);
			case TOMCAT:
				return "TC";
			case JBOSS:
				return "JB";
			case RESIN:
				return "RS";
			case SPRINGBOOT:
				return "SB";
			case JETTY:
				return "JT";
			case APPLICATION:
				return "AP";
			case JEUS:
				return "JU";
			case WEBLOGIC:
				return "WL";
			case WEBSPHERE:
				return "WS";
			case UNDERTOW:
				return "UT";
			case PLAY:
				return "PL";
			case AKKA_HTTP:
				return "AK";
			default:
				return name.substring(0, 2);
		}
	}
	
}
