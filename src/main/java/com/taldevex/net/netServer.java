/*
 * Runs a network database server: main parses command-line options, then starts a thread that
 * accepts socket connections and hands each one to a netConnectionHandler. Events from connection
 * processing arrive through ObservedEvent and UserEvent and are forwarded to whichever window
 * manager and file logger are registered. Login and logout events also keep a list of connection
 * object ids in m_Connections. Shutdown is deferred to a separate thread that closes the sessions,
 * the database, the logger and finally the listening socket, and closing the socket ends the
 * accept loop.
 */
package com.taldevex.net;

import com.taldevex.cache.cacheManager;
import com.taldevex.dbga.dbgaProperties;
import com.taldevex.i18n.i18nManager;
import com.taldevex.session.sessionManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the primary class used to start/stop/monitor a network database server.
 */
public class netServer extends Thread implements Runnable{
    /**
     * Resource bundle name for every localized message here, also used by netServerFileLogger.
     */
    static String m_Resource = "com.taldevex.resource.resourceNetServer";

    ServerSocket m_ServerSocket = null;
    netServerWindowManager m_WindowManager = null;
    netServerFileLogger m_FileLogger = null;
    /**
     * Object ids of logged-on connections, added on user event 1 and removed on event 2.
     */
    Vector m_Connections = new Vector();

    // The time we wait in milliseconds before really stopping a server
    // after the stop command has been received.
    private static final long STOP_SERVER_SLEEP_COUNTER = 1000L;

