/*
 * Each accepted socket gets a handler whose constructor marks it daemon and starts it, so
 * constructing one is all a caller does. run parses the logon line into a Hashtable, opens a
 * session through sessionManager under a unique objectid, reports UserEvent 1 to the server and
 * answers OK with the id. It then runs each further line on that session's connection through
 * execute until the stream ends, and its finally block reports UserEvent 2 and closes the session
 * and socket. All handlers share the static display level, which trace checks before formatting a
 * message.
 */
package com.taldevex.net;

import com.taldevex.i18n.i18nManager;
import com.taldevex.session.sessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Serves one client on a daemon thread of its own, in UTF-8 lines: the first line is the logon
 * (key=value pairs separated by ';'), each further line one SQL statement, and STOP stops the
 * server. Each answer ends with a line "OK ..." or is one line "ERROR ...".
 */
public class netConnectionHandler extends Thread {
    // Display level of all connections: 1 traces connections, 2 statements, 3 answers.
    private static volatile int m_DebugLevel = 0;
    /**
     * Shared counter behind nextObjectId, so the first id handed out is 1.
     */
    private static int m_LastObjectId = 0;

    private netServer m_Srv;
    private Socket m_Socket;
    private Integer m_ObjectId = nextObjectId();
    private PrintWriter m_Out;

    public netConnectionHandler(netServer srv, Socket s) {
        m_Srv = srv;
        m_Socket = s;
        setDaemon(true);
        start();
    }

    public static void setDebugLevel(int level) { m_DebugLevel = level; }
    public static int getDebugLevel() { return m_DebugLevel; }

    /**
     * Synchronized so that handlers created at the same time cannot get the same id.
     */
    private static synchronized Integer nextObjectId() { return ++m_LastObjectId; }

    public void run() {
        Hashtable h = new Hashtable();
        trace(1, "TRC_Open", m_Socket.getRemoteSocketAddress());
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), StandardCharsets.UTF_8));
            m_Out = new PrintWriter(new OutputStreamWriter(m_Socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line = in.readLine();
            // A client that hangs up before logging on gets no session and no UserEvent, and the
            // finally block still closes the socket.
            if (line == null) return;
            StringTokenizer st = new StringTokenizer(line, ";");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int r = pair.indexOf('=');
                // Pairs without '=' or with an empty key are skipped, and a later duplicate
                // overwrites an earlier one, e.g. "user=a;user=b" logs on as b.
                if (r > 0) h.put(pair.substring(0, r), pair.substring(r+1));
            }
            Connection c = sessionManager.getSessionManager().openSession(m_ObjectId, h.get("user"));
            // objectid is stored only after openSession succeeds, so the finally block reports a
            // logoff only for a session that logged on.
            h.put("objectid", m_ObjectId);
            m_Srv.UserEvent(1, h);
            answer("OK " + m_ObjectId);

            while ((line = in.readLine()) != null) {
                trace(2, "TRC_Statement", line);
                if (line.equals("STOP")) {
                    answer("OK");
                    // The loop keeps reading after STOP until the stream ends or fails.
                    m_Srv.stopServer();
                } else {
                    answer(execute(c, line));
                }
            }
        } catch(SQLException e) {
            // Reached when opening the session fails; a failing statement is answered inside
            // execute instead, and the loop goes on.
            answer(error(e));
        } catch(IOException e) {
        } finally {
            if (h.get("objectid") != null) m_Srv.UserEvent(2, h);
            sessionManager.getSessionManager().closeSession(m_ObjectId);
            try { m_Socket.close(); }
            catch(IOException e) {}
            trace(1, "TRC_Close", "");
        }
    }

    // A query answers its column labels, a line a row, values tab-separated, then OK and the row
    // count; any other statement answers OK and its update count.
    private String execute(Connection c, String sql) {
        try (Statement st = c.createStatement()) {
            if (!st.execute(sql)) return "OK " + st.getUpdateCount();
            ResultSet rs = st.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount(), rows = 0;
            StringBuffer sb = new StringBuffer();
            // Labels rather than names, so an alias such as "AS n" heads its column.
            for (int i = 1; i <= n; i++) sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
            while (rs.next()) {
                sb.append('\n');
                // A SQL NULL arrives as a null String, which StringBuffer appends as the text
                // null.
                for (int i = 1; i <= n; i++) sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
                rows++;
            }
            return sb.append("\nOK ").append(rows).toString();
        } catch(SQLException e) {
            return error(e);
        }
    }

    /**
     * Newlines are replaced so the error stays on the single line that a client reads as the end
     * of the answer.
     */
    private static String error(SQLException e) { return "ERROR " + e.getMessage().replace('\n', ' '); }

    private void answer(String text) {
        trace(3, "TRC_Answer", text);
        m_Out.println(text);
    }

    private void trace(int level, String key, Object arg) {
        if (m_DebugLevel < level) return;
        String text = i18nManager.getString(netServer.m_Resource, key, new Object[] {m_ObjectId.toString(), arg});
        m_Srv.ObservedEvent(text);
        System.out.println(text);
    }
}
