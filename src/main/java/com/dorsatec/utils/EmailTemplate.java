/*
 * Renders a Template with a map and reads the output as "name = value" fields to build an
 * EmailDTO. The subject, to, cc and bcc fields run to the end of their line, and body takes
 * everything after "body =". Any failure comes out as a RuntimeException that holds the rendered
 * text.
 */
package com.dorsatec.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplate {
	private Logger log = LoggerFactory.getLogger(EmailTemplate.class);

	private final Template template;

	public EmailTemplate(Template template) {
		this.template = template;
	}

	public EmailDTO process(Map map) {
		String output = "";
		try {
			output = template.render(map);

			EmailDTO email = new EmailDTO();
			email.setSubject(getField(output, "subject", "\n"));
			String[] to = getAddresses(output, "to");
			String[] cc = getAddresses(output, "cc");
			String[] bcc = getAddresses(output, "bcc");
			for (String s : to) {
				email.addTo(s);
			}
			for (String s : cc) {
				email.addCc(s);
			}
			for (String s : bcc) {
				email.addBcc(s);
			}

			String body = getField(output, "body", null);

			if (!Utils.isEmpty(body)) {
				// Each newline gains a <br> so line breaks show in HTML; setHtmlBody also derives
				// the plain text body.
				email.setHtmlBody(body.replaceAll("\n", "\n<br>"));
			}

			return email;
		} catch (Exception e) {
			throw new RuntimeException("Error creating email: \n" + output, e);
		}
	}

	private static String[] getAddresses(String output, String type) {
		// Commas become semicolons so either separator splits; a missing or empty field gives an
		// empty array, and addAddress trims each part.
		String csv = getField(output, type, "\n").replaceAll(",", ";");
		if (Utils.isEmpty(csv)) {
			return new String[0];
		}
		return csv.split(";");
	}

	private static String getField(String output, String field, String end) {
		// Matches the first occurrence of the text that does not continue a longer name, so "cc ="
		// is not found inside "bcc =".
		Matcher matcher = Pattern.compile("(?<!\\w)" + field + " =").matcher(output);
		if (!matcher.find()) {
			return "";
		}
		int startOfField = matcher.start();
		// The value starts after the first '=' that follows the match; with a null end it runs
		// untrimmed to the end of the output.
		startOfField = output.indexOf("=", startOfField) + 1;
		if (end != null) {
			int endOfField = output.indexOf(end, startOfField);
			// field on the last line has no terminator
			if (endOfField == -1) {
				endOfField = output.length();
			}
			return output.substring(startOfField, endOfField).trim();
		} else {
			return output.substring(startOfField);
		}
	}
}
