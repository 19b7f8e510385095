/*
 * Runs a course against a local LmsServer, seeding its stored state and checking the resumed
 * position and the posts it records: checkpoints, completion and a final exit.
 */
package com.melrolin.v333;

import static org.junit.Assert.*;

import org.junit.Test;
import stubs.LmsServer;

/** The course resumes the LMS's state and reports checkpoints, completion and exit. */
public class LmsTest {
    @Test public void resumesAndReportsToTheLms() throws Exception {
        // Port 0 lets the system pick a free port, read back through port().
        LmsServer lms = new LmsServer(0);
        try {
            String url = "http://127.0.0.1:" + lms.port() + "/";
            // Seeds the state the course reads when it starts.
            lms.state = "dDu";
            Course c = Course.start("LMS", url);
            assertEquals(1, c.p.current);
            assertTrue(c.p.nodes[0].viewed && c.p.nodes[1].viewed && !c.p.nodes[2].viewed);
            c.video().seek(3950);
            c.waitFor(() -> c.p.current == 2 && c.video() != null);
            c.video().seek(2950);
            c.waitFor(() -> c.p.current == 3);
            assertEquals("ddDuuuu", lms.state);
            c.close();
            assertEquals(java.util.List.of("checkpoint dDuuuuu", "checkpoint dDuuuuu", "checkpoint ddDuuuu", "exit"),
                    lms.received);

            lms.state = "ddddddU";
            Course d = Course.start("LMS", url);
            d.waitFor(() -> lms.received.contains("completion ddddddD"));
            d.close();
            assertEquals("exit", lms.received.get(lms.received.size() - 1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            lms.stop();
        }
    }
}
