/*
 * Checks that Download reports bad start arguments, a file the server lacks and a local path that
 * cannot be created through its finish listener, and that its static file helpers behave as
 * expected. TestServer.run turns the listener's first answer into a "status:message" string.
 */
package com.quadaro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Start errors and the file helpers. Robolectric's own clock lets the code's 1 to 60 second retry
 * waits pass at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void badArgumentsMissingFileAndUnwritablePathAreReported() throws Exception
    {
        String path = tmp.getRoot() + "/a.bin";
        // A non-http URL and a relative local path are both refused with the same argument error.
        assertEquals("false:main thread pass args error", TestServer.run(new Download("ftp://127.0.0.1/a.bin", path), 10));
        assertEquals("false:main thread pass args error", TestServer.run(new Download("http://127.0.0.1/a.bin", "a.bin"), 10));

        TestServer server = new TestServer(tmp.newFolder("www"));
        try {
            // The server has no none.bin, so the size lookup fails; only the text before the comma
            // is fixed.
            assertTrue(TestServer.run(new Download(server.url("none.bin"), path), 30).startsWith("false:get remote file size fail,"));
            server.serve("a.bin", 1000);
            // A plain file named "plain" means the folder "plain" cannot exist, so the local file
            // cannot be set up.
            tmp.newFile("plain");
            String answer = TestServer.run(new Download(server.url("a.bin"), tmp.getRoot() + "/plain/a.bin"), 30);
            assertTrue(answer, answer.startsWith("false:init local file error,"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void fileHelpersWriteReadDeleteAndCreate() throws Exception
    {
        String file = tmp.getRoot() + "/dir/sub/text.txt";
        assertTrue(Download.CreateDir(tmp.getRoot() + "/dir/sub"));
        // Creating a folder that already exists returns false.
        assertFalse(Download.CreateDir(tmp.getRoot() + "/dir/sub"));
        assertTrue(Download.WriteFile("line 1\r\nline 2\r\n", file));
        assertEquals("line 1\r\nline 2\r\n", Download.getContentByFile(file));
        assertTrue(Download.DelFile(file));
        assertFalse(new File(file).exists());
        // Reading a missing file gives the string "ERROR" instead of throwing.
        assertEquals("ERROR", Download.getContentByFile(file));
        // A second delete of the same file returns false.
        assertFalse(Download.DelFile(file));
    }
}
