package com.dorsatec.utils;

import com.dorsatec.utils.io.IO;

import groovy.util.XmlSlurper;
import groovy.util.slurpersupport.GPathResult;

import java.io.File;
import java.io.InputStream;

public class XML {

	public static String cleanup(String xml){
		xml = xml.trim();
		// Drops the XML declaration, up to its closing "?>".
		if (xml.startsWith("<?xml")) {
			xml = xml.substring(xml.indexOf("?>") + 2, xml.length());
		}
		// Strips ns-numbered namespace declarations (only the declaration, other attributes stay)
		// and prefixes, so elements read by local name.
		xml = xml.replaceAll(" xmlns:ns\\d=(\"[^\"]*\"|'[^']*')", "");
		xml = xml.replaceAll("ns\\d:", "");
		return xml;
	}

	public static GPathResult parse(String text){
		try {
			// Non-validating, namespace aware, DOCTYPE allowed; the features below turn off
			// external entities and DTD loading.
			XmlSlurper slurper = new XmlSlurper(false, true, true);
			slurper.setFeature("http://xml.org/sax/features/external-general-entities", false);
			slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return slurper.parseText(cleanup(text));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static GPathResult parse(InputStream text){
		return parse(IO.read(text));
	}

	public static GPathResult parse(File file){
		return parse(IO.read(file));
	}
}
