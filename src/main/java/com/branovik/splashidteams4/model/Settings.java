/*
 * Serializable group of public fields. The copy constructor copies the scalar fields and builds
 * new values and headers lists that hold the same strings, and it leaves a list null when the
 * source's is null. The argument must not be null. Document's copy constructors use it.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Settings implements Serializable {

	public Settings(Settings settings) {
		this.id = settings.id;
		this.name = settings.name;
		this.userId = settings.userId;
		this.orgId = settings.orgId;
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

	public String id;
	public String name;
	public String userId;
	public String orgId;
	public boolean shared;
	public ArrayList<String> values;
	public ArrayList<String> headers;
}
