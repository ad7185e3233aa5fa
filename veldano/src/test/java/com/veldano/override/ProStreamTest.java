/*
 * Starts the server once from classpath:veldano.xml, with red5.root at a temp directory and three
 * port properties set to 0. It finds the live application scope and registers a side-stream
 * factory that records each side stream it makes. Tests either publish or play through
 * StreamService as a client call would, or build RTSP-sourced streams from the
 * clientBroadcastStream bean. They then feed in synthetic AVC events and check subscriber
 * delivery, event handling, side-stream lifecycle, the group-of-pictures buffer and FLV recording.
 * Scope, factory and lists are static and shared, so each test uses its own stream names.
 */
package com.veldano.override;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.media.SourceType;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.plugin.Launcher;
import com.veldano.server.stream.dump.GroupOfPictures;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.io.ITag;
import org.red5.io.flv.impl.FLVReader;
import org.red5.server.api.IServer;
import org.red5.server.api.Red5;
import org.red5.server.api.plugin.IRed5Plugin;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scope.Scope;
import org.red5.server.stream.StreamService;

/**
 * Publishes through ProStream on the application of the launcher's config, as Red5's stream service does.
 */
public class ProStreamTest {

	/** Connection as an RTMP client's would be once connected to the scope; keeps what it is sent. */
	static class TestConnection extends RTMPConnection {
		/**
		 * Every packet sent to this connection, in order; video() reads it while a test polls for
		 * delivery.
		 */
		final List<Packet> written = new CopyOnWriteArrayList<Packet>();

		TestConnection(IScope scope) {
			// Passes the persistent type name in lower case and sets scope directly, as for a
			// client already connected to app.
			super(org.red5.server.api.IConnection.Type.PERSISTENT.name().toLowerCase());
			this.scope = (Scope) scope;
		}

		/**
		 * Keeps packets instead of encoding them, so tests can inspect each message.
		 */
		public void write(Packet out) {
			written.add(out);
		}

		public void writeRaw(IoBuffer out) {
		}

		protected void onInactive() {
		}

		@Override
		public boolean isConnected() {
			return true;
		}
	}

	/**
	 * Remembers the stream it was attached to and whether onRemove ran; onAttach always accepts.
	 */
	static class TestSideStream implements ISideStream {
		final String id;
		ProStream attached;
		boolean removed;

		TestSideStream(String id) {
			this.id = id;
		}

		public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
		}

		public String getId() {
			return id;
		}

		public boolean onAttach(ProStream sourceStream) {
			attached = sourceStream;
			return true;
		}

		public void onRemove() {
			removed = true;
		}

		public void onRecord(String filePath, boolean append) {
		}

		public void onActivate() {
		}

		public void onDeactivate() {
		}

