/*
 * Guesses the server type from system properties checked in a fixed order, where the first match
 * wins. The result is returned and also stored in foundType. SPRINGBOOT, RESIN, UNDERTOW, PLAY and
 * APPLICATION are never produced here.
 */
package valvadex.agent.boot;

import valvadex.util.CastUtil;

public class ProcessTypeDetector {
	/**
	 * No branch sets this back to 0, so once a type is found, later calls with no match return the
	 * earlier value.
	 */
	public static int foundType = 0;
	
	public static int findType() {
		// Tomcat needs both catalina.base and catalina.useNaming parsed as true.
		if (System.getProperty("catalina.base") != null && CastUtil.cboolean(System.getProperty("catalina.useNaming"))) { // tomcat
			ProcessTypeDetector.foundType = JavaTypeEnum.TOMCAT;

		} else if (System.getProperty("jboss.home.dir") != null && System.getProperty("jboss.server.name") != null) { // jboss
			ProcessTypeDetector.foundType = JavaTypeEnum.JBOSS;

		} else if (System.getProperty("jetty.home") != null && System.getProperty("jetty.base") != null) { // jetty
			ProcessTypeDetector.foundType = JavaTypeEnum.JETTY;

		} else if (System.getProperty("jeus.home") != null) { // jeus
			ProcessTypeDetector.foundType = JavaTypeEnum.JEUS;

		} else if (System.getProperty("wls.home") != null) { // weblogic
			ProcessTypeDetector.foundType = JavaTypeEnum.WEBLOGIC;

		} else if (System.getProperty("was.install.root") != null) {
			ProcessTypeDetector.foundType = JavaTypeEnum.WEBSPHERE; // websphere
		} else if(System.getProperty("valvadex.akka.http") != null) {
			ProcessTypeDetector.foundType = JavaTypeEnum.AKKA_HTTP;
		}		

		return ProcessTypeDetector.foundType;
	}
	
}
