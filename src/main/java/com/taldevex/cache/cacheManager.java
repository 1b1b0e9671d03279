package com.taldevex.cache;

import com.taldevex.dbga.dbgaProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the server's embedded database open from its first use until closeDatabase, and gives
 * each session its own connection to it.
 */
public class cacheManager {
    static cacheManager m_CacheManager = new cacheManager();

    // Kept open so the database stays open while sessions come and go.
    Connection m_Database = null;

    public static cacheManager getCacheManager() { return m_CacheManager; }

    /**
     * Synchronized so two sessions opening at once cannot both see m_Database as null and both
     * open it.
     */
    public synchronized Connection getConnection() throws SQLException {
        String url = "jdbc:h2:" + new File(dbgaProperties.getPropertiesDatabaseHome(), "netServer").getAbsolutePath();
        // The first call opens two connections: this kept one and the one returned below, which
        // belongs to the caller.
        if (m_Database == null) m_Database = DriverManager.getConnection(url, "sa", "");
        return DriverManager.getConnection(url, "sa", "");
    }

    // Shuts the database down, which also closes every session's connection.
    public synchronized void closeDatabase() throws SQLException {
        if (m_Database == null) return;
        try (Statement st = m_Database.createStatement()) {
            st.execute("SHUTDOWN");
        } finally {
            // Cleared even when SHUTDOWN fails, so the next getConnection reopens the database.
            m_Database = null;
        }
    }
}
