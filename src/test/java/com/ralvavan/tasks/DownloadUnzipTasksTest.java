package com.ralvavan.tasks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.dp.template.kiosk.KioskTestSupport;
import com.ralvavan.stubs.server.KioskServerStandIn;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download-then-unzip chain as ZaveDownloadManager posts it, against the kiosk server stand-in (and a
 * slow local server for the cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUnzipTasksTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    private final List<Integer> _progress = new ArrayList<Integer>();
    private final List<Object> _ends = new ArrayList<Object>();
    private KioskServerStandIn _standIn;
    private int _port;
    private String _session;
    private String _dir;

    private final GenericEvent<SimpleProgress> _progressListener = (sender, args) -> _progress.add(args.getValue1().getProgress());
    private final GenericEvent<String> _unzipped = (sender, args) -> _ends.add(args.getValue1());
    private final GenericEvent<Exception> _failed = (sender, args) -> _ends.add(args.getValue1());
    private final SimpleEvent _cancelled = sender -> _ends.add("cancelled");

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        _standIn = new KioskServerStandIn(new File("stubs/data"));
        _standIn.start(_port);
        HttpURLConnection connect = (HttpURLConnection) new URL(url("/connect")).openConnection();
        connect.setDoOutput(true);
        connect.getOutputStream().write("{\"device\":\"tasks-test\"}".getBytes("UTF-8"));
        _session = new JSONObject(new String(connect.getInputStream().readAllBytes(), "UTF-8")).getString("session");
        _dir = new File(_app.getCacheDir(), "issues/issue-001").getAbsolutePath();
        TasksManagerProxy.getInstance(_app).setNotifView(new TasksManagerNotifView(_app, android.R.drawable.stat_sys_download, "ticker", "Downloads", null));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + _port + path;
    }

    @After
    public void tearDown() {
        _standIn.stop();
    }

    private DownloadUrlTask post(String url) throws Exception {
        DownloadUrlTask download = new DownloadUrlTask(_app, url, _dir + ".zave");
        HashMap<String, Object> tag = new HashMap<String, Object>();
        tag.put(TaskInfo.class.getName(), new TaskInfo(android.R.drawable.stat_sys_download, null, null, null, null, null, "Downloads", "Green Cities",
                "Green Cities", "Done", "Green Cities", "Failed", "Green Cities", "Cancelled"));
        download.setTag(tag);
        download.addWeakProgressListener(_progressListener);
        download.addWeakExceptionListener(_failed);
        download.addWeakCancelListener(_cancelled);
        UnzipTask unzip = new UnzipTask(_app, _dir + ".zave", _dir, true);
        unzip.addWeakCompleteListener(_unzipped);
        download.linkedTo(unzip);
        TasksManagerProxy.getInstance(_app).postSerial(download);
        return download;
    }

    private void waitForChainEnd() throws Exception {
        final boolean[] empty = { false };
        KioskTestSupport.waitFor(10000, () -> {
            TasksManagerProxy.getInstance(_app).getTasks(iter -> empty[0] = !iter.hasNext());
            shadowOf(getMainLooper()).idle();
            return empty[0];
        });
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void downloadsThenUnzipsIntoTheIssueFolder() throws Exception {
        post(url("/zave/issue-001?session=" + _session));
        waitForChainEnd();

        assertEquals(1, _ends.size());
        assertEquals(_dir, _ends.get(0));
        assertTrue(_progress.contains(100));
        for (String name : new String[] { "document.xml", "assets/cover.png" }) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/data/issues/issue-001", name).toPath()), Files.readAllBytes(new File(_dir, name).toPath()));
        }
        assertFalse(new File(_dir + ".zave").exists());
        assertEquals(List.of("Done"), notificationTexts());
    }

    @Test
    public void cancelStopsTheChainAndLeavesNoFiles() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.setExecutor(Executors.newSingleThreadExecutor());
        slow.start();
        DownloadUrlTask download = post("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.zave");
        KioskTestSupport.waitFor(10000, () -> !_progress.isEmpty());
        assertEquals(List.of("Green Cities"), notificationTexts());

        TasksManagerProxy.getInstance(_app).cancelTask(download.getId());
        release.countDown();
        waitForChainEnd();
        slow.stop(0);

        assertEquals(1, _ends.size());
        assertEquals("cancelled", _ends.get(0));
        assertFalse(new File(_dir + ".zave").exists());
        assertFalse(new File(_dir).exists());
        assertEquals(List.of("Cancelled"), notificationTexts());
    }

    @Test
    public void refusedDownloadEndsWithAFailure() throws Exception {
        post(url("/zave/issue-002?session=" + _session));
        waitForChainEnd();

        assertEquals(1, _ends.size());
        assertTrue(((Exception) _ends.get(0)).getMessage().contains("403"));
        assertFalse(new File(_dir).exists());
        assertEquals(List.of("Failed"), notificationTexts());
    }
}
