/*
 * Maps a user row to a bean: @Entity names the table gl_user, @Id marks userId as the key, and
 * @Label gives its label.
 */
package org.ralberex.auth.entity;

import org.ralberex.dao.Entity;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;

@Entity(tableName = "gl_user")
@Label("用户")
public class GeliUser {

	@Id
	long userId;

	String name;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
