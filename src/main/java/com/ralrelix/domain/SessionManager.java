/*
 * Keeps the process-wide list of library sessions, one per client id, and rebuilds it from stored
 * accounts when it is empty. An account is tied to its session through its access token:
 * EntranceDao looks the session up by it, and removal matches it against the client id.
 */
package com.ralrelix.domain;

import app.asset.store.AccountStore;
import app.asset.store.EntranceDao;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
	public static SessionManager _instance;
	public List<LibrarySession> sessions = new ArrayList<LibrarySession>();
	public static SessionManager getInstance( ) {
		if (_instance == null) {
			_instance = new SessionManager();
		}
		return _instance;
	}
	/**
	 * Returns false if the client id is already present; otherwise binds the user before adding
	 * the session.
	 */
	public boolean addSession(LibrarySession session, UserAccount user) {
		for (LibrarySession lSession : sessions ) {
			if (lSession.getClientId().equals(session.getClientId())) {
				return false;
			}
		}
		
		session.bindAccount(user);

		sessions.add(session);
		return true;
	}
	public boolean removeSession(LibrarySession session) {
		
		AccountStore store = new AccountStore();
		List<UserAccount> accounts = store.listUsers();
		for (LibrarySession lSession : sessions ) {
			if (lSession.getClientId().equals(session.getClientId())) {
				// Returning right after remove stops the for-each loop from advancing over the
				// changed list, which would throw ConcurrentModificationException.
				sessions.remove(lSession);
				for (UserAccount user : accounts) {
					// Only the first account whose access token equals the client id is marked
					// inactive and saved.
					if (user.getAccessToken().equals(session.getClientId())) {
						user.setActive(false);
						store.updateUser(user);
						break;
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * An empty list triggers a reload that skips inactive accounts and those with no stored
	 * session. If none qualify, each later call tries again.
	 */
	public List<LibrarySession> getSessions() {
		if (sessions.size() == 0) {
			AccountStore store = new AccountStore();
			List<UserAccount> accounts = store.listUsers();
			if (accounts != null) {
				for (UserAccount account : accounts) {
					if (account.isActive() == false) {
						continue;
					}
					LibrarySession session = new EntranceDao().findById(account.getAccessToken());
					if (session != null) {
						session.bindAccount(account);
						sessions.add(session);
					}
				}
			}
		}
		return this.sessions;
	}
	public LibrarySession findSession(String clientId) {
		List<LibrarySession> sessions = getSessions();
		if (sessions != null) {
			for (int i = 0; i < sessions.size(); i++) {
				if (clientId.equals(sessions.get(i).getClientId())) {
					return sessions.get(i);
				}
			}
		}
		return null;
	}
	
}
