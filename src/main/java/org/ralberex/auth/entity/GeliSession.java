/*
 * Persists login sessions in the gl_session table and ties each one to a browser through the
 * geli-session cookie. saveSession stores a new row and then sets the cookie. recognize finds the
 * session for the current request and caches it as a request attribute, so later calls in the same
 * request skip the lookup. clearSession deletes the row and expires the cookie, and the user is
 * loaded lazily by userId.
 */
package org.ralberex.auth.entity;

import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.dao.Entity;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;
import org.ralberex.web.EnvUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@Entity(tableName = "gl_session")
@Label("会话")
public class GeliSession {

	public static final String GELI_SESSION = "__GELI_SESSION__";
	public static final String GELI_SESSION_COOKIE = "geli-session";
	
	@Id
	String sessionId;

	long userId;
	
	Date createAt;
	
	/**
	 * Cached user object, filled on first use by getUser or set directly by setAuthUser.
	 */
	GeliUser user;
	

	public Date getCreateAt() {
		return createAt;
	}

	public void setCreateAt(Date createAt) {
		this.createAt = createAt;
	}
	
	public GeliUser getUser() {
		// A userId of 0 means there is no user, so no lookup is made and null is returned; once
		// loaded, the user is reused for the life of this object.
		if (this.user == null && userId != 0) {
			this.user = (GeliUser) GeliUtils.getDao().find(GeliUser.class, Long.valueOf(userId));
		}
		return this.user;
	}

	public void setAuthUser(GeliUser user) {
		this.user = user;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	
	public static GeliUser getCurrentUser() {
		GeliSession session = recognize(EnvUtils.getEnv().getRequest(), EnvUtils.getEnv().getResponse());
		if (session != null) {
			return session.getUser();
		}
		return null;
	}
	
	public static void saveSession(GeliSession session, HttpServletResponse response) {
		// The row is written before the cookie is added, so if create throws, no cookie is sent.
		GeliUtils.getDao().create(session);
		Cookie cookie = new Cookie(GELI_SESSION_COOKIE, session.getSessionId());
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	
	
	public static GeliSession recognize(HttpServletRequest request, HttpServletResponse response) {
		// The per-request cache is checked first, so repeated calls within one request query the
		// DAO at most once for a found session.
		GeliSession session = (GeliSession) request.getAttribute(GELI_SESSION);
		if (session != null) {
			return session;
		}
		Cookie[] cookies = request.getCookies();
		String sessionId = null;
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (GELI_SESSION_COOKIE.equals(cookie.getName())) {
					sessionId = cookie.getValue();
					break;
				}
			}
		}
		// When no cookie carries the id, a request parameter of the same name is accepted instead;
		// with neither, null is returned and no cookie is changed.
		if (sessionId == null) {
			sessionId = request.getParameter(GELI_SESSION_COOKIE);
			if (sessionId == null) {
				return null;
			}
		}
		GeliDao dao = GeliUtils.getDao();
		// A missing row is swallowed so that it falls into the same null handling as a lookup that
		// returns nothing.
		try {
			session = (GeliSession) dao.find(GeliSession.class, sessionId);
		} catch (EmptyResultDataAccessException ex) {}
		if (session == null) {
			// An unknown id gets an empty cookie on path "/" with max age 0, which tells the
			// browser to delete it so the stale id is not sent again.
			Cookie cookie = new Cookie(GELI_SESSION_COOKIE, "");
			cookie.setPath("/");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		} else {
			request.setAttribute(GELI_SESSION, session);
		}
		return session;
	}

	
	public static void clearSession(HttpServletRequest request, HttpServletResponse response) {
		// Goes through recognize, so the id may come from the cookie, the parameter or the request
		// cache; the cookie is expired even when no session was found.
		GeliSession session = recognize(request, response);
		if (session != null) {
			GeliUtils.getDao().delete(session, session.getSessionId());
		}
		Cookie cookie = new Cookie(GELI_SESSION_COOKIE, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
	
	
}
