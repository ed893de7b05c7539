/*
 * Runs a local HTTP server that serves one generated 80x60 PNG under any path, a 404 for
 * /missing.png and a truncated body for /short.png. It counts every request, so the tests can tell
 * whether ImageCache and ImageDownloader went to the network. GlobalContext.context is set before
 * anything is cached. tearDown closes the cache, releases the database helper and stops the
 * server.
 */
package com.galleno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private HttpServer server;
    /**
     * Counts requests of every method, HEAD included, so comparing it before and after a call
     * shows whether that call reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String base;
    private File dir;

    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        dir = new File(GlobalContext.context.getCacheDir(), "images");
        final byte[] image = png(80, 60);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.png")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals("/short.png")) {
                // announces the whole image but sends half of it
                exchange.sendResponseHeaders(200, image.length);
                OutputStream body = exchange.getResponseBody();
                body.write(image, 0, image.length / 2);
                body.flush();
                exchange.close();
                return;
            } else {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        ImageCache.close();
        ImageDatabaseHelper.releaseInstance();
        server.stop(0);
    }

    @Test
    public void cachedImageIsServedFromTheCache() {
        String path = new File(dir, "a.png").getPath();
        // Limits of 40x40 on the 80x60 image give 40x30: both sides halve and the aspect ratio is
        // kept.
        ImageCache.cacheImages(Collections.singletonMap(path, base + "/a.png"), 40, 40);
        Bitmap bitmap = ImageCache.getImage(path, 5000);
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        int served = requests.get();
        // The same Bitmap instance comes back with a timeout of 0 and an unchanged request count,
        // so the second call is answered by the cache.
        assertTrue(ImageCache.getImage(path, 0) == bitmap);
        assertEquals(served, requests.get());

        // The 80x60 image fits both limits, a limit of 0 being none, and is not enlarged
        int[][] limitsAndWidth = {{80, 40, 53}, {0, 40, 53}, {160, 0, 80}};
        for (int[] limits : limitsAndWidth) {
            String scaled = new File(dir, limits[0] + "x" + limits[1] + ".png").getPath();
            ImageCache.cacheImages(Collections.singletonMap(scaled, base + "/a.png"), limits[0], limits[1]);
            assertEquals(limits[2], ImageCache.getImage(scaled, 5000).getWidth());
        }
    }

    @Test
    public void updateDownloadsOnceADay() {
        String url = base + "/b.png";
        File file = new File(dir, "b.png");
        ImageDownloader downloader = new ImageDownloader();
        // The first update downloads the file and records a last-checked time within the past
        // minute.
        assertEquals(ImageDownloader.Result.Updated, downloader.update(url, file.getPath()));
        assertTrue(file.length() > 0);
        assertTrue(ImageCacheDataAdapter.getLastChecked(url) >= System.currentTimeMillis() - 60000);

        int served = requests.get();
        // A second update right away makes no request at all, not even a HEAD.
        assertEquals(ImageDownloader.Result.UpToDate, downloader.update(url, file.getPath()));
        assertEquals(served, requests.get());
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        ImageDownloader downloader = new ImageDownloader();
        File missing = new File(dir, "missing.png");
        // A 404 reports Error and creates no file.
        assertEquals(ImageDownloader.Result.Error, downloader.update(base + "/missing.png", missing.getPath()));
        assertFalse(missing.exists());

        File cut = new File(dir, "short.png");
        // The truncated body leaves neither a partial file nor a last-checked time.
        downloader.update(base + "/short.png", cut.getPath());
        assertFalse(cut.exists());
        assertEquals(0, ImageCacheDataAdapter.getLastChecked(base + "/short.png"));
    }
}
