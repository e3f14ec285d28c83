/*
 * Runs Download against a local TestServer and checks the saved bytes, the Range headers sent, the
 * progress fields, the 50-failure limit, cancel and resume from the .cfg file. Each test gets a
 * new served folder and local path under the TemporaryFolder. RealTimeSystemClock makes
 * SystemClock.sleep really wait, so timed waits behave as on a device. Answers arrive as
 * "status:message" strings in TestServer's queue. assertNoMoreLogsFor shows that no thread is
 * still working: the count of "download" log lines must not grow.
 */
package com.quadaro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Downloads, progress, failed ranges, cancel and resume, with SystemClock waiting in real time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class DownloadTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private String path;

    @Before
    public void setUp() throws Exception
    {
        server = new TestServer(tmp.newFolder("www"));
        path = tmp.getRoot() + "/local/file.bin";
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private void assertDownloaded(byte[] data) throws Exception
    {
        // The local file must match the served bytes exactly, and the .cfg must be gone once the
        // download is done.
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        Thread.sleep(300); // the handler deletes the cfg just after the last segment leaves the map
        assertFalse(new File(path + ".cfg").exists());
    }

    /** Asserts that nothing more is logged under "download" for the given time. */
    private static void assertNoMoreLogsFor(long millis) throws InterruptedException
    {
        // The log count taken now must be unchanged after the sleep, or some thread was still
        // logging.
        int logged = ShadowLog.getLogsForTag("download").size();
        Thread.sleep(millis);
        assertEquals(logged, ShadowLog.getLogsForTag("download").size());
    }

    @Test
    public void downloadsFileLargerThanFirstBlocksInFiveMillionByteBlocks() throws Exception
    {
        byte[] data = server.serve("big.bin", 11_000_000);
        Download download = new Download(server.url("big.bin"), path, 10 * 1024 * 1024, 2);
        assertEquals("true:null", TestServer.run(download, 60));
        assertDownloaded(data);
        assertEquals(data.length, download.down_status.file_size);
        // With 11,000,000 bytes and 5,000,000-byte blocks, the last range starts at 10,000,000 and
        // ends at the final byte, 10,999,999.
        assertTrue(server.ranges.contains("bytes=10000000-10999999"));
    }

    @Test
    public void fileJustUnderThreadsTimesBlockCapIsFetchedWhole() throws Exception
    {
        // 3 blocks of 4,999,999 bytes leave 5,000,001 for the last thread, past the 5,000,000 cap
        byte[] data = server.serve("edge.bin", 14_999_999);
        // Only success and the exact bytes are checked here, not which ranges were asked for.
        assertEquals("true:null", TestServer.run(new Download(server.url("edge.bin"), path, 10 * 1024 * 1024, 3), 60));
        assertDownloaded(data);
    }

    @Test
    public void reportsProgressWhileDownloading() throws Exception
    {
        server.serve("slow.bin", 300_000);
        Download download = new Download(server.url("slow.bin"), path, 100 * 1024, 1);
        BlockingQueue<String> answers = TestServer.start(download);
        boolean seenPart = false, seenSpeed = false;
        String answer = null;
        // Polls up to 1200 × 50 ms = 60 s. Between polls it samples down_status to catch a partial
        // finish_size and a speed above zero.
        for (int i = 0; i < 1200 && answer == null; i++) {
            answer = answers.poll(50, TimeUnit.MILLISECONDS);
            seenPart |= download.down_status.finish_size > 0 && download.down_status.finish_size < 300_000;
            seenSpeed |= download.down_status.speed > 0;
        }
        assertEquals("true:null", answer);
        assertEquals(300_000, download.down_status.file_size);
        assertTrue(seenPart && seenSpeed);
        boolean logged = false;
        // At least one progress line must name the local file and give a percent with one decimal
        // place.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("download"))
            logged |= item.msg.matches("Down file\\.bin \\d+\\.\\d%.*");
        assertTrue(logged);
    }

    @Test
    public void brokenRangeIsFetchedAgainFromWhereItStoppedUntilFiftyFailures() throws Exception
    {
        byte[] data = server.serve("a.bin", 300_000);
        // The first two range responses send 1000 bytes each (the default bytesBeforeBreak) and
        // then drop the connection.
        server.rangesToBreak.set(2);
        assertEquals("true:null", TestServer.run(new Download(server.url("a.bin"), path, 10 * 1024 * 1024, 1), 60));
        assertDownloaded(data);
        // Each retry starts where the last one stopped: 0, then 1000, then 2000. So the progress
        // made in a segment is kept across failures.
        assertEquals("[bytes=0-299999, bytes=1000-299999, bytes=2000-299999]", server.ranges.toString());

        // after 50 failures the download stops: no second answer and no more log lines
        server.bytesBeforeBreak = 0;
        // Every range now breaks before any byte arrives, so failures keep adding up until the
        // limit of 50.
        server.rangesToBreak.set(Integer.MAX_VALUE);
        BlockingQueue<String> answers = TestServer.start(new Download(server.url("a.bin"), tmp.getRoot() + "/local/b.bin", 10 * 1024 * 1024, 2));
        // The failure answer must come within 60 s.
        assertEquals("false:down error number reach 50", answers.poll(60, TimeUnit.SECONDS));
        Thread.sleep(1000); // a range already asked for may still log its start
        assertNoMoreLogsFor(4000);
        // After the failure answer, the listener gives no second answer.
        assertNull(answers.poll());
    }

    @Test
    public void cancelStopsThreadsAndProgressAndKeepsCfgOfWhatIsOwed() throws Exception
    {
        byte[] data = server.serve("c.bin", 2_000_000);
        // a cancel while the threads are still being started, 2 seconds apart, starts no more
        Download early = new Download(server.url("c.bin"), tmp.getRoot() + "/local/e.bin", 100 * 1024, 2);
        // Waits up to 5 s for the first Range request, so the cancel falls inside the 2-second gap
        // before the second thread.
        TestServer.start(early);
        for (int i = 0; i < 100 && server.ranges.isEmpty(); i++)
            Thread.sleep(50);
        early.CancleDwonload();
        Thread.sleep(3000);
        // After 3 s, only the first thread has asked the server for anything.
        assertEquals(1, server.ranges.size());
        assertFalse(early.down_threads[0].isAlive());
        assertNoMoreLogsFor(1500);

        // A second download is cancelled once its .cfg exists, that is, once segments have been
        // handed out.
        Download download = new Download(server.url("c.bin"), path, 100 * 1024, 2);
        BlockingQueue<String> answers = TestServer.start(download);
        File cfg = new File(path + ".cfg");
        for (int i = 0; i < 300 && !cfg.exists(); i++)
            Thread.sleep(100);
        download.CancleDwonload();
        // Each download thread must end within 3 s of the cancel.
        for (DownThread thread : download.down_threads) {
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
        assertNoMoreLogsFor(2500);
        // A cancel sends no answer to the listener.
        assertNull(answers.poll());

        // every byte handed out and not listed as owed is already in place
        String[] lines = Download.getContentByFile(path + ".cfg").split("\r\n");
        assertEquals(server.url("c.bin"), lines[0]);
        byte[] local = Files.readAllBytes(new File(path).toPath());
        // Marks each owed byte. For example, "0,1000" marks bytes 0 to 999.
        boolean[] owed = new boolean[data.length];
        long owedBytes = 0;
        for (String segment : lines[4].split("\\|")) {
            int start = Integer.parseInt(segment.split(",")[0]), length = Integer.parseInt(segment.split(",")[1]);
            Arrays.fill(owed, start, start + length, true);
            owedBytes += length;
        }
        // The cancel came before the end, so something must still be owed.
        assertTrue(owedBytes > 0);
        // Every byte below the line-3 count is either owed or already equal to the server's data.
        for (int i = 0; i < Integer.parseInt(lines[3]); i++)
            assertTrue(owed[i] || local[i] == data[i]);
    }

    @Test
    public void resumeFetchesOnlyTheSegmentsInTheCfg() throws Exception
    {
        // The local copy has two zeroed holes, 50,000–79,999 and 150,000–199,999. These match the
        // segments "50000,30000" and "150000,50000" in the .cfg written below.
        byte[] data = server.serve("r.bin", 200_000);
        byte[] local = data.clone();
        Arrays.fill(local, 50_000, 80_000, (byte) 0);
        Arrays.fill(local, 150_000, 200_000, (byte) 0);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), local);
        // Lines of the .cfg: URL, file name, two size lines, then the owed segments.
        Download.WriteFile(server.url("r.bin") + "\r\nfile.bin\r\n200000\r\n200000\r\n50000,30000|150000,50000\r\n", path + ".cfg");

        assertEquals("true:null", TestServer.run(new Download(server.url("r.bin"), path, 10 * 1024 * 1024), 60));
        assertDownloaded(data);
        // Only the two holes are fetched. For the first, 50,000 + 30,000 − 1 = 79,999 is its last
        // byte.
        assertEquals("[bytes=50000-79999, bytes=150000-199999]", server.ranges.toString());
    }

    @Test
    public void cfgOfAnotherUrlOrDamagedCfgRestartsTheDownload() throws Exception
    {
        byte[] data = server.serve("b.bin", 200_000);
        // The first .cfg names another URL; the second stops after two lines. Either way, the
        // whole file must be fetched again.
        String[] cfgs = {"http://127.0.0.1:1/a.bin\r\nfile.bin\r\n200000\r\n200000\r\n0,1000\r\n", "file.bin\r\n200000\r\n"};
        new File(path).getParentFile().mkdirs();
        for (String cfg : cfgs) {
            // The old local file is all zeros, so matching data proves a real download.
            Files.write(new File(path).toPath(), new byte[200_000]);
            Download.WriteFile(cfg, path + ".cfg");
            assertEquals("true:null", TestServer.run(new Download(server.url("b.bin"), path, 10 * 1024 * 1024, 1), 60));
            assertDownloaded(data);
        }
    }
}
