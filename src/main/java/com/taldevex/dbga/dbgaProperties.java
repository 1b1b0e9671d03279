package com.taldevex.dbga;

import com.taldevex.i18n.i18nManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The server's settings: built-in defaults, which an ini file in java.util.Properties form
 * may override with its keys net.port and database.home.
 */
public class dbgaProperties {
    static Properties m_Properties = new Properties();
    // 0 means no limit on connections
    static int m_MaxConnections = 0;

    public static int getPropertyNetPort() {
        // A non-numeric net.port throws NumberFormatException on every call; without the key the
        // port is 9092.
        return Integer.parseInt(m_Properties.getProperty("net.port", "9092"));
    }

    public static String getPropertiesDatabaseHome() {
        // Without database.home the database lives in the process's working directory.
        return m_Properties.getProperty("database.home", System.getProperty("user.dir"));
    }

    public static void setPropertiesMaxConnections(int max) { m_MaxConnections = max; }

    // A file that cannot be read leaves the settings as they were.
    public static void setloadPropertiesFromFile(String fileName) {
        try (FileInputStream in = new FileInputStream(fileName)) {
            // Keys in the file replace loaded ones, and keys it lacks keep their values, so
            // several files can be loaded in turn.
            m_Properties.load(in);
        } catch(IOException e) {
            System.err.println(i18nManager.getString("com.taldevex.resource.resourceNetServer", "WRN_CannotReadIni", new Object[] {fileName, e.toString()}));
        }
    }
}
