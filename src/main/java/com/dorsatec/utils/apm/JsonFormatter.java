/*
 * Serializes a Map to a JSON string with one default-configured Gson instance per formatter.
 */
package com.dorsatec.utils.apm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

public class JsonFormatter {

	private Gson gson;

	public JsonFormatter() {
		gson = new GsonBuilder().create();
	}

	public String toJsonString(Map m) throws IOException {
		return gson.toJson(m);
	}

}
