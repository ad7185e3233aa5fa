/*
 * Extends Red5's ClientBroadcastStream so a published stream can pass through an optional media
 * process, be buffered by group of pictures for recording, feed side streams, and be watched by
 * background tasks. start() chooses a plugin or a private pool of four scheduled threads by source
 * type, creates two AMF event handlers plus the monitor and subscriber-state tasks, builds side
 * streams from the static factories, and then starts the parent; stop() tears these down in a
 * fixed order, and close() also ends recording and detaches the broadcast scope. Each event goes
 * through dispatchEvent, which counts video bytes and checks timestamp gaps. It then passes the
 * event either to the cauldron process or to finallyDispatchEvent, which buffers it in gopBuffer,
 * drains to the recorder at flush points and forwards it to consumers. The recording flag object
 * is the lock for recorder and gopBuffer work.
 */
package com.veldano.override;

import com.veldano.io.amf.AMFEventHandler;
import com.veldano.media.SourceType;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.cauldron.CauldronProcess;
import com.veldano.override.cauldron.IProcess;
import com.veldano.override.cauldron.MediaProcessor;
import com.veldano.override.cauldron.MediaProcessorAware;
import com.veldano.override.cauldron.ProcessConfiguration;
import com.veldano.override.cauldron.ProcessLoader;
import com.veldano.override.cauldron.brews.Potion;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.override.internal.StreamSubscriberState;
import com.veldano.override.internal.StreamSubscriberStateListener;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.dump.GroupOfPictures;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.server.BaseConnection;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventObservable;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IConsumer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProStream is an override of ClientBroadcastStream. It is used for event
 * monitoring, customized callbacks and other API exposure.
 * 
 */
public class ProStream extends ClientBroadcastStream implements IProStream {

	static Logger logger = LoggerFactory.getLogger(ProStream.class);

	/**
	 * A zero-length audio event built once and shared by every instance of the class.
	 */
	static AudioData emptyAudio = new AudioData(IoBuffer.allocate(0));

	/**
	 * Factories registered through addSideStreamFactory; start() asks each one for a side stream.
	 * Being static, the list is shared by all streams, and copy-on-write lets registration run
	 * while a start() is iterating it.
	 */
	private static List<SideStreamFactory> sideStreamFactories = new CopyOnWriteArrayList<SideStreamFactory>();

	/**
	 * Listeners that updateSubscriberState informs about subscriber counts; static, so every
	 * stream reports to the same list.
	 */
	private static List<StreamSubscriberStateListener> stateListeners = new CopyOnWriteArrayList<StreamSubscriberStateListener>();

	/**
	 * Creates a new executor as needed with size of 4
	 */
	private ScheduledExecutorService executor;

	/**
	 * Are we currently recording the stream?
	 */
	private AtomicBoolean recording = new AtomicBoolean(false);

	/**
	 * Created by saveAs and set back to null by stopRecording; read and written while holding the
	 * lock on recording.
	 */
	private StreamRecorder recorder;

	/**
	 * Holds events since the last flush point so that a recording can begin at a group of
	 * pictures; finallyDispatchEvent fills it and drains it into the recorder.
	 */
	private GroupOfPictures gopBuffer = new GroupOfPictures();

	volatile ProFileConsumer fileConsumer;

	/**
	 * Taken from the connection in setConnection, handed to side-stream factories in start, and
	 * set to null at the end of close.
	 */
	private IScope scope;

	/**
	 * Map of side streams
	 */
	private ConcurrentMap<String, ISideStream> sideStreams = new ConcurrentHashMap<String, ISideStream>();

	/**
	 * List of stream termination listeners
	 */
	private List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<ProStreamTerminationEventListener>();

	/**
	 * Timestamp of the previous RTMP event; while it is zero the gap check in dispatchEvent is
	 * skipped.
	 */
	private int lastTimestamp;

	/**
	 * Future of the SubscriberStateTask submitted in start; stop waits up to one second on it.
	 */
	private Future<?> stateTask;

	/**
	 * startProcessor builds a process only when both this and processConfiguration are set.
	 */
	private String processorClass;

	private ProcessConfiguration processConfiguration;

	/**
	 * While non-null, dispatchEvent sends every RTMP event here instead of to
	 * finallyDispatchEvent.
	 */
	CauldronProcess cauldronProcess;

	/**
	 * Compare-and-set on this flag means the body of start runs only when the stream is not
	 * started, and the body of stop runs only when it is.
	 */
	private AtomicBoolean started = new AtomicBoolean();

	/**
	 * Lets the body of close run a single time per instance.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	private Potion potion;

	/**
	 * Running total of video payload bytes, excluding the first five bytes of each packet;
	 * getAverageVideoBitrate divides it by the stream's age.
	 */
	private long videoBytes;

