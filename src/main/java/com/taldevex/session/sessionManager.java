/*
 * A single shared registry maps each objectid to a session that holds its user and a connection
 * from cacheManager. openSession registers a session and returns its connection, closeSession
 * removes the session and closes its connection, and terminateAllSessions does that for each
 * session. The map is a Hashtable, whose methods are synchronized, because handler threads call in
 * concurrently.
 */
package com.taldevex.session;

import com.taldevex.cache.cacheManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the open sessions of the server: each client's objectid, user and own connection.
 */
public class sessionManager {
    static sessionManager m_SessionManager = new sessionManager();

    // objectid -> session
    Hashtable m_Sessions = new Hashtable();

    static class session {
        Object m_ObjectId;
        Object m_User;
        Connection m_Connection;

        public String toString() { return m_ObjectId + " " + m_User; }
    }

    public static sessionManager getSessionManager() { return m_SessionManager; }

    /**
     * The connection is obtained before the entry is stored, so a failing getConnection leaves no
     * session behind.
     */
    public Connection openSession(Object objectid, Object user) throws SQLException {
        session s = new session();
        s.m_ObjectId = objectid;
        s.m_User = user;
        s.m_Connection = cacheManager.getCacheManager().getConnection();
        m_Sessions.put(objectid, s);
        return s.m_Connection;
    }

    public void closeSession(Object objectid) {
        session s = (session) m_Sessions.remove(objectid);
        // Unknown or already closed ids are ignored, so closing a session twice does nothing.
        if (s == null) return;
        try { s.m_Connection.close(); }
        catch(SQLException e) {}
    }

    public void terminateAllSessions() {
        // Iterates over a copy of the keys because closeSession removes entries during the loop.
        for (Object objectid : new Vector(m_Sessions.keySet())) closeSession(objectid);
    }

    // One line for each open session: its objectid and its user.
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = m_Sessions.elements(); e.hasMoreElements(); ) sb.append(e.nextElement()).append("\n");
        return sb.toString();
    }
}
