package com.quadaro.download;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a folder on 127.0.0.1 with HTTP Range support, logs the Range headers it is asked for,
 * and can break off the first few range responses after a few bytes.
 */
class TestServer extends HandlerWrapper
{
    final File dir;
    /**
     * Synchronized because Jetty records requests on its own threads while the test reads the
     * list.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts down on every range request; a request breaks only while the old value is above 0.
     */
    final AtomicInteger rangesToBreak = new AtomicInteger();
    /**
     * With 0 the response sends no body bytes before the break.
     */
    int bytesBeforeBreak = 1000;
    /**
     * Port 0 lets the system pick a free port; url() reads the real one back.
     */
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

    TestServer(File dir) throws Exception
    {
        this.dir = dir;
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(dir.getPath());
        setHandler(files);
        server.setHandler(this);
        server.start();
    }

    String url(String name)
    {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name;
    }

    /** Writes size random bytes to name in the served folder and returns them. */
    byte[] serve(String name, int size) throws IOException
    {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size gives the same bytes on every run.
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    void shutdown() throws Exception
    {
        server.stop();
    }

    /** Starts the download and waits for the listener's first answer, as "status:message". */
    static String run(Download download, int seconds) throws InterruptedException
    {
        // Null if no answer arrives in time.
        return start(download).poll(seconds, TimeUnit.SECONDS);
    }

    /** Starts the download; the listener's answers come in the queue as "status:message". */
    static BlockingQueue<String> start(Download download)
    {
        // The queue keeps every answer in order, so a second answer can be detected.
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        download.setOnDownloadFinishListener(new Download.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(boolean status, String message)
            {
                answers.add(status + ":" + message);
            }
        });
        download.start();
        return answers;
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String range = request.getHeader("Range");
        if (range != null) {
            ranges.add(range);
            // getAndDecrement checks the old value: a start value of 2 breaks exactly the first
            // two ranges.
            if (rangesToBreak.getAndDecrement() > 0) {
                // the first bytes of the range, then the connection is dropped mid-body
                byte[] part = new byte[bytesBeforeBreak];
                try (RandomAccessFile file = new RandomAccessFile(new File(dir, target), "r")) {
                    // substring(6) skips "bytes=", so "bytes=1000-299999" seeks to 1000. readFully
                    // throws if fewer than bytesBeforeBreak bytes follow.
                    file.seek(Long.parseLong(range.substring(6, range.indexOf('-'))));
                    file.readFully(part);
                }
                response.setStatus(206);
                response.getOutputStream().write(part);
                // Flushes so the partial bytes reach the client before the connection drops.
                response.flushBuffer();
                // Aborting leaves the client with a short body rather than a clean end.
                base.getHttpChannel().abort(new IOException("broken off"));
                // Marked handled so the ResourceHandler writes nothing more.
                base.setHandled(true);
                return;
            }
        }
        try {
            // Requests without a Range header, or past the break count, go to ResourceHandler,
            // which serves ranges itself.
            super.handle(target, base, request, response);
        } catch (javax.servlet.ServletException e) {
            // Wrapped because this method may only throw IOException.
            throw new IOException(e);
        }
    }
}