	/**
	 * Periodic MonitorTask handle, cancelled at the start of stop's teardown.
	 */
	Future<?> monitorTask;

	private AMFEventHandler receiverHandler;

	private AMFEventHandler broadcasterHandler;

	/**
	 * Read by start to decide whether tasks run on a named plugin or on this stream's own
	 * executor, so it must be set before start.
	 */
	private SourceType sourceType = SourceType.RTMP;

	private RTPCodecEnum rtcAudioCodec = RTPCodecEnum.OPUS;

	private RTPCodecEnum rtcVideoCodec = RTPCodecEnum.H264_PMODE1;

	/**
	 * Counts events reaching finallyDispatchEvent while gopBuffer exists; saveAs buffers metadata
	 * only once this is non-zero.
	 */
	private long packetCount;

	public static final NullSubscriberPipe NULL_SUBSCRIBER_PIPE = new NullSubscriberPipe();

	public static final IConsumer NULL_CONSUMER = new NullConsumer();

	/**
	 * Creates and throws an Exception if the backend plugin has not been
	 * determined to be ready for service.
	 * 
	 * @throws Exception
	 */
	public ProStream() throws Exception {
		// Construction fails with an exception while the plugin reports it is not ready, so no
		// instance exists before then.
		if (!VeldaNoPlugin.isReady()) {
			throw new Exception(MessageText.decode("")); //$NON-NLS-1$
		}
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		logger.info(MessageText.decode("")); //$NON-NLS-1$		
		// Only a call that finds started false runs the body; repeat calls just log.
		if (started.compareAndSet(false, true)) {
			VeldaNoPlugin plugin = null;
			// RTC and RTSP look up a plugin by name; any other source type gets a fresh pool of
			// four scheduled threads. If a lookup returns null, plugin stays null and the else
			// branch below supplies an executor.
			switch (sourceType) {
			case RTC:
				// use the WebRTC plugin			
				plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(MessageText.decode("")); //$NON-NLS-1$   			
				break;
			case RTSP:
				// use the RTSP plugin
				plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(MessageText.decode("")); //$NON-NLS-1$   			
				break;
			default:
				executor = Executors.newScheduledThreadPool(4);
				break;
			}

	        // The published name must be set before start, because trim is called on it directly.
	        String streamName = getPublishedName().trim();
			
			// Each handler is named from a format applied to the trimmed stream name.
			broadcasterHandler = new AMFEventHandler(String.format(MessageText.decode(""), streamName)); //$NON-NLS-1$  	
			receiverHandler = new AMFEventHandler(String.format(MessageText.decode(""), streamName)); //$NON-NLS-1$  
			
			MonitorTask monitorRunnable = new MonitorTask(this);
			SubscriberStateTask stateRunnable = new SubscriberStateTask(this);
			
			// With a plugin, all four tasks go to it; its scheduleTask takes 30 and 10 with units
			// defined by the plugin.
			if(plugin != null) {
				plugin.submitTask(broadcasterHandler);
				plugin.submitTask(receiverHandler);
				monitorTask = plugin.scheduleTask(monitorRunnable, 30, 10);
				stateTask = plugin.submitTask(stateRunnable);
			}
			else {
				// The executor may be absent when a plugin lookup failed, or shut down by an
				// earlier stop, so a new pool is made.
				if (executor == null || executor.isShutdown()) {
					executor = Executors.newScheduledThreadPool(4);
				}
				executor.submit(broadcasterHandler);
				executor.submit(receiverHandler);
				// First monitor run after 30 seconds, then one every 10 seconds.
				monitorTask = executor.scheduleAtFixedRate(monitorRunnable, 30, 10, TimeUnit.SECONDS);
				stateTask = executor.submit(stateRunnable);
			}

			// Create side streams from the registered factories.
			for (SideStreamFactory factory : sideStreamFactories) {
				// A factory that throws is logged and skipped, so the remaining factories still
				// run.
				try {
					ISideStream stream = factory.create(scope, streamName, this);
					// A null result means the factory offers no side stream for this stream.
					if (stream != null) {
						this.attachSideStream(stream.getId(), stream);
					}
				}
                catch (Exception ex) {
					logger.warn(MessageText.decode(""), ex); //$NON-NLS-1$	
				}
			}

			// The parent starts last, after handlers, tasks and side streams exist.
			super.start();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void stop() {
		// Runs only when started was true, and sets it to false, so a later start can run again.
		if (started.compareAndSet(true, false)) {
			try {
				// Try to terminate process first.
				if (cauldronProcess != null) {
					cauldronProcess.stop();
				}
				// Then continue with other terminations. 
				if (stateTask != null) {
					// Waits at most 1000 ms; a timeout or task failure throws into the catch
					// below, which logs only when debug logging is on, and teardown goes on either
					// way.
					stateTask.get(1000L, TimeUnit.MILLISECONDS);
				}
			} catch (Throwable t) {
				if (logger.isDebugEnabled()) {
					logger.warn(MessageText.decode(""), t); //$NON-NLS-1$	
				}
			}
	
			// Stop the monitoring job first
			monitorTask.cancel(true);

			// Notify the media processor listeners
			notifyProcessorStop();
			
			// Notify the termination listeners
	        notifyStreamStopped();
	
			// Close the event handlers
	        broadcasterHandler.close();
	        // Listeners are told of the stop before the handlers close.
	        receiverHandler.close();
			
	        // Remove all side streams.
	        if (!sideStreams.isEmpty()) {
				// Each side stream gets onRemove; a failure is logged and the loop moves to the
				// next one, and the map is emptied afterwards.
				for (Map.Entry<String, ISideStream> entry : sideStreams.entrySet()) {
					logger.info(MessageText.decode(""), entry); //$NON-NLS-1$	
					try {
						entry.getValue().onRemove();
						logger.info(MessageText.decode(""), entry); //$NON-NLS-1$	
		            }
	                catch (Throwable ex) {
						logger.warn(MessageText.decode(""), entry, ex); //$NON-NLS-1$	
		            }
				}
	            sideStreams.clear();
	        }
	        
	        // Only the non-plugin path creates an executor, so plugin-run tasks are not touched
	        // here.
	        if(executor != null) {
	            try {
	                // wait for tasks to finish
	                if (executor.awaitTermination(2, TimeUnit.SECONDS)) {
	                    logger.debug(MessageText.decode("")); //$NON-NLS-1$
	                } else {
	                    logger.debug(MessageText.decode("")); //$NON-NLS-1$
	                }
	            } catch (InterruptedException e) {
	            } 
	            //check for terminated status
	            if (!executor.isTerminated()) {
	                //use shutdown now to de-allocate other threads
	                List<Runnable> pending = executor.shutdownNow();
	                // shutdownNow returns tasks that were queued but never started; their count is
	                // logged, and each one at debug level.
	                if (pending != null) {
	                    logger.info(MessageText.decode(""), pending.size()); //$NON-NLS-1$
	                    if (logger.isDebugEnabled()) {
	                        for (Runnable r : pending) {
	                            logger.debug(MessageText.decode(""), r); //$NON-NLS-1$
	                        }
	                    }
	                }
	            }	    		
			}	
			// The parent stops last, once this class's resources are released.
			super.stop();			
		}
	}

    /** {@inheritDoc} */
	@Override
	public void setConnection(IStreamCapableConnection connection) {
		// The scope is read from the connection right after the parent stores it; a null
		// connection leaves the old scope in place.
		super.setConnection(connection);	
		// Grab the scope.
		if (connection != null) {
			this.scope = connection.getScope();
		}
		if (connection instanceof IConnectorShell) {
			// Connections that are connector shells do not get the parent's start notification.
			sendStartNotification = false;
		}
	}	
	
	/** {@inheritDoc} */
    public boolean attachSideStream(String id, ISideStream stream) {
        // Add the new side-stream.
        if (this.sideStreams.putIfAbsent(id, stream) == null) {
            // putIfAbsent returned null, so the id was free and this stream now holds it before
            // onAttach runs.
            logger.debug(LogText.decode(""), id); //$NON-NLS-1$	
			
            // Try to attach the side-stream.
            if (stream.onAttach(this)) {
                logger.debug(LogText.decode(""), this.publishedName, id); //$NON-NLS-1$	
                return true;
            }
            else {
                // onAttach refused, so the entry is removed and the id becomes free again; the
                // method returns false.
                logger.warn(LogText.decode(""), id); //$NON-NLS-1$	
                // Remove the side-stream again.
                this.sideStreams.remove(id);
            }
        }
		else {
            // The id is already taken; the existing stream stays and the new one gets no onAttach
            // call.
            logger.warn(LogText.decode(""), id); //$NON-NLS-1$	
        }
        return false;
    }

	/** {@inheritDoc} */
    public ISideStream removeSideStream(String id) {
        // Remove the side-stream.
        ISideStream stream = this.sideStreams.remove(id);
        // onRemove is called only for a stream that was really in the map; an unknown id returns
        // null.
        if (stream != null) {
			// Call its removal handler.
			stream.onRemove();
		}
        return stream;
    }

	/** {@inheritDoc} */
    public ISideStream getSideStream(String id) {
        // Go looking for the side-stream.
		ISideStream stream = null;
        // Matches on each stream's own getId rather than the map key and scans every entry, so if
        // several streams report the id the last one met wins; id must be non-null.
        for (Map.Entry<String, ISideStream> entry : this.sideStreams.entrySet()) {
            if (id.equals(entry.getValue().getId())) {
                stream = entry.getValue();
            }
        }      
        return stream;
    }

	/** {@inheritDoc} */
	public boolean isRecording() {
		return recording.get();
	}
	
	public void stopRecording() {
		// Holding the recording lock keeps finallyDispatchEvent from draining into the recorder
		// while it is being closed.
		synchronized (recording) {
            recording.set(false);
            if (recorder != null) {
            	// before closing the recorder, make sure we write out audio and video configs
                
                if (!gopBuffer.hasAudioConfig && gopBuffer.needAudioConfig) {
                	// Config frames are written only when the buffer needs one but has none, using
                	// the codec's current decoder configuration stamped with the buffer's first
                	// timestamp.
                	IAudioStreamCodec audioCodec = getCodecInfo().getAudioCodec();
                	if (audioCodec != null) {
                		IoBuffer conf = audioCodec.getDecoderConfiguration();
                		if (conf != null) {
							logger.debug(LogText.decode(""),audioCodec.getName()); //$NON-NLS-1$
                			AudioData confMessage = new AudioData(conf, true);
                			confMessage.setTimestamp((int)gopBuffer.firstTimestamp);
                			recorder.packetReceived(this, confMessage);
                		}
                	}
                }
                if (!gopBuffer.hasVideoConfig && gopBuffer.needsVideoConfig) {
                	IVideoStreamCodec videoCodec = getCodecInfo().getVideoCodec();
                	if (videoCodec != null) {
                		IoBuffer conf = videoCodec.getDecoderConfiguration();
                		if (conf != null) {
							logger.debug(LogText.decode(""), videoCodec.getName()); //$NON-NLS-1$
                			VideoData confMessage = new VideoData(conf, true);
                			confMessage.setTimestamp((int)gopBuffer.firstTimestamp);
                			recorder.packetReceived(this, confMessage);
                		}
                	}
                }
            	
            	// Passes -1 as the drain bound, where finallyDispatchEvent passes the current
            	// packet's timestamp.
            	gopBuffer.drainTo(recorder, -1, this);
            	gopBuffer.flushed(true);
            	gopBuffer.clear();
            	
                // The recorder is stopped and dropped, so the next saveAs creates a new one.
                recorder.stop();
                recorder = null;
 
            }
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Close only once.
		if (closed.compareAndSet(false, true)) {
			// close runs stop, stopRecording and the parent close in one try, so a failure in one
			// skips the ones after it before logging.
			logger.info(MessageText.decode(""), publishedName); //$NON-NLS-1$
			try {
				stop();
				stopRecording();
				super.close();
			}
            catch (Exception ex) {
				logger.warn(MessageText.decode(""), publishedName, ex); //$NON-NLS-1$
			}

			try {
				// Scope cleanup needs both the scope from setConnection and a live connection
				// reference.
				if (scope != null) {
					IStreamCapableConnection conn = this.getConnection();
					if (conn != null) {
						logger.debug(MessageText.decode(""), publishedName, conn.getSessionId()); //$NON-NLS-1$
						// Unregister the broadcast scope
						IBroadcastScope bsScope = scope.getBroadcastScope(publishedName);
						// The connection is cast to BaseConnection here; any exception in this
						// block is caught and logged below.
						if (bsScope != null) {
							((BaseConnection) conn).unregisterBasicScope(bsScope);

							// let the application adapter remove the broadcast scope
							IScopeHandler handler = scope.getHandler();
							// Only a MultiThreadedApplicationAdapter handler is asked to remove
							// the broadcast scope; the next check removes it directly if it is
							// still a child.
							if (handler instanceof MultiThreadedApplicationAdapter) {
								handler.removeChildScope(bsScope);
							}
							// remove scope if it exists still
							if (scope.hasChildScope(ScopeType.BROADCAST, getBroadcastStreamPublishName())) {
								scope.removeChildScope(bsScope);
							}
							bsScope.unsubscribe(getProvider());

							if (logger.isDebugEnabled() && scope.hasChildScope(ScopeType.BROADCAST, publishedName)) {
								logger.debug(MessageText.decode("")); //$NON-NLS-1$
							}
						}

						// Delete the Stream ID from the connection.
						Number streamId = conn.getStreamId();
						// Falls back to this stream's own id when the connection reports none.
						if (streamId == null) {
							streamId = getStreamId();
						}
						if (streamId != null) {
							conn.deleteStreamById(streamId);
						}
					} else {
						logger.info(MessageText.decode("")); //$NON-NLS-1$
					}
				} else {
					logger.debug(MessageText.decode("")); //$NON-NLS-1$
				}
			} catch (Exception ex) {
				logger.warn(MessageText.decode(""), publishedName, ex); //$NON-NLS-1$
			}

			// Cleared so the scope is not held after the stream is closed.
			scope = null;

			logger.debug(MessageText.decode(""), publishedName); //$NON-NLS-1$
		} else {
			logger.debug(MessageText.decode(""), publishedName); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the video bitrate average of the stream.
	 * 
	 * @return average_bitrate
	 */
	public double getAverageVideoBitrate() {
		// Age in seconds from creation time. Example: 1,250,000 video bytes after 10 s gives
		// 10,000,000 bits / 10 = 1,000,000 bits per second. With zero elapsed time the double
		// division gives Infinity, or NaN when no bytes were counted.
		double seconds = (System.currentTimeMillis() - this.getCreationTime()) / 1000.0;
		double bits = this.videoBytes * 8;
		return bits / seconds;
	}

	/** {@inheritDoc} */
	@Override
	public void dispatchEvent(IEvent event) {
		if (logger.isTraceEnabled()) {
			logger.trace(LogText.decode(""), getPublishedName(), event); //$NON-NLS-1$
		}

		// Events that are not IRTMPEvent go no further in this method, neither to the process nor
		// to consumers.
		if (event instanceof IRTMPEvent) {
			IRTMPEvent rtmpEvent = (IRTMPEvent) event;
	        if (rtmpEvent != null) { 
	            if (rtmpEvent instanceof VideoData) {
	                long bodySize = ((VideoData) rtmpEvent).getData().remaining();
                    // The first five bytes of each video packet are not counted: a packet with
                    // 1005 bytes remaining adds 1000, and one with five or fewer adds nothing.
                    if (bodySize > 5) {
                    	videoBytes += (bodySize - 5);    
                    }
	            }		
			
				// A jump of more than 1500 in either direction is only logged; last 4000 then 6000
				// gives a diff of 2000 and a debug line.
				if (lastTimestamp > 0) {
					int diff = rtmpEvent.getTimestamp() - lastTimestamp;
					if (Math.abs(diff) > 1500) {
						logger.debug(LogText.decode(""), new Object[] { lastTimestamp, rtmpEvent.getTimestamp(), rtmpEvent.getDataType() }); //$NON-NLS-1$
					}
				}
				lastTimestamp = rtmpEvent.getTimestamp();
			}
			
			// When a process exists it takes over forwarding, so finallyDispatchEvent is not
			// called from here for that event.
			if (cauldronProcess != null) {
				// Process the current event in the datastream.
				cauldronProcess.dispatchEvent(event);
			} 
			else {
				// Intercept the stream before it moves to the consumers. 
				finallyDispatchEvent(event);
			}
		}
	}

	/**
	 * Buffers the event for recording and passes it on to the consumers.
	 */
	public void finallyDispatchEvent(IEvent event) {
		if (gopBuffer != null) {
			// Counted before the canConsume check, so rejected events still count.
			packetCount++;
			try {
	            if (gopBuffer.canConsume((IRTMPEvent) event)) {
					// What copy returns is what gets buffered and recorded, while the original
					// event is what super.dispatchEvent sends to consumers.
					IStreamPacket packet = VeldaNoIO.copy((IStreamPacket) event);

					synchronized (recording) {
						// In the first group, when the first video packet arrives and the buffer
						// holds no video yet, the buffer is trimmed to that packet's timestamp.
						if (gopBuffer.firstGop && packet instanceof VideoData && gopBuffer.size() > 0 && !gopBuffer.hasVideo) {
							gopBuffer.trimTo(packet.getTimestamp());
							logger.warn(LogText.decode(""), packet.getTimestamp(), gopBuffer.size()); //$NON-NLS-1$
						}

						// Both flags are read before flushOn runs, so the checks below use the
						// values from before this flush point.
						boolean didWriteVidConfiguration = gopBuffer.didWriteVidConfiguration;
		                boolean didWriteAudConfiguration = gopBuffer.didWriteAudConfiguration;
						// A flush happens only when flushOn reports a flush point and the buffered
						// duration exceeds 25.
						if (gopBuffer.flushOn((IRTMPEvent) packet) && gopBuffer.getDuration() > 25) {
							// Draining needs both the flag and a recorder; otherwise the buffer is
							// just cleared so it does not grow without bound.
							if (recording.get() && recorder != null) {
								
								// If this dvr is starting mid-stream, and the previous gop's buffer had not
								// collected any configuration frames, write those out first
								if (!didWriteAudConfiguration && gopBuffer.needAudioConfig && !gopBuffer.hasAudioConfig) {
				                	IAudioStreamCodec audioCodec = getCodecInfo().getAudioCodec();
				                	if (audioCodec != null) {
				                		IoBuffer conf = audioCodec.getDecoderConfiguration();
				                		if (conf != null) {
											logger.debug(LogText.decode(""),audioCodec.getName()); //$NON-NLS-1$
				                			AudioData confMessage = new AudioData(conf, true);
				                			confMessage.setTimestamp((int)gopBuffer.firstTimestamp);
				                			recorder.packetReceived(this, confMessage);
				                		}
				                	}								
								}
								if (!didWriteVidConfiguration && gopBuffer.needsVideoConfig && !gopBuffer.hasVideoConfig) {
				                	IVideoStreamCodec videoCodec = getCodecInfo().getVideoCodec();
									logger.debug(LogText.decode(""), videoCodec); //$NON-NLS-1$
				                	if (videoCodec != null) {
				                		IoBuffer conf = videoCodec.getDecoderConfiguration();
				                		if (conf != null) {
											logger.debug(LogText.decode(""),videoCodec.getName()); //$NON-NLS-1$
				                			VideoData confMessage = new VideoData(conf, true);
				                			confMessage.setTimestamp((int)gopBuffer.firstTimestamp);
				                			recorder.packetReceived(this, confMessage);
				                		}
				                	}								
								}
								
								logger.debug(LogText.decode(""), new Object[] { gopBuffer.size(), gopBuffer.getDuration(), packet.getTimestamp() }); //$NON-NLS-1$
								gopBuffer.drainTo(recorder, packet.getTimestamp(), this);
							}
							else {
								// Flush the buffer in case we are not recording. 
								gopBuffer.clear();
							}
							// The buffer is told whether the flush went to a recording.
							gopBuffer.flushed(recording.get());
						}
		            }
					// The packet is added after any flush, so the packet that caused the flush
					// opens the next buffered group.
					gopBuffer.add((IRTMPEvent) packet);
				}
				else {
					logger.warn(LogText.decode("")); //$NON-NLS-1$
				}
			}
			catch (Exception ex) {
				// Buffering errors are logged and swallowed so the event still reaches consumers
				// below.
				logger.warn(LogText.decode(""), ex); //$NON-NLS-1$
			}
		}

	    // Reached whether or not buffering succeeded, and even when gopBuffer is null.
	    super.dispatchEvent(event);
	}

    /** {@inheritDoc} */
	@Override
	public Notify getMetaData() {
		Notify currentMeta = null;
		try {
			// Any exception from the parent or from setAction is swallowed, and whatever was
			// obtained is returned, possibly null.
			currentMeta = super.getMetaData();
			if (currentMeta != null) {
				// Correct the onMetaData message. 
				if (currentMeta.getAction() == null) {
					// Metadata without an action gets a default one before it is returned.
					currentMeta.setAction(MessageText.decode("")); //$NON-NLS-1$
				}
			}
		}
		catch (Exception ex) {
		}
		return currentMeta;
	}

	/** {@inheritDoc} */
    public void saveAs(String name, boolean isAppend) throws IOException {
		// Holds the recording lock so the recorder cannot be created or flagged while a flush or
		// stopRecording is in progress.
		synchronized (recording) {
            IStreamCapableConnection conn = this.getConnection();
            // No connection means no scope to record into, so the call fails before side streams
            // are touched.
            if (conn == null) {
            	throw new IOException(MessageText.decode("")); //$NON-NLS-1$
            }
            logger.debug(MessageText.decode(""), conn.getScope(), name, isAppend); //$NON-NLS-1$
			// Tell the side-streams to record as well if they can.
            for (Map.Entry<String, ISideStream> entry : sideStreams.entrySet()) {
                try {
                    // Side streams are told to record first; their failures are logged only when
                    // debug logging is on and do not stop the main recording.
                    entry.getValue().onRecord(name, isAppend);
                }
                catch (Exception ex) {
                	if (logger.isDebugEnabled()) {
                		logger.warn(MessageText.decode(""), ex); //$NON-NLS-1$
                	}
                }
            }			
            // If the stream is not being recorded then start to record it.
            if (recorder == null) {
            	// An existing recorder is kept as is, so a second saveAs does not replace the
            	// target name.
            	recorder = new StreamRecorder(this, conn.getScope(), name, isAppend);
            }
            else {
                logger.debug(MessageText.decode(""), name); //$NON-NLS-1$
            }
            if (recorder != null) {
				// Buffer the meta-data for the recording.
				if (packetCount != 0 && getMetaData() != null) {
					try {
						Notify meta = (Notify) VeldaNoIO.copy((IRTMPEvent) getMetaData());
						meta.setTimestamp(getCurrentTimestamp());
						logger.debug(MessageText.decode("")); //$NON-NLS-1$
						gopBuffer.add(meta);
					}
					catch (Exception ex) {
					}
				}
                // Start the recording.
                recording.set(true);                
            }
            else {
                logger.debug(MessageText.decode(""), name); //$NON-NLS-1$
            }
		}
    }

	final void notifyProcessorStart() {
		logger.info(LogText.decode("")); //$NON-NLS-1$
		// One try wraps the whole loop, so a listener that throws stops the rest from being
		// notified; the stop and error notifiers below behave the same way.
		try {
			for (MediaProcessorAware listener : MediaProcessor.listeners) {
				listener.streamProcessorStart(this);
			}
		}
        catch (Exception ex) {
        	logger.warn(LogText.decode(""), ex); //$NON-NLS-1$	
        }
	}

	private void notifyProcessorStop() {
		logger.info(LogText.decode("")); //$NON-NLS-1$
		try {
			for (MediaProcessorAware listener : MediaProcessor.listeners) {
				listener.streamProcessorStop(this);
			}
		}
        catch (Exception ex) {
        	logger.warn(LogText.decode(""), ex); //$NON-NLS-1$	
        }
	}

	private void notifyProcessorError(Exception error) {
		logger.info(MessageText.decode("")); //$NON-NLS-1$
		try {
			for (MediaProcessorAware listener : MediaProcessor.listeners) {
				listener.streamProcessorError(this, error);
			}
		}
        catch (Exception ex) {
        	logger.warn(MessageText.decode(""), ex); //$NON-NLS-1$	
        }
	}

	final void startProcessor() {
		logger.info(MessageText.decode(""), processorClass); //$NON-NLS-1$
		// Without both a class name and a configuration, nothing happens and events keep going
		// straight to finallyDispatchEvent.
		if (processorClass != null && processConfiguration != null) {
			try {
				IProcess processor = new ProcessLoader(processorClass);
				cauldronProcess = new CauldronProcess();
				cauldronProcess.setProStream(this);
				cauldronProcess.setMediaProcessor(processor);
				cauldronProcess.setConfiguration(processConfiguration);
				// open receives the configuration values and its result is stored on the process
				// as its decoder process id.
				cauldronProcess.decoderProcessId = processor.open(
						processConfiguration.processFramerate,
						processConfiguration.processBitrate,
						processConfiguration.processType,
						processConfiguration.processTiming,
						processConfiguration.processFormat,
						processConfiguration.processReturnType);
				// The potion is set only after open succeeds.
				cauldronProcess.setPotion(potion);
			} catch (Exception e) {
				// On failure the process is dropped so events fall back to finallyDispatchEvent,
				// and processor listeners get the error.
				logger.warn(MessageText.decode(""), e); //$NON-NLS-1$
				// Drop the process
				cauldronProcess = null;
				// Notify processor listeners
				notifyProcessorError(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addStreamListener(IStreamListener listener) {
		// Add metadata when listener is added if there is any.
		if (getMetaData() != null) {
			// A new listener first receives metadata stamped with the current timestamp; failures
			// here are ignored so the listener is still added.
			try {
				Notify meta = (Notify) VeldaNoIO.copy((IRTMPEvent) getMetaData());
				meta.setTimestamp(getCurrentTimestamp());
				logger.debug(MessageText.decode("")); //$NON-NLS-1$
				listener.packetReceived(this, meta);
			}
			catch (Exception ex) {
			}
		}
		// Send the codec configurations if available.
		IStreamCodecInfo codecInfo = this.getCodecInfo();
		if (codecInfo != null) {
			// Video decoder configuration is sent next, then audio, each stamped with the current
			// timestamp and only when the codec provides one.
			IoBuffer avcConfig = (codecInfo.getVideoCodec() != null) ? codecInfo.getVideoCodec().getDecoderConfiguration() : null;
			if (avcConfig != null) {
				int currentTime = getCurrentTimestamp();
				VideoData videoConfig = new VideoData(avcConfig, false);
				videoConfig.setTimestamp(currentTime);
				logger.debug(MessageText.decode("")); //$NON-NLS-1$
				listener.packetReceived(this, videoConfig);
			}
			IoBuffer aacConfig = (codecInfo.getAudioCodec() != null) ? codecInfo.getAudioCodec().getDecoderConfiguration() : null;
			if (aacConfig != null) {
				int currentTime = getCurrentTimestamp();
				AudioData audioConfig = new AudioData(aacConfig, false);
				audioConfig.setTimestamp(currentTime);
				logger.debug(MessageText.decode("")); //$NON-NLS-1$
				listener.packetReceived(this, audioConfig);
			}
		}
		// The listener is handed to the parent only after these catch-up packets are sent.
		super.addStreamListener(listener);
    }

	/**
	 * @param processConfiguration the processConfiguration to set
	 */
	public void setProcessConfiguration(ProcessConfiguration processConfiguration) {
		this.processConfiguration = processConfiguration;
	}

	/**
	 * @return the processor for the stream
	 */
	public String getProcessorClass() {
		return processorClass;
	}

	/**
	 * @param processorClass 
	 */
	public void setProcessorClass(String processorClass) {
		this.processorClass = processorClass;
	}

	/**
	 * Configuration for processing class.
	 * @param potion key/value pairs
	 */
	public void setPotion(Potion potion) {
		this.potion = potion;
		// Also pushes the new potion into a running process so it applies without a restart.
		if (cauldronProcess != null) {
			cauldronProcess.setPotion(potion);
		}
	}

	/**
	 * @return the potion
	 */
	public Potion getPotion() {
		return potion;
	}

    /** {@inheritDoc} */
	public String getBroadcastStreamPublishName() {
	    return getPublishedName();
	}

    /**
     * Notify all stream termination event listeners that the stream has stopped broadcasting.
     */
    private void notifyStreamStopped() {		
		logger.info(MessageText.decode("")); //$NON-NLS-1$
		terminationListeners.forEach(listener -> {
            try {
            	// Each listener is removed before it is called, so a later stop does not notify it
            	// again; the copy-on-write list lets forEach keep going over its snapshot.
            	terminationListeners.remove(listener);
                listener.streamStopped(this);
            }
            catch (Exception ex) {
            	logger.warn(LogText.decode(""), listener, ex); //$NON-NLS-1$	
            }
		});
    }
    
    /**
     * Provide state change update notification after statistic fetch.
     */
    final void updateSubscriberState() {
    	IStreamCapableConnection conn = this.getConnection();
    	// If dummy connection then ignore this.
    	if (!(conn instanceof IConnectorShell)) {
    		// Stop publishing if no longer connected.
	    	if (!conn.isConnected()) {
	    		// A non-shell connection that is no longer connected closes the stream, and no
	    		// state update is sent.
	    		try {
					logger.debug(LogText.decode(""));					 //$NON-NLS-1$
		    		this.close();
	    		}
	    		catch (Throwable t) {
	    			logger.warn(LogText.decode(""), t); //$NON-NLS-1$	
	    		}
	    		return;
	    	}
    	}
    	else {
			logger.debug(LogText.decode("")); //$NON-NLS-1$
    	}	    	

    	// Listeners get a weak reference so they do not keep a closed stream in memory.
    	WeakReference<ProStream> src = new WeakReference<>(this);
    	// The state is built from the statistics' active subscriber count.
    	StreamSubscriberState state = StreamSubscriberState
				.build(this.getStatistics().getActiveSubscribers());
    	stateListeners.forEach(listener -> {
			listener.update(src, state);
		});		    	    	
    }    
    
	/**
     * Adds a termination event listener to listen to stream end.
     * @param listener
     */
    public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
        // Listeners are dropped after their first stop notification, so they must register again
        // to hear a later one.
        terminationListeners.add(listener);
    }
    
	/**
	 * Adds a SideStreamFactory.
	 *
	 * @param factory
	 *            The factory to add.
	 */
	public static void addSideStreamFactory(SideStreamFactory factory) {
		// Affects only streams started after the call, since factories are read in start.
		sideStreamFactories.add(factory);
	}
	
	/**
	 * Adds a stream state listener.
	 *
	 * @param listener
	 */
    public static void addStateListener(StreamSubscriberStateListener listener) {
    	stateListeners.add(listener);
    }

	/**
	 * The broadcaster handler is exposed under two interfaces, as observable here and as
	 * dispatcher below; both return null before start.
	 */
	public IEventObservable getBroadcasterMonitor() {
		return broadcasterHandler;	
	}
	
	public IEventDispatcher getBroadcaster() {
		return broadcasterHandler;	
	}	

	/**
	 * Same pattern for the receiver handler: dispatcher here, observable below.
	 */
	public IEventDispatcher getReceiverMonitor() {
		return receiverHandler;		
	}

	public IEventObservable getReceiver() {
		return receiverHandler;		
	}	
	
	/** {@inheritDoc} */
	public SourceType getSourceType() {	
		return sourceType;
	}
	
	/** {@inheritDoc} */
	public void setSourceType(SourceType sourceType) {	
		// Read only in start, so changing it later does not move tasks already running.
		this.sourceType = sourceType;
	}
	
	/** {@inheritDoc} */
	public RTPCodecEnum getRtcAudioCodec() {
		return rtcAudioCodec;
	}

	/** {@inheritDoc} */
	public void setRtcAudioCodec(RTPCodecEnum rtcAudioCodec) {
		this.rtcAudioCodec = rtcAudioCodec;
	}

	/** {@inheritDoc} */
	public RTPCodecEnum getRtcVideoCodec() {
		return rtcVideoCodec;
	}

	/** {@inheritDoc} */
	public void setRtcVideoCodec(RTPCodecEnum rtcVideoCodec) {
		this.rtcVideoCodec = rtcVideoCodec;
	}
}