		public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		}

		public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		}
	}

	/**
	 * Side streams in creation order; a test takes the last entry as the one for the stream it has
	 * just published.
	 */
	static final List<TestSideStream> created = new CopyOnWriteArrayList<TestSideStream>();

	static File root;

	static IScope app;

	// streams hold their connection weakly
	static final List<TestConnection> connections = new CopyOnWriteArrayList<TestConnection>();

	@BeforeClass
	public static void setUp() throws Exception {
		root = Files.createTempDirectory("prostream").toFile();
		System.setProperty("red5.root", root.getAbsolutePath());
		for (String port : new String[] { "rtsp.port", "websockets.port", "secondscreen.port" }) {
			System.setProperty(port, "0");
		}
		// Finds the global scope holding the live application on the started server, then resolves
		// that application's scope; every test publishes into app.
		IGlobalScope global = Launcher.start("classpath:veldano.xml").getBean(IServer.class).lookupGlobal("", "live");
		app = global.getContext().resolveScope(global, "live");
		// Registered before any test publishes, so every published stream gets a side stream named
		// after it plus -side.
		ProStream.addSideStreamFactory(new SideStreamFactory() {
			public ISideStream create(IScope scope, String name, ProStream parent) {
				TestSideStream side = new TestSideStream(name + "-side");
				created.add(side);
				return side;
			}
		});
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty("red5.root");
	}

	/** As an RTMP client's createStream and then publish or play call. */
	static TestConnection call(String name, boolean publish) {
		TestConnection conn = new TestConnection(app);
		connections.add(conn);
		// Makes conn the current thread's connection for the StreamService call below, and
		// reserves a stream id as createStream would.
		Red5.setConnectionLocal(conn);
		conn.setStreamId(conn.reserveStreamId());
		if (publish) {
			new StreamService().publish(name, "live");
		} else {
			new StreamService().play(name);
		}
		return conn;
	}

	static ProStream publish(String name) {
		TestConnection conn = call(name, true);
		// The id set in call locates the stream that publish created on that connection; the cast
		// fails unless that stream is a ProStream.
		return (ProStream) conn.getStreamById(conn.getStreamId());
	}

	/** A stream from an RTSP source: its event handlers run on the RTSP plug-in's executor. */
	static ProStream publishFromRtsp(String name) {
		// Source type, scope, connection and name are all set before start, and the connection is
		// kept in connections like those made by call.
		ProStream stream = (ProStream) app.getContext().getBean("clientBroadcastStream");
		stream.setSourceType(SourceType.RTSP);
		stream.setScope(app);
		TestConnection conn = new TestConnection(app);
		connections.add(conn);
		stream.setConnection(conn);
		stream.setPublishedName(name);
		stream.start();
		return stream;
	}

	/** FLV video body: frame type and AVC codec, AVC packet type (0 = configuration, 1 = NAL units), payload. */
	static VideoData avc(boolean key, int packetType, int timestamp) {
		// For example, key = true and packetType = 0 give the bytes 0x17, 0x00. Three zero
		// composition-time bytes and the same five payload bytes follow in every packet.
		IoBuffer data = IoBuffer.wrap(new byte[] { (byte) (key ? 0x17 : 0x27), (byte) packetType, 0, 0, 0, 1, 0x64, 0, 0x1f, (byte) 0xff });
		VideoData video = new VideoData(data);
		video.setTimestamp(timestamp);
		return video;
	}

	static GroupOfPictures gop(ProStream stream) throws Exception {
		// Reads the private gopBuffer field by reflection, so renaming that field in ProStream
		// breaks these tests.
		Field field = ProStream.class.getDeclaredField("gopBuffer");
		field.setAccessible(true);
		return (GroupOfPictures) field.get(stream);
	}

	static int frames(GroupOfPictures gop) {
		int frames = 0;
		for (Object event : gop) {
			if (event instanceof VideoData) {
				frames++;
			}
		}
		return frames;
	}

	@Test
	public void aLiveSubscriberGetsWhatIsPublished() throws Exception {
		ProStream stream = publish("live1");
		// publish must make this stream the broadcast scope's stream, and close must remove that
		// scope.
		assertTrue(app.getBroadcastScope("live1").getClientBroadcastStream() == stream);
		TestConnection subscriber = call("live1", false);
		// Sends a configuration packet and then a key frame; delivery is polled every 50 ms for up
		// to 5 s rather than checked at once.
		stream.dispatchEvent(avc(true, 0, 0));
		stream.dispatchEvent(avc(true, 1, 40));
		long end = System.currentTimeMillis() + 5000;
		while (video(subscriber) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(video(subscriber) > 0);
		stream.close();
		assertNull(app.getBroadcastScope("live1"));
	}

	static int video(TestConnection conn) {
		int video = 0;
		for (Packet packet : conn.written) {
			if (packet.getMessage() instanceof VideoData) {
				video++;
			}
		}
		return video;
	}

	@Test
	public void eachRtspStreamsHandlersGetAThread() throws Exception {
		publishFromRtsp("rtsp1");
		ProStream second = publishFromRtsp("rtsp2");
		final CountDownLatch delivered = new CountDownLatch(1);
		// Waits up to 5 s for the second stream's monitor to see the event while the first RTSP
		// stream is still running.
		second.getBroadcasterMonitor().addEventListener(event -> delivered.countDown());
		second.getBroadcaster().dispatchEvent(avc(true, 1, 0));
		assertTrue(delivered.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void anRtspStreamWithoutThePlugInRunsOnItsOwnExecutor() throws Exception {
		// The plug-in is removed for this test and re-registered in finally, so later tests still
		// find it.
		IRed5Plugin plugin = PluginRegistry.getPlugin("");
		PluginRegistry.unregister(plugin);
		try {
			ProStream stream = publishFromRtsp("rtsp3");
			final CountDownLatch delivered = new CountDownLatch(1);
			stream.getBroadcasterMonitor().addEventListener(event -> delivered.countDown());
			stream.getBroadcaster().dispatchEvent(avc(true, 1, 0));
			assertTrue(delivered.await(5, TimeUnit.SECONDS));
			stream.stop();
		} finally {
			PluginRegistry.register(plugin);
		}
	}

	@Test
	public void sideStreamsAreMadeOnStartAndRemovedOnStop() throws Exception {
		ProStream stream = publish("side");
		// The newest side stream belongs to this publish; the factory appended -side, hence the
		// key side-side.
		TestSideStream side = created.get(created.size() - 1);
		assertSame(stream, side.attached);
		assertSame(side, stream.getSideStream("side-side"));
		stream.stop();
		assertTrue(side.removed);
		assertNull(stream.getSideStream("side-side"));
	}

	@Test
	public void keyFramesFillTheBufferAndSaveAsRecordsAReadableFile() throws Exception {
		ProStream stream = publish("cam");
		GroupOfPictures gop = gop(stream);
		// A configuration packet, a key frame and two inter frames make one group of four video
		// events.
		stream.dispatchEvent(avc(true, 0, 0));
		stream.dispatchEvent(avc(true, 1, 0));
		stream.dispatchEvent(avc(false, 1, 40));
		stream.dispatchEvent(avc(false, 1, 80));
		// Red5 dispatches the stream's first metadata itself
		assertEquals(4, frames(gop));
		// a key frame after inter frames starts a new group
		stream.dispatchEvent(avc(true, 1, 120));
		assertEquals(1, frames(gop));
		// AVC key frames that follow key frames stay in the group
		stream.dispatchEvent(avc(true, 1, 160));
		stream.dispatchEvent(avc(true, 1, 200));
		assertEquals(3, frames(gop));

		// Recording starts with three key frames buffered. After stopRecording the buffer must be
		// empty, and the file must hold at least four video tags.
		stream.saveAs("cam-rec", false);
		assertTrue(stream.isRecording());
		stream.dispatchEvent(avc(false, 1, 240));
		stream.dispatchEvent(avc(true, 1, 280));
		stream.dispatchEvent(avc(false, 1, 320));
		stream.stopRecording();
		assertFalse(stream.isRecording());
		assertEquals(0, gop.size());

		// saveAs puts the file under webapps/live/streams of red5.root, with an .flv suffix.
		File file = new File(root, "webapps/live/streams/cam-rec.flv");
		assertTrue(file.exists());
		FLVReader reader = new FLVReader(file);
		int video = 0;
		while (reader.hasMoreTags()) {
			ITag tag = reader.readTag();
			assertNotNull(tag);
			// FLV tag type 9 marks video.
			if (tag.getDataType() == 9) {
				video++;
			}
		}
		reader.close();
		assertTrue("video tags: " + video, video >= 4);
		stream.stop();
	}

}
