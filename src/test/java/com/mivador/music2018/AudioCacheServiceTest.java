/*
 * Drives AudioCacheService end to end under Robolectric. Robolectric only records the services
 * that the code starts, so each test then builds and runs the next started service (saver, loader
 * or downloader) itself. Downloads go to a local HttpServer. Its handler picks the content type
 * and status from the request path and can hold a response open on a latch. Checks read the
 * recorded broadcasts, which run() clears before each command, and the service's own cache
 * getters.
 */
package com.mivador.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the real service under Robolectric. The test plays the host: it runs each service that the
 * code starts in its own instance and idles the main looper so that broadcasts reach the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String X = "com.mivador.music2018.";
	private static final String FILENAME = X + "extra.FILENAME";
	private static final String FROM_URI = X + "extra.FROM_URI";
	private static final String TO_PATH = X + "extra.TO_PATH";
	private static final String U1 = "http://example.invalid/one.mp3";
	private static final String U2 = "http://example.invalid/two.mp3";
	/**
	 * Served as the body of every response; it is only compared byte for byte, never played.
	 */
	private static final byte[] SONG = "ID3 not really audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds /held responses open until stopServer counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Each command gets a new start id, starting at 2, because startService uses 1.
	 */
	private int startId = 1;

	@After
	public void stopServer(){
		// Released before server.stop, so a handler still waiting on /held returns instead of
		// blocking the shutdown.
		release.countDown();
		if(server != null) server.stop(0);
	}

	private void startService(){
		controller = Robolectric.buildService(AudioCacheService.class, command("START")).create().startCommand(0, startId);
		service = controller.get();
	}

	private static Intent command(String action){
		return new Intent(X + "AudioCache.action." + action);
	}

	private void run(Intent command){
		// Clearing first means sent() sees only broadcasts from this command on, so an older
		// result with the same action cannot satisfy a check.
		shadowOf(app).clearBroadcastIntents();
		controller.withIntent(command).startCommand(0, ++startId);
	}

	/** Runs the next service that the code started, as Android would. */
	private ServiceController<? extends Service> runStarted() throws Exception {
		final Intent intent = shadowOf(app).getNextStartedService();
		// The class comes from the intent's component, so this works for whichever service the
		// code started.
		final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, for about ten seconds in all. Each pass idles the main
	 * looper so that broadcasts sent from worker threads reach the registered receivers.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 1000; i++){
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private Intent sent(String broadcast){
		// Returns the first match in recorded order, or null when the action was not sent.
		for(Intent intent : shadowOf(app).getBroadcastIntents()){
			if(intent.getAction().equals(X + "AudioCache.broadcast." + broadcast)) return intent;
		}
		return null;
	}

	/** Runs a SAVE_CACHE or LOAD_CACHE of file through its worker and returns the broadcast. */
	private Intent saveOrLoad(String action, String file, String broadcast) throws Exception {
		run(command(action).putExtra(FILENAME, file));
		runStarted();
		await(() -> sent(broadcast) != null);
		return sent(broadcast);
	}

	/**
	 * Marks uri as downloaded to path without any network traffic.
	 */
	private void cache(String uri, String path){
		service.setFilePath(uri, path);
		service.setAvailable(uri, true);
		service.setStatus(uri, CacheStatus.DOWNLOADED);
	}

	private String serve(String path){
		try{
			// Port 0 lets the system pick a free loopback port, which the returned URL then
			// carries.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch(Exception e){
			throw new AssertionError(e);
		}
		server.createContext("/", exchange -> {
			final String asked = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", asked.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(asked.startsWith("/missing") ? 404 : 200, 0);
			exchange.getResponseBody().write(SONG);
			exchange.getResponseBody().flush();
			try{
				// The body is flushed before the wait, so the client already has bytes on disk
				// while the connection stays open.
				if(asked.startsWith("/held")) release.await(20, TimeUnit.SECONDS);
			} catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void boundClientHearsEveryStatusChange(){
		startService();
		// Starting the service is expected to register exactly three broadcast receivers.
		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
		final AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		final List<String> heard = new ArrayList<String>();
		bound.setListener((uri, status) -> heard.add(uri + " " + status));

		// Setting a status on the untracked U1 must start tracking it and reach both the bound
		// listener and a STATUS_CHANGE broadcast.
		bound.setStatus(U1, CacheStatus.QUEUED);

		assertEquals(List.of(U1 + " QUEUED"), heard);
		assertEquals("QUEUED", sent("STATUS_CHANGE").getStringExtra(X + "extra.STATUS"));
		assertEquals(U1, sent("STATUS_CHANGE").getStringExtra(X + "extra.FILE"));
		assertTrue(bound.isTracked(U1));
		assertFalse(bound.isCached(U1));
		assertEquals("one.mp3", bound.getAlias(U1));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		startService();
		cache(U1, "/music/one");
		service.setStatus(U2, CacheStatus.QUEUED);
		// An empty FILENAME is expected to fall back to com.mivador.music2018_cache.dat, which the
		// SAVED broadcast echoes and the files directory then holds.
		assertEquals("com.mivador.music2018_cache.dat", saveOrLoad("SAVE_CACHE", "", "SAVED").getStringExtra(FILENAME));
		assertTrue(new File(app.getFilesDir(), "com.mivador.music2018_cache.dat").exists());

		startService();
		// A null FILENAME is expected to load that same default file into the fresh service.
		saveOrLoad("LOAD_CACHE", null, "LOADED");

		assertTrue(service.isCached(U1));
		assertEquals("/music/one", service.getFilePath(U1));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(U1));
		assertEquals(CacheStatus.QUEUED, service.getStatus(U2));
		final List<CacheStatus> heard = new ArrayList<CacheStatus>();
		// A listener set after the load must still hear changes, which needs the loaded map to be
		// wired to the service.
		service.setListener((uri, status) -> heard.add(status));
		service.setStatus(U2, CacheStatus.READY);
		assertEquals(List.of(CacheStatus.READY), heard);
	}

	@Test
	public void failedSaveOrLoadSendsErrorAndKeepsTheCache() throws Exception {
		startService();
		service.setStatus(U1, CacheStatus.QUEUED);
		// openFileOutput refuses a name with a separator, and missing.dat was never written, so
		// both must end as ERROR.
		saveOrLoad("SAVE_CACHE", "no/such.dat", "ERROR");
		saveOrLoad("LOAD_CACHE", "missing.dat", "ERROR");
		assertNull(sent("LOADED"));
		assertEquals(CacheStatus.QUEUED, service.getStatus(U1));
	}

	@Test
	public void queueFileSavesTheLoadedFileThenLoadsTheNext() throws Exception {
		startService();
		service.setStatus(U1, CacheStatus.QUEUED);
		// b.dat stores the map with only U1, and a.dat is saved next so the service's last saved
		// file is a.dat.
		saveOrLoad("SAVE_CACHE", "b.dat", "SAVED");
		saveOrLoad("SAVE_CACHE", "a.dat", "SAVED");
		saveOrLoad("LOAD_CACHE", "a.dat", "LOADED");
		service.setStatus(U2, CacheStatus.QUEUED);

		shadowOf(app).clearBroadcastIntents();
		// Queuing b.dat is expected to first save the current file a.dat and then load b.dat. U2
		// was set only after a.dat was loaded, so it disappears.
		service.queueFile("b.dat");
		runStarted();
		await(() -> sent("SAVED") != null);
		assertEquals("a.dat", sent("SAVED").getStringExtra(FILENAME));
		runStarted();
		await(() -> sent("LOADED") != null);
		assertEquals("b.dat", sent("LOADED").getStringExtra(FILENAME));
		assertFalse(service.isTracked(U2));

		// Destroying the service is expected to start one more save, aimed at the file loaded
		// last.
		controller.destroy();
		final Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("b.dat", save.getStringExtra(FILENAME));
	}

	@Test
	public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception {
		startService();
		final String uri = serve("/one.mp3");
		run(command("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(X + "extra.AUTOPLAY", true));
		runStarted();
		await(() -> sent("DOWNLOADED") != null);
		assertEquals(uri, sent("DOWNLOADING").getStringExtra(FROM_URI));
		assertTrue(sent("DOWNLOADED").getBooleanExtra(X + "extra.AUTOPLAY", false));
		final String path = sent("DOWNLOADED").getStringExtra(TO_PATH);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));

		// A second download of a cached URI is answered with ALREADY_IN_CACHE and the stored path,
		// and no downloader is run.
		run(command("DOWNLOAD").putExtra(FROM_URI, uri));
		assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(TO_PATH));

		// With OVERWRITE the download runs again, and the test expects a path different from the
		// first one.
		run(command("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(X + "extra.OVERWRITE", true));
		runStarted();
		await(() -> sent("DOWNLOADED") != null);
		assertNotEquals(path, sent("DOWNLOADED").getStringExtra(TO_PATH));
	}

	@Test
	public void refusedDownloadsEndInError() throws Exception {
		startService();
		// The HTML page is refused by type and the missing file by status. The ERROR broadcast's
		// FILE extra must contain "text/html" or "404", as in FileDownloader's messages.
		for(String[] answer : new String[][]{{"/page.html", "text/html"}, {"/missing.mp3", "404"}}){
			final String uri = serve(answer[0]);
			run(command("DOWNLOAD").putExtra(FROM_URI, uri));
			runStarted();
			await(() -> sent("ERROR") != null);
			assertTrue(sent("ERROR").getStringExtra(X + "extra.FILE").contains(answer[1]));
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			// The server is stopped before the next pass because serve() replaces it.
			server.stop(0);
		}
		// An empty URI and a lost network both make download return false, and no service is
		// started.
		assertFalse(service.download("", false, false));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(U1, false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		startService();
		final String uri = serve("/held.mp3");
		run(command("DOWNLOAD").putExtra(FROM_URI, uri));
		final ServiceController<? extends Service> downloader = runStarted();
		final File file = new File(service.getFilePath(uri));
		// Waiting until bytes are on disk makes sure the cancel hits a transfer that is still
		// running.
		await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING && file.length() > 0);

		service.cancelDownload(uri);
		// The CANCEL intent goes to the same downloader instance, since only that instance holds
		// the running connection.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		await(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		startService();
		final File file = new File(app.getFilesDir(), "one");
		assertTrue(file.createNewFile());
		cache(U1, file.getPath());

		run(command("DELETE").putExtra(FROM_URI, U1));
		await(() -> sent("DELETED") != null);

		assertFalse(file.exists());
		assertEquals(U1, sent("DELETED").getStringExtra(FROM_URI));
		assertEquals(file.getPath(), sent("DELETED").getStringExtra(TO_PATH));
		assertFalse(service.isCached(U1));
		assertEquals(CacheStatus.READY, service.getStatus(U1));
	}

	@Test
	public void deleteOfAGoneUntrackedOrStuckFile() throws Exception {
		startService();
		// The file "gone" never exists. The delete still leaves U1 unavailable and READY at once,
		// with no DELETED broadcast.
		cache(U1, new File(app.getFilesDir(), "gone").getPath());
		run(command("DELETE").putExtra(FROM_URI, U1));
		assertNull(sent("DELETED"));
		assertFalse(service.isCached(U1));
		assertEquals(CacheStatus.READY, service.getStatus(U1));

		// Deleting an untracked URI must not start tracking it.
		run(command("DELETE").putExtra(FROM_URI, U2));
		assertFalse(service.isTracked(U2));

		// File.delete fails on a non-empty directory, so this delete must end as ERROR with that
		// path while the item stays cached.
		final File dir = new File(app.getFilesDir(), "full");
		assertTrue(new File(dir, "inside").mkdirs());
		cache(U2, dir.getPath());
		run(command("DELETE").putExtra(FROM_URI, U2));
		await(() -> sent("ERROR") != null);
		assertEquals(dir.getPath(), sent("ERROR").getStringExtra(X + "extra.FILE"));
		assertTrue(service.isCached(U2));
		assertNull(sent("DELETED"));
	}
}
