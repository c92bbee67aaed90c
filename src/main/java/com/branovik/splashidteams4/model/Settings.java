package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Settings implements Serializable {

	/**
	 * The source must be non-null. Values and headers become new lists of the same strings, and
	 * null lists stay null.
	 */
	public Settings(Settings settings) {
		this.title = settings.title;
		this.subtitle = settings.subtitle;
		this.host = settings.host;
		this.path = settings.path;
		this.shared = settings.shared;

		if(settings.values != null) {
			this.values = new ArrayList<String>(settings.values);
		}
		if(settings.headers != null) {
			this.headers = new ArrayList<String>(settings.headers);
		}
	}

	public Settings() {

	}

	public String title;
	public String subtitle;
	public String host;
	public String path;
	public boolean shared;
	public ArrayList<String> values;
	public ArrayList<String> headers;
}
