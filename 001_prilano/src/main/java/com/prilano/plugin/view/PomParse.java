/*
 * Parsing runs only while the static cache is still null, so a missing resource, an absent version
 * element or a parse failure leaves it null and the next call reads the file again.
 */
package com.prilano.plugin.view;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the plugin version from the bundled pom.xml and caches it with the dots removed.
 */
public class PomParse {

	private static Logger			log			= LoggerFactory.getLogger(PomParse.class);
	private static String versionStr = null;
	
	
	public static String parseVer() {
	
		
		if(versionStr == null) {
			InputStream is = PomParse.class.getResourceAsStream("/META-INF/maven/com.prilano.plugin/darkGateForConfluence/pom.xml");
			String versionNum = "";
			if (is != null) {
				SAXReader reader = new SAXReader();
				Document document = null;
				try {
			    	document = reader.read(is);
					// Both the root and its version child are checked, so a pom without a
					// top-level version leaves the cache unset instead of throwing.
					if(document.getRootElement() != null && document.getRootElement().element("version")!= null) {
						versionNum = versionNum+document.getRootElement().element("version").getText();
						if(!"".equals(versionNum)){
							// For example, a version text of 1.2.3 is cached as 123.
							versionStr = versionNum.replace(".", "");
						}else{
							// An empty version element caches the empty string, which is non-null
							// and so stops later re-reads.
							versionStr = "";
						}
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			} else {
				
				log.error("String parsed from pom.xml is empty!!!");
			}
			return versionStr;
		}else {
			return versionStr;
		}
	}
	
	
	
	
	
	
	
}