    /**
     * Errors from option parsing or startup that are not handled inside the loop are printed and
     * main returns.
     */
    public static void main(String[] args) {
        try {
            int port =  dbgaProperties.getPropertyNetPort();
            boolean bwindow = false;
            boolean bconsole = true;
            boolean bfilelog = false;
            String logfilename = null;
            String iniFileName = null;
            int debuglvl = 0;

            // Options are matched without regard to case, and most are matched by prefix, so an
            // argument can trigger more than one branch below.
            for(int i=0; i<args.length; i++) {
                // Printing help ends the process with status -1 before any server is started.
                if( (args[i].equalsIgnoreCase("/help")) || (args[i].equalsIgnoreCase("/?")) ) {
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_1"));
                    System.out.println();
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_2"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_3"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_4"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_5"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_7"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_9"));
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_10"));
                    System.out.println();
                    System.out.println(i18nManager.getString(m_Resource, "Help_MSG_8"));

                    KbdThread.printInstructions();
                    System.exit(-1);
                }
                if(args[i].equalsIgnoreCase("/win")) { bwindow = true; }
                if(args[i].equalsIgnoreCase("/noconsole")) {bconsole = false; }
                // Both "/file:name" and "/file=name" are accepted; an empty name such as "/file:"
                // leaves file logging off.
                if((args[i].toLowerCase()).startsWith("/file")) {
                    if((args[i].toLowerCase()).startsWith("/file:")) {
                        int r = args[i].indexOf(':', 0);
                        if(r != args[i].length()-1) {
                            bfilelog = true;
                            logfilename = args[i].substring(r+1);
                        }
                    }
                    else if((args[i].toLowerCase()).startsWith("/file=")) {
                        int r = args[i].indexOf('=', 0);
                        if(r != args[i].length()-1) {
                            bfilelog = true;
                            logfilename = args[i].substring(r+1);
                        }
                    }
                }

                // A non-empty ini file name is passed to dbgaProperties at once, during parsing,
                // so it can affect settings read later.
                if((args[i].toLowerCase()).startsWith("/pointbase.ini")) {
                    if((args[i].toLowerCase()).startsWith("/pointbase.ini:")) {
                        int r = args[i].indexOf(':', 0);
                        if(r != args[i].length()-1) {
                            iniFileName = args[i].substring(r+1);
                            dbgaProperties.setloadPropertiesFromFile(iniFileName);
                        }
                    } else if((args[i].toLowerCase()).startsWith("/pointbase.ini=")) {
                        int r = args[i].indexOf('=', 0);
                        if(r != args[i].length()-1) {
                            iniFileName = args[i].substring(r+1);
                            dbgaProperties.setloadPropertiesFromFile(iniFileName);
                        }
                    }
                }

                // Only one port is supported inside /port and /port=mode
                // parameters
                // e.g /port or /port=9092
                if((args[i].toLowerCase()).startsWith("/port")) {
                    // Without ':' or '=', "/port" keeps the port from dbgaProperties; "/port=9092"
                    // sets it to 9092.
                    if((args[i].toLowerCase()).startsWith("/port:")) {
                        StringTokenizer st = new StringTokenizer(args[i], ":");
                        st.nextToken();
                        try {
                            port =  Integer.parseInt(st.nextToken());
                        } catch(NumberFormatException ne) {
                            System.err.println(i18nManager.getString(m_Resource, "ERROR_Port"));
                            System.exit(-1);
                        }
                    }
                    else if((args[i].toLowerCase()).startsWith("/port=")) {
                        StringTokenizer st = new StringTokenizer(args[i], "=");
                        st.nextToken();
                        try {
                            port =  Integer.parseInt(st.nextToken());
                        } catch(NumberFormatException ne) {
                            System.err.println(i18nManager.getString(m_Resource, "ERROR_Port"));
                            System.exit(-1);
                        }
                    }
                }

                // Only "/d:" and "/d=" set the level, which must lie in 0 to 3; "/d=4" or "/d=x"
                // prints the range error and exits with -1.
                if((args[i].toLowerCase()).startsWith("/d")) {
                    if((args[i].toLowerCase()).startsWith("/d:")) {
                        StringTokenizer st = new StringTokenizer(args[i], ":");
                        st.nextToken();
                        try {
                            debuglvl = Integer.parseInt(st.nextToken());
                            if(debuglvl<0 || debuglvl>3) {
                                System.err.println(i18nManager.getString(m_Resource, "ERROR_Diplay_Range"));
                                System.exit(-1);
                            }
                        } catch(NumberFormatException ne) {
                            System.err.println(i18nManager.getString(m_Resource, "ERROR_Diplay_Range"));
                            System.exit(-1);
                        }
                    }
                    else if((args[i].toLowerCase()).startsWith("/d=")) {
                        StringTokenizer st = new StringTokenizer(args[i], "=");
                        st.nextToken();
                        try {
                            debuglvl = Integer.parseInt(st.nextToken());
                            if(debuglvl<0 || debuglvl>3) {
                                System.err.println(i18nManager.getString(m_Resource, "ERROR_Diplay_Range"));
                                System.exit(-1);
                            }
                        } catch(NumberFormatException ne) {
                            System.err.println(i18nManager.getString(m_Resource, "ERROR_Diplay_Range"));
                            System.exit(-1);
                        }
                    }
                }
            }

            // Create and Start the Server on port argument
            netServer svr = new netServer();
            // The console flag doubles as the daemon flag, so with /noconsole the server thread is
            // not a daemon and keeps the process running by itself.
            svr.startServer(port, bconsole);
            // The level is held statically in netConnectionHandler, so it applies to every
            // connection.
            svr.setObservationLevel(debuglvl);

            // No limit on connections
            dbgaProperties.setPropertiesMaxConnections(0);

            // If window option use the window management, otherwise use
            // keyboard management.
            if(bwindow) {
                // Start a Window manager for the server
                new netServerWindowManager(svr);
            } else if (bconsole) {
                System.out.println(i18nManager.getString(m_Resource, "MSG_Server_Main", new Object[] {String.valueOf(port), String.valueOf(debuglvl)}));
                KbdThread kt = new KbdThread(svr, "Keyboard thread");
                kt.start();
            }

