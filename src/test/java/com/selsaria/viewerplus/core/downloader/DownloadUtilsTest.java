/*
 * Serves a body with no declared length from an HttpServer on a free local port and downloads it
 * with DownloadUtils.download, cancelling from the first progress update. The test expects an
 * INTERRUPTED result and no output file, so a stream of unknown length that stops early is not
 * taken for a finished download.
 */
package com.selsaria.viewerplus.core.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A body sent without a length (chunked) that the user cancels after its first part. */
    @Test
    public void cancelledDownloadOfUnknownLengthIsNotASuccess() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.zip", ex -> {
            // A length of 0 makes the JDK server send the body chunked, so the client gets no
            // Content-Length and cannot know the size in advance.
            ex.sendResponseHeaders(200, 0);
            OutputStream body = ex.getResponseBody();
            // Four buffers of DownloadUtils.BUFFER_SIZE give the client several reads, so data is
            // still pending when the cancel is noticed.
            for (int i = 0; i < 4; i++) {
                body.write(new byte[DownloadUtils.BUFFER_SIZE]);
                body.flush();
            }
            body.close();
        });
        server.start();
        try {
            File out = new File(tmp.getRoot(), "a.zip");
            final boolean[] cancelled = {false};
            DownloadResult result = DownloadUtils.download("http://127.0.0.1:" + server.getAddress().getPort() + "/a.zip", out,
                    new int[]{200}, new OnProgressUpdateCallback() {
                        @Override
                        public void onProgressUpdate(int progressPercentage, long progressSize) {
                            // The first progress report sets the flag that isCancelledCallback
                            // returns, which is how the download learns it was cancelled.
                            cancelled[0] = true;
                        }

                        @Override
                        public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                        }

                        @Override
                        public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                        }

                        @Override
                        public boolean isCancelledCallback() {
                            return cancelled[0];
                        }
                    }, null);

            assertEquals(DownloadResult.INTERRUPTED, result);
            assertFalse(out.exists());
        } finally {
            // stop(0) shuts the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
