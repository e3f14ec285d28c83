package com.quadaro.download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's example: downloads -Durl to -Dfile as an app does and prints the progress about
 * once a second until the listener answers.
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/some.bin -Dfile=dl/some.bin
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class DownloadExample
{
    @Test
    public void download() throws InterruptedException
    {
        // Both values come from -Durl and -Dfile.
        Download download = new Download(System.getProperty("url"), System.getProperty("file"));
        final AtomicReference<String> result = new AtomicReference<String>();
        download.setOnDownloadFinishListener(new Download.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(boolean status, String message)
            {
                result.set("status " + status + ", message " + message);
            }
        });
        download.start();
        // The listener runs on another thread; the AtomicReference makes its answer visible here,
        // and the loop never ends if no answer comes.
        while (result.get() == null) {
            // The progress numbers are read without a lock, so a printed line may lag the real
            // values.
            DownStatus status = download.down_status;
            System.out.println(status.finish_size + " of " + status.file_size + " bytes, " + status.speed + " bytes/s");
            Thread.sleep(1000);
        }
        System.out.println(result.get());
    }
}
