/*
 * Drives the server from outside. Some tests start netServer in this JVM on a free port; others
 * launch its main class as a child process with switches and type commands into its standard
 * input. All of them speak the line protocol through the client helper. Polling helpers wait for
 * effects that happen on other threads or processes: a port to stop listening, a condition to
 * hold, a child to exit.
 */
package com.taldevex.net;

import com.taldevex.dbga.dbgaProperties;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

public class netServerTest {
    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);

    // The servers started in this JVM keep their database in a folder of their own.
    @BeforeClass public static void setHome() throws IOException {
        File ini = home.newFile("test.ini");
        // Backslashes become slashes because Properties.load treats a backslash as an escape,
        // which would mangle a Windows path.
        Files.writeString(ini.toPath(), "database.home=" + home.getRoot().getPath().replace('\\', '/'));
        dbgaProperties.setloadPropertiesFromFile(ini.getPath());
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    // A client of the line protocol: ask sends a line and returns the answer up to its OK or ERROR line.
    static class client {
        Socket s;
        BufferedReader in;
        PrintWriter out;

        // Waits up to five seconds for the server to listen.
        client(int port) throws Exception {
            // Retries every 100 ms on ConnectException, and the attempt with i == 50 rethrows, so
            // there are 51 tries over about five seconds.
            for (int i = 0; s == null; i++) {
                try { s = new Socket("localhost", port); }
                catch(ConnectException e) { if (i == 50) throw e; Thread.sleep(100); }
            }
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(s.getOutputStream(), true);
        }

        String ask(String line) throws IOException {
            out.println(line);
            StringBuffer sb = new StringBuffer();
            for (String l = in.readLine(); ; l = in.readLine()) {
                sb.append(l);
                // Lines are joined with '\n', so a query comes back whole, e.g.
                // "ID\tNAME\n1\tx\n2\ty\nOK 2".
                if (l.startsWith("OK") || l.startsWith("ERROR")) return sb.toString();
                sb.append('\n');
            }
        }
    }

    static void awaitStopped(int port) throws Exception {
        // Up to 100 probes, 100 ms apart: a refused connection means the server stopped, and ten
        // seconds of accepted probes fail the test.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try { new Socket("localhost", port).close(); }
            catch(ConnectException e) { return; }
        }
        fail("server still listening");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, then asserts once more so that a condition that
        // never held fails the test.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    Process main(String... args) throws IOException {
        // Uses the same java and class path as this JVM; the child's working directory is the
        // per-test folder.
        Vector cmd = new Vector(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.taldevex.net.netServer"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
    }

    static String rest(Process p) throws Exception {
        // Reads until the child closes its output, and waitFor then limits the wait for its exit
        // to ten seconds.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        return out;
    }

    @Test public void consoleStartAndCommands() throws Exception {
        int port = freePort();
        // Both the ':' and '=' forms, each switch given twice; the assertions expect the last one
        // to win: this port and display level 3.
        Process p = main("/port:1", "/d=0", "/port=" + port, "/d:3", "/file:console.log");
        try {
            client c = new client(port);
            // The logon answer is "OK <id>", so substring(3) keeps the id.
            String id = c.ask("user=ann").substring(3);
            PrintWriter kbd = new PrintWriter(p.getOutputStream(), true);
            // display 9 and display x each print the range error, hence the count of two; display
            // 1 shows in the second status, which help's first instruction line "status " follows.
            kbd.println("status\ndisplay 9\ndisplay x\ndisplay 1\nstatus\nhelp\nquit");
            String text = rest(p);
            assertTrue(text, text.contains("Server started on port " + port + ", display level 3."));
            assertTrue(text, text.contains("Connection " + id + " answers: OK " + id));
            assertTrue(text, text.contains("Display level 3, connected sessions [" + id + "]"));
            assertEquals(text, 2, text.split("must be a number from 0 to 3").length - 1);
            assertTrue(text, text.contains("Display level 1, connected sessions [" + id + "]\nstatus "));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }

    @Test public void badSwitchesExit() throws Exception {
        // Each pair is a switch and a text that the child's output must contain; each case must
        // exit with 255.
        for (String[] c : new String[][] {{"/?", "quit "}, {"/port:abc", "port must be a number"}, {"/d:7", "from 0 to 3"}}) {
            Process p = main(c[0]);
            String text = rest(p);
            assertTrue(text, text.contains(c[1]));
            assertEquals(255, p.exitValue());
        }
    }

    @Test public void clientsRunSqlUntilStop() throws Exception {
        int port = freePort();
        netServer svr = new netServer();
        svr.startServer(port);
        client ann = new client(port), bob = new client(port);
        String a = ann.ask("user=ann;os.name=Linux"), b = bob.ask("user=bob");
        assertNotEquals(a, b);
        await(() -> svr.m_Connections.size() == 2);
        // CREATE answers an update count of 0, and INSERT answers the two rows it added.
        assertEquals("OK 0", ann.ask("CREATE TABLE t(id INT, name VARCHAR(9))"));
        assertEquals("OK 2", ann.ask("INSERT INTO t VALUES (1, 'x'), (2, 'y')"));
        // A bad statement answers one ERROR line and leaves the connection usable for the next
        // query.
        assertTrue(ann.ask("SELEC 1").startsWith("ERROR "));
        assertEquals("ID\tNAME\n1\tx\n2\ty\nOK 2", ann.ask("SELECT * FROM t ORDER BY id"));
        // Closing the socket ends ann's handler, whose finally block reports the logoff and leaves
        // only bob.
        ann.s.close();
        await(() -> svr.m_Connections.size() == 1);
        // The only entry left prints as bob's objectid.
        assertEquals(b.substring(3), svr.m_Connections.get(0).toString());
        assertEquals("OK", bob.ask("STOP"));
        awaitStopped(port);

        // A second server on the same port must find table t and its two rows, so the data
        // outlasts the first server's STOP.
        netServer again = new netServer();
        again.startServer(port);
        client c = new client(port);
        c.ask("user=cy");
        assertEquals("N\n2\nOK 1", c.ask("SELECT COUNT(*) AS n FROM t"));
        assertEquals("OK", c.ask("STOP"));
        awaitStopped(port);
    }

    @Test public void traceLevels() throws Exception {
        final Vector events = new Vector();
        netServer svr = new netServer() {
            public synchronized boolean ObservedEvent(String e) { events.add(e); return false; }
        };
        int port = freePort();
        svr.startServer(port);
        // At level 2 the first round yields three events; the round at level 0 must add none,
        // which the sleep and the count below check.
        for (int level : new int[] {2, 0}) {
            svr.setObservationLevel(level);
            client c = new client(port);
            c.ask("user=ann");
            c.ask("VALUES 1");
            c.s.close();
            // level 2: the connection opened, its statement and the connection closed; level 0: nothing more
            await(() -> events.size() == 3 && svr.m_Connections.isEmpty());
        }
        // Gives any late trace from the level 0 round time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(3, events.size());
        assertTrue(events.toString(), events.get(0).toString().contains(" opened from "));
        assertTrue(events.toString(), events.get(1).toString().endsWith(": VALUES 1"));
        assertTrue(events.toString(), events.get(2).toString().endsWith(" closed"));
        svr.stopServer();
        awaitStopped(port);
    }

    @Test public void noConsoleLogsToDefaultFileInIniHome() throws Exception {
        File ini = dir.newFile("other.ini"), other = dir.newFolder("other");
        Files.writeString(ini.toPath(), "database.home=" + other.getPath().replace('\\', '/'));
        int port = freePort();
        // The test expects a WARNING for x.log in a folder that does not exist, and the log as
        // PointBaseNetServer.log in the database.home set by other.ini.
        Process p = main("/noconsole", "/pointbase.ini:other.ini", "/file:missing/x.log", "/d:2", "/port:" + port);
        try {
            client c = new client(port);
            c.ask("user=ann");
            c.ask("CREATE TABLE u(a INT)");
            c.ask("STOP");
            c.s.close();
            assertTrue(rest(p).contains("WARNING"));
            String log = Files.readString(new File(other, "PointBaseNetServer.log").toPath());
            for (String s : new String[] {"Session Details:", "Logon: ann", ": CREATE TABLE u(a INT)", ": STOP", "Logoff: ann"})
                assertTrue(log, log.contains(s));
            // H2 keeps the database named netServer in netServer.mv.db, so the file shows that
            // other.ini's database.home was used.
            assertTrue(new File(other, "netServer.mv.db").exists());
        } finally {
            p.destroyForcibly();
        }
    }

    @Test public void windowAndFileLog() throws Exception {
        final boolean[] killed = {false};
        netServer svr = new netServer() {
            // stopServer(true), which the window's close handler calls, is recorded instead of
            // run, so the JVM running the tests keeps going.
            public synchronized void stopServer(boolean bkill) { if (bkill) killed[0] = true; else super.stopServer(false); }
        };
        int port = freePort();
        svr.startServer(port);
        svr.setObservationLevel(2);
        netServerWindowManager w = new netServerWindowManager(svr);
        File log = new File(dir.getRoot(), "named.log");
        svr.setFileLogger(new netServerFileLogger(svr, log.getPath()));
        assertEquals("Display level 2, connected sessions 0", w.m_StatusText);
        client c = new client(port);
        c.ask("user=ann");
        // Checked without waiting: the handler calls UserEvent before it sends the OK answer.
        assertEquals("Display level 2, connected sessions 1", w.m_StatusText);
        c.ask("VALUES 1");
        c.s.close();
        await(() -> w.m_StatusText.equals("Display level 2, connected sessions 0"));
        String items = Arrays.asList(w.m_Events.getItems()).toString();
        assertTrue(items, items.matches(".*opened from.*Logon: ann.*: VALUES 1.*Logoff: ann.*"));

        // A synthetic close event, which the window's listener turns into stopServer(true).
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        assertTrue(killed[0]);
        w.dispose();
        // The real stop, which frees the port before the log file is read.
        svr.stopServer();
        awaitStopped(port);
        String text = Files.readString(log.toPath());
        assertTrue(text, text.matches("(?s).*Session Details:.*Logon: ann.*: VALUES 1.*Logoff: ann.*"));
    }
}
