/*
 * Runs ExtractServerTrace.main on a directory of sample trace files, captures standard output and
 * checks the totals and the text block printed for each request. Request objects are also built
 * directly to check how protected and unprotected call counts become a coverage percentage and a
 * label.
 */
package oracle.acchk.coverage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExtractServerTraceTest {

    @Test
    public void reportsRequestsOfTraceFilesInDirectory() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ExtractServerTrace.main(new String[] {"src/test/resources/trace"});
        } finally {
            System.setOut(stdout);
        }
        String out = buffer.toString();

        assertTrue(out, out.contains("TotalRequest = 2\n      PASS = 1\n      WARNING = 1\n      FAIL = 0\n"));
        assertTrue(out, out.contains("[PASS]    Trace file name = sample.trc    Row number = 6\n"
                + "        SERVICE NAME = (svc1)    MODULE NAME = (modA)    ACTION NAME = (act1)    CLIENT ID = (cli1)\n"
                + "        Coverage(%) = 100      ProtectedCalls = 2      UnProtectedCalls = 0\n"));
        assertTrue(out, out.contains("[WARNING]    Trace file name = sample.trc    Row number = 15\n"
                + "        SERVICE NAME = (svc1)    MODULE NAME = (modA)    ACTION NAME = (act1)    CLIENT ID = (cli1)\n"
                + "        Coverage(%) = 33      ProtectedCalls = 1      UnProtectedCalls = 2\n"));
    }

    /**
     * Calls setCoverage only after both counts are set, because the percentage is derived from
     * them.
     */
    private static Request request(int protectedCalls, int unprotectedCalls) {
        Request request = new Request();
        request.setProtectedCalls(protectedCalls);
        request.setUnprotectedCalls(unprotectedCalls);
        request.setCoverage();
        return request;
    }

    @Test
    public void coverageBoundsGiveLabels() {
        // 3 of 4 calls protected gives 75, which is labelled PASS.
        assertEquals(75, request(3, 1).getCoverage());
        assertEquals("[PASS]", request(3, 1).getLabel());
        // 2 of 3 gives 66, so the fraction is truncated rather than rounded up to 67, and 66 is
        // still only a WARNING.
        assertEquals(66, request(2, 1).getCoverage());
        assertEquals("[WARNING]", request(2, 1).getLabel());
        assertEquals(25, request(1, 3).getCoverage());
        assertEquals("[WARNING]", request(1, 3).getLabel());
        // No protected calls gives FAIL, including when there are no calls at all, so the zero
        // total must not throw.
        assertEquals("[FAIL]", request(0, 4).getLabel());
        assertEquals("[FAIL]", request(0, 0).getLabel());
    }
}
