/*
 * Runs a console loop on its own thread. Each line of standard input is split on whitespace, and
 * the first token, lowercased, picks the command. status reads the server's observation level and
 * connection list, display sets the level, and a blank or unknown line reprints the three
 * instruction lines. quit, the end of input and a read error all leave the loop and lead to the
 * single stopServer call on the netServer it was built with.
 */
package com.taldevex.net;

import com.taldevex.i18n.i18nManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads console commands from standard input: status, display N and quit. The end of standard
 * input stops the server as quit does.
 */
class KbdThread extends Thread {
    private netServer m_Srv;

    KbdThread(netServer srv, String name) {
        super(name);
        m_Srv = srv;
    }

    static void printInstructions() {
        System.out.println(i18nManager.getString(netServer.m_Resource, "KBD_Status"));
        System.out.println(i18nManager.getString(netServer.m_Resource, "KBD_Display"));
        System.out.println(i18nManager.getString(netServer.m_Resource, "KBD_Quit"));
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                // A blank line gives an empty command, which falls through to the instructions.
                String cmd = st.hasMoreTokens() ? st.nextToken().toLowerCase() : "";
                if (cmd.equals("quit")) break;
                if (cmd.equals("status")) {
                    System.out.println(i18nManager.getString(netServer.m_Resource, "MSG_Status", new Object[] {String.valueOf(m_Srv.getObservationLevel()), m_Srv.m_Connections.toString()}));
                } else if (cmd.equals("display")) {
                    try {
                        // Without an argument, nextToken throws NoSuchElementException; the catch
                        // takes it together with NumberFormatException because both are
                        // RuntimeExceptions.
                        int level = Integer.parseInt(st.nextToken());
                        if (level < 0 || level > 3) throw new NumberFormatException();
                        m_Srv.setObservationLevel(level);
                    } catch(RuntimeException e) {
                        // no number, not a number, or a level outside 0 to 3
                        System.out.println(i18nManager.getString(netServer.m_Resource, "ERROR_Diplay_Range"));
                    }
                } else {
                    printInstructions();
                }
            }
        } catch(IOException e) {
        }
        m_Srv.stopServer();
    }
}
