/*
 * Immutable id and name pair for a resource; RootResource is one shared instance whose id is root.
 */
package org.ralberex.auth.entity;

public class GeliResource {

	public static final GeliResource RootResource = new GeliResource("root", "根资源");

	private final String id;

	private final String name;

	public GeliResource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
