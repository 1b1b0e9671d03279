/*
 * An AWT frame with a status bar on top and an event list below. The constructor hands itself to
 * the server through setWindowManager, and the server then calls ObservedEvent and UserEvent here.
 * Each UserEvent rebuilds the status text from the server's display level and connection count. A
 * window-closing event calls stopServer(true).
 */
package com.taldevex.net;

import com.taldevex.i18n.i18nManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Window that shows the server's status line and the events of its connections. Closing it
 * stops the server and ends the process.
 */
public class netServerWindowManager extends Frame {
    private netServer m_Srv;
    String m_StatusText;
    /**
     * Repainted by setStatus each time m_StatusText changes.
     */
    private NetServerWindowManagerClosure m_Status = new NetServerWindowManagerClosure(this);
    List m_Events = new List();

    public netServerWindowManager(netServer svr) {
        super(i18nManager.getString(netServer.m_Resource, "WIN_Title"));
        m_Srv = svr;
        setStatus();
        m_Status.setPreferredSize(new Dimension(400, 18));
        add(m_Status, BorderLayout.NORTH);
        add(m_Events, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { m_Srv.stopServer(true); }
        });
        setSize(500, 300);
        svr.setWindowManager(this);
        setVisible(true);
    }

    // The display level and the number of connected sessions
    private void setStatus() {
        m_StatusText = i18nManager.getString(netServer.m_Resource, "MSG_Status", new Object[] {String.valueOf(m_Srv.getObservationLevel()), String.valueOf(m_Srv.m_Connections.size())});
        m_Status.repaint();
    }

    public void ObservedEvent(String event) { m_Events.add(event); }

    public void UserEvent(int code, Hashtable h) {
        // Codes 1 and 2 are the logon and logoff that netConnectionHandler sends; any other code
        // only refreshes the status.
        if (code == 1) m_Events.add("Logon: " + h.get("user"));
        else if (code == 2) m_Events.add("Logoff: " + h.get("user"));
        setStatus();
    }
}
