/*
 * Looks up resources by id in an injected id-to-name map and wraps each hit in a new GeliResource,
 * so an unknown id raises an exception instead of returning null.
 */
package org.ralberex.auth;

import java.util.Map;

import org.ralberex.auth.entity.GeliResource;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * 资源列表，由Spring配置给出：资源id到名称
 */
public class GeliResourceProvider {

	private Map<String, String> resources;

	public void setResources(Map<String, String> resources) {
		this.resources = resources;
	}

	/**
	 * @throws EmptyResultDataAccessException 没有该资源
	 */
	public GeliResource getResource(String id) {
		String name = resources.get(id);
		// A key mapped to null is treated the same as a missing key.
		if (name == null) {
			throw new EmptyResultDataAccessException(1);
		}
		return new GeliResource(id, name);
	}
}
