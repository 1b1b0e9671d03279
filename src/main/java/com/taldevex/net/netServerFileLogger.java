/*
 * Writes server events to a log file through a low-priority background thread. The constructor
 * opens the file, in append mode, under the given name or, if that fails, under a default name in
 * the database home, then starts the writer thread and writes a header of system and session
 * details. ObservedEvent and UserEvent add time-stamped lines to a shared queue and notify the
 * writer, which drains the queue in order. shutdown sets a flag and wakes the writer, which drains
 * what is queued and then closes the file.
 */
package com.taldevex.net;

import com.taldevex.dbga.dbgaProperties;
import com.taldevex.i18n.i18nManager;
import com.taldevex.session.sessionManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File Logging
 *
 * This Class is used to blit network server activity to a user named log file.
 */
public class netServerFileLogger extends Thread {

    private netServer m_Srv;
    private Thread m_TextLoggerThread;
    private volatile Vector m_vecDataToBlit = new Vector(25);
		
    private PrintWriter m_pw;
    /**
     * Static, so the name is shared by every logger instance.
     */
    private static String m_LogFileName;
    private boolean m_bShutdown = false;

    public netServerFileLogger(netServer s, String strFileName) {
        // Hold onto params we need to do our work
        m_Srv = s;
        // If neither file can be opened, the constructor returns without a writer thread, and
        // queued lines are never written.
        m_LogFileName = strFileName;

        // Open the file for logging
        if (!openFileForLogging())
            return;
			
        // Start thread that logs stuff to the file
        m_TextLoggerThread = new Thread(this);
        // The writer runs this object's run method on a separate thread.
        m_TextLoggerThread.start();
        m_TextLoggerThread.setPriority(Thread.MIN_PRIORITY);

        // The header goes straight to the writer, not through the queue.
        m_pw.println(initialLoggingInfo());
    }
	
    public void run() {
        while (!m_bShutdown) {
            try {
                synchronized(m_vecDataToBlit) {
                    // Checked under the queue's lock, so no notify is lost before the wait begins.
                    if (m_vecDataToBlit.isEmpty() && !m_bShutdown) m_vecDataToBlit.wait();
                }
            } catch (InterruptedException ie) {			
            }
            // Lines are removed from the front, so they are written in the order they were queued.
            while (m_vecDataToBlit.size() > 0) {
                m_pw.println(m_vecDataToBlit.elementAt(0));
                m_vecDataToBlit.removeElementAt(0);
            }
        }
        // Reached only once the shutdown flag is seen after a drain; lines queued after that drain
        // are not written.
        m_pw.flush();
        m_pw.close();
        m_pw = null;
    }

    public void shutdown() {
        m_bShutdown = true;
        synchronized(m_vecDataToBlit) {
            m_vecDataToBlit.notify();		
        }
    }

    public void ObservedEvent(String strDebugText) {
        // Characters 11 to 18 of Date.toString's fixed "EEE MMM dd HH:mm:ss zzz yyyy" layout are
        // the HH:mm:ss time.
        m_vecDataToBlit.addElement((new Date()).toString().substring(11, 19) + ": " + strDebugText);
        synchronized(m_vecDataToBlit) {
            m_vecDataToBlit.notify();		
        }
    }

    /**
     * Missing keys come back null and appear as "null" in the line; event types other than 1 and 2
     * write nothing.
     */
    public synchronized void UserEvent(int iEventType, Hashtable h) {
        StringBuffer sb = new StringBuffer();
        sb.append(h.get("user"));
        sb.append(", O/S: ");
        sb.append(h.get("os.name"));
        sb.append(", Version: ");
        sb.append(h.get("os.version"));
        sb.append(", Java Vendor: ");
        sb.append(h.get("java.vendor"));
        sb.append(", Version: ");
        sb.append(h.get("java.version"));

        if (iEventType == 1) ObservedEvent("Logon: " + sb.toString());
        else if (iEventType == 2) ObservedEvent("Logoff: " + sb.toString());
    }

    private StringBuffer initialLoggingInfo() {
        StringBuffer ret = new StringBuffer();
        ret.append("\n");
        ret.append("PointBase 4.2RE LIMITED TO 5MB" );
        ret.append("\n");
        ret.append(new java.util.Date(System.currentTimeMillis()) );
        ret.append("\n");
        ret.append("OS Name: " + System.getProperty("os.name"));
        ret.append("\n");
        ret.append("OS Version: " + System.getProperty("os.version"));
        ret.append("\n");
        ret.append("OS Architecture: " + System.getProperty("os.arch"));
        ret.append("\n");
        ret.append("Java Vendor: " + System.getProperty("java.vendor"));
        ret.append("\n");
        ret.append("Java Version: " + System.getProperty("java.version"));
        ret.append("\n");
        ret.append("Class Path: " + System.getProperty("java.class.path"));
        ret.append("\n");
        ret.append("User Name: " + System.getProperty("user.name"));
        ret.append("\n");
        ret.append("Session Details:");
        ret.append("\n");
        ret.append(sessionManager.getSessionManager());
        ret.append("\n");

        return ret;
    }

    private boolean openFileForLogging() {
        FileOutputStream f_out = null;

        // Allocate a file with the user's preference
        if (m_LogFileName != null) {
            try {
                // True opens in append mode, so earlier logs are kept.
                f_out = new FileOutputStream(m_LogFileName, true);
            } catch (IOException ioe) {	
                m_LogFileName = null;
                System.out.println("WARNING: Invalid Log File Name.");
                System.err.println(i18nManager.getString(netServer.m_Resource, "WRN_InvalidLogFileName"));
            }
        }

        // Allocate a file per default naming convention
        if (m_LogFileName == null) {
            // Default path: database home, file separator, then a fixed log file name.
            m_LogFileName = dbgaProperties.getPropertiesDatabaseHome() +
                        System.getProperty("file.separator") +
                        ("PointBase") +
                        ("NetServer") + ".log";

            try {
                f_out = new FileOutputStream(m_LogFileName, true);
            } catch (IOException ioe) {
                System.err.println(i18nManager.getString(netServer.m_Resource, "WRN_CannotLog") );
            }
        }

        if (f_out != null) {
            // Auto-flush makes each println reach the file immediately.
            m_pw = new PrintWriter(f_out, true);
            return true;
        } else {
            return false;
        }
    }
}