            // Register the File Logger
            if(bfilelog) {
                // The logger is registered only after the server has started, so events from
                // connections accepted before this point are not logged to file.
                svr.setFileLogger(new netServerFileLogger(svr, logfilename));
            }

        } catch(Exception e) {
            System.out.println(e);
        }
    }


    public void setWindowManager(netServerWindowManager c) { m_WindowManager = c; }
    public void setFileLogger(netServerFileLogger c) { m_FileLogger=c; }

    // Start and stop server methods
    public synchronized void startServer(int port) { startServer(port, true); }
    /**
     * If the port cannot be bound, the error is printed and no thread starts, leaving
     * m_ServerSocket null.
     */
    public synchronized void startServer(int port, boolean bdaemon) {
        try {
            m_ServerSocket = new ServerSocket(port);
            // setDaemon must run before start(), since Thread rejects it on a thread that is
            // already running.
            if(bdaemon) { setDaemon(true); }
            start();
        } catch(IOException e) {
            System.out.println(i18nManager.getString(m_Resource, "ERROR_Start_Server", new Object[] {e.toString()}));
        }
    }

    // Stop server by closing sessions, the database and the listening socket
    public synchronized void stopServer() { stopServer(false);}
    /**
     * Returns at once; the lock covers only starting the worker thread, not the shutdown itself.
     */
    public synchronized void stopServer(final boolean bkill) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Sleep for a given period and then really bring down the server.
                    sleep(STOP_SERVER_SLEEP_COUNTER);

                    // A NullPointerException while ending sessions is swallowed so the database
                    // and socket are still closed.
                    try { sessionManager.getSessionManager().terminateAllSessions(); }
                    catch(NullPointerException ne) {}

                    cacheManager.getCacheManager().closeDatabase();

                    if (m_FileLogger != null) m_FileLogger.shutdown();

                    // Closing the socket makes the blocked accept in run throw, which ends the
                    // listening loop.
                    m_ServerSocket.close();
                } catch(Exception e) {
                    System.out.println(i18nManager.getString(m_Resource, "ERROR_StopServer", new Object[] {e.toString()}));
                }
                // With bkill the process exits with -1 even when a step above failed.
                if (bkill) System.exit(-1);
            }
        };

        thread.start();
    }

    // Listen for connections and process them
    public void run() {
        try {
            while(true) {
                // Each accepted socket is handled in turn on this thread before the next accept.
                processConnection(m_ServerSocket.accept());
            }
        } catch(Exception e) {
            // Any exception, including the one caused by closing the socket, ends the thread
            // silently.
            return;
        }
    }

    // Call connection handler to process the connection
    void processConnection(Socket s) {
        try {
            // The handler takes over the socket; a failure in its constructor is printed and the
            // accept loop continues.
            new netConnectionHandler(this, s);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    // Set/Get observation level
    public void setObservationLevel(int level) { netConnectionHandler.setDebugLevel(level); }
    public int getObservationLevel() { return netConnectionHandler.getDebugLevel(); }


    // Trace and User Events.  Observed Events are from connections processing.
    // User Events include login/logout events
    public synchronized boolean ObservedEvent(String Event) {
        // Each registered sink receives the event while this object's lock is held.
        if(m_WindowManager != null) m_WindowManager.ObservedEvent(Event);
        if(m_FileLogger != null) m_FileLogger.ObservedEvent(Event);

        // Report whether a file logger is registered
        return m_FileLogger != null;
    }

    public synchronized boolean UserEvent(int code, Hashtable h) {
        // Code 2 removes the first matching id and code 1 appends one, so a repeated login leaves
        // duplicate ids; any other code only forwards the event.
        if(code == 2) m_Connections.removeElement(h.get("objectid"));
        if(code == 1) { m_Connections.addElement(h.get("objectid")); }
        if(m_WindowManager != null) m_WindowManager.UserEvent(code, h);
        if(m_FileLogger != null) m_FileLogger.UserEvent(code, h);

        // Report whether a file logger is registered
        return m_FileLogger != null;
    }
}
