/*
 * Static helpers for Red5 live streams. They look up a published stream's broadcast scope by name
 * to attach or detach listeners, read its metadata and build an SDP session description, and they
 * describe stream files through the parser chosen by file extension. Metadata notifies are decoded
 * into maps by parseMetaData, which getMetaData uses, and scrubMetaData turns such a map into
 * short text. The copy methods duplicate RTMP events and packets, and the remaining methods log
 * through one shared logger, which saveException also uses as the lock while writing stack traces
 * to files.
 */
package com.veldano.server.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veldano.override.event.ProAMFAudioData;
import com.veldano.override.event.ProAMFVideoData;
import com.veldano.server.stream.parser.AVCFileParser;
import com.veldano.server.stream.parser.IVeldaNoParser;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.MediaFormat;
import com.veldano.server.stream.sdp.MediaParameters;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.iharder.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.codec.IStreamCodecInfo;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.DataTypes;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.Aggregate;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.IStreamData;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;

@SuppressWarnings({
        "rawtypes",
        "unchecked"
})
public class VeldaNoIO {

    // Shared by every method here, and also the monitor that saveException holds.
    private static Logger logger = Red5LoggerFactory.getLogger(VeldaNoIO.class, ConnStrings.decodeString(""));

    // Serializes the key and then the map into an auto-expanding buffer that starts at 128 bytes,
    // so larger maps grow it; the resulting notify is always given stream id 1.
    public static Notify createNotify(String key, Map<Object, Object> data) {
        IoBuffer body = IoBuffer.allocate(128);
        body.setAutoExpand(true);
        Output output = new Output(body);
        output.writeString(key);
        output.writeMap(data);
        // Flip sets the limit to the written length and the position back to 0; without it the
        // notify would read from the end of its data.
        output.buf().flip();
        Notify notify = new Notify(output.buf());
        notify.setHeader(new Header());
        notify.setAction(key);
        notify.getHeader().setStreamId(1);
        // notify data type
        notify.getHeader().setDataType(Constants.TYPE_NOTIFY);
        return notify;
    }

    // Logs and returns when no broadcast scope has this name; it also does nothing, without
    // logging, when the scope has no client stream or the listener is null.
    public static void addStreamDataListener(IScope scope, String id, IStreamListener listener) {
        IBroadcastScope bs = scope.getBroadcastScope(id);
        if (bs == null) {
            logger.debug(ConnStrings.decodeString(""), id, scope.getContextPath());
            return;
        }
        IClientBroadcastStream clbs = bs.getClientBroadcastStream();
        if (clbs != null && listener != null) {
            clbs.addStreamListener(listener);
        }
    }

    // Mirror of addStreamDataListener, with the same silent cases for a missing scope, stream or
    // listener.
    public static void removeStreamDataListener(IScope scope, String id, IStreamListener listener) {
        IBroadcastScope bs = scope.getBroadcastScope(id);
        if (bs == null) {
            logger.debug(ConnStrings.decodeString(""), id, scope.getContextPath());
            return;
        }
        IClientBroadcastStream clbs = bs.getClientBroadcastStream();
        if (clbs != null && listener != null) {
            clbs.removeStreamListener(listener);
        }
    }

    // Returns null when the scope, its client stream or its metadata notify is missing, or when
    // the parsed map is empty; otherwise it returns the parsed map.
    public static Map<Object, Object> getMetaData(IScope scope, String id) {
        IBroadcastScope bs = scope.getBroadcastScope(id);
        if (bs == null) {
            logger.debug(ConnStrings.decodeString(""), id, scope.getContextPath());
            return null;
        }
        IClientBroadcastStream clbs = bs.getClientBroadcastStream();
        if (clbs == null) {
            logger.debug(ConnStrings.decodeString(""), id, scope.getContextPath());
            return null;
        }
        Map<Object, Object> data = null;
        Notify notify = clbs.getMetaData();
        if (notify != null) {
            // The metadata buffer may already have been read, so it is rewound before parsing from
            // its start.
            notify.getData().rewind();
            data = VeldaNoIO.parseMetaData(notify);
            // Only the early return of parseMetaData for a notify without data gives an empty map,
            // because every other path adds the metadata type entry.
            if (data.isEmpty()) data = null;
        }
        return data;
    }

    /**
     * Parsers of the raw stream file formats.
     */
    private static final IVeldaNoParser[] parsers = { new AVCFileParser() };

    /**
     * Creates the session description of a live stream from its codec configurations and metadata.
     *
     * @param scope scope of the stream
     * @param name published name
     * @return session description, or null if no such stream is published
     */
    public static SessionDescription createSDP(IScope scope, String name) {
        // A stream is described only while it is published and has codec information; the video
        // and audio tracks are each added only when that codec has a decoder configuration.
        IBroadcastScope bs = scope.getBroadcastScope(name);
        IClientBroadcastStream clbs = (bs != null) ? bs.getClientBroadcastStream() : null;
        if (clbs == null || clbs.getCodecInfo() == null) {
            logger.debug("No live stream {} in {}", name, scope.getContextPath());
            return null;
        }
        SessionDescription sdp = new SessionDescription();
        // May set null metadata, since getMetaData returns null in several cases.
        sdp.setMetadata(getMetaData(scope, name));
        IStreamCodecInfo info = clbs.getCodecInfo();
        if (info.getVideoCodec() != null && info.getVideoCodec().getDecoderConfiguration() != null) {
            // AVC decoder configuration record after the five byte FLV video header
            IoBuffer conf = info.getVideoCodec().getDecoderConfiguration().asReadOnlyBuffer();
            // Offset 11 is the five header bytes plus the version, profile, compatibility, level,
            // length-size and SPS-count bytes of the record, so it lands on the 16-bit length of
            // the first SPS.
            conf.position(11);
            // IoBuffer reads big-endian by default, so length bytes 0x00 0x19 give a 25 byte SPS.
            byte[] sps = new byte[conf.getUnsignedShort()];
            conf.get(sps);
            // Skips the PPS count; exactly one SPS and one PPS are read, so any further parameter
            // sets in the record are left out of the description.
            conf.get();
            byte[] pps = new byte[conf.getUnsignedShort()];
            conf.get(pps);
            // Video tracks use a 90000 clock and an empty channel count.
            SDPTrack track = addTrack(sdp, SessionDescription.VIDEO, AVCFileParser.FOUR_CC, 90000, "");
            track.parameters.parameters.put(ConnStrings.decodeString(""), ConnStrings.decodeString(""));
            // Bytes 1 to 3 of the SPS, after its NAL header byte, become six lowercase hex digits,
            // so 0x42 0xC0 0x1E gives 42c01e.
            track.parameters.parameters.put(ConnStrings.decodeString(""), Hex.encodeHexString(Arrays.copyOfRange(sps, 1, 4)));
            // Both parameter sets go in Base64, SPS first, joined by one separator string.
            track.parameters.parameters.put(ConnStrings.decodeString(""), Base64.encodeBytes(sps) + ConnStrings.decodeString("") + Base64.encodeBytes(pps));
        }
        if (info.getAudioCodec() != null && info.getAudioCodec().getDecoderConfiguration() != null) {
            // AAC audio specific config after the two byte FLV audio header
            IoBuffer conf = info.getAudioCodec().getDecoderConfiguration().asReadOnlyBuffer();
            conf.position(2);
            // Everything after the two header bytes is kept as the config; it must hold at least
            // two bytes for the reads below.
            byte[] setup = new byte[conf.remaining()];
            conf.get(setup);
            // The four-bit sampling index spans the low three bits of the first byte and the top
            // bit of the second; for 0x12 0x10 that is (2 << 1) | 0 = 4, which selects
            // AAC_SAMPLERATES[4] as the clock rate.
            int rate = AAC.AAC_SAMPLERATES[((setup[0] & 0x07) << 1) | ((setup[1] >> 7) & 0x01)];
            // The channel count is bits 3 to 6 of the second byte, so 0x10 gives (0x10 & 0x78) >>
            // 3 = 2.
            SDPTrack track = addTrack(sdp, SessionDescription.AUDIO, ConnStrings.decodeString(""), rate, String.valueOf((setup[1] & 0x78) >> 3));
            // The full config is passed on as hex, so 0x12 0x10 becomes 1210.
            track.parameters.parameters.put(ConnStrings.decodeString(""), Hex.encodeHexString(setup));
        }
        return sdp;
    }

    // Builds one track, registers it with the session and appends its announcement, format and
    // parameters elements in that order, all three carrying the payload type obtained once from
    // getDynamicPayloadId; callers fill the parameter map after it returns.
    private static SDPTrack addTrack(SessionDescription sdp, String content, String encoding, int clockRate, String numChannels) {
        SDPTrack track = new SDPTrack();
        track.controls.add(ConnStrings.decodeString(""));
        track.setSession(sdp);
        sdp.tracks.add(track);
        track.announcement = new MediaAnnouncement();
        track.announcement.payloadType = String.valueOf(sdp.getDynamicPayloadId());
        track.announcement.content = content;
        track.announcement.port = ConnStrings.decodeString("");
        track.announcement.transport = ConnStrings.decodeString("");
        sdp.addElement(track.announcement);
        track.format = new MediaFormat();
        track.format.payloadType = track.announcement.payloadType;
        track.format.encoding = encoding;
        track.format.clockRate = String.valueOf(clockRate);
        track.format.numChannels = numChannels;
        sdp.addElement(track.format);
        track.parameters = new MediaParameters();
        track.parameters.payloadType = track.announcement.payloadType;
        sdp.addElement(track.parameters);
        return track;
    }

    /**
     * Creates the session description of a stream file through the parser of its file extension.
     *
     * @param scope scope of the stream
     * @param resource stream file
     * @return session description, or null if the file is missing or no parser reads it
     */
    public static SessionDescription createSDP(IScope scope, Resource resource) {
        // A null or nonexistent resource gives null before any parser is tried.
        if (resource == null || !resource.exists()) {
            logger.debug("No stream file {}", resource);
            return null;
        }
        String filename = resource.getFilename();
        // The extension is the text after the last dot, or empty when there is none, so a.b.XYZ
        // gives XYZ; matching below ignores case.
        String extension = filename.lastIndexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.') + 1);
        // The first parser listing the extension decides the result, even if it returns null;
        // later parsers are not tried.
        for (IVeldaNoParser parser : parsers) {
            for (String parserExtension : parser.getFileExtensions()) {
                if (parserExtension.equalsIgnoreCase(extension)) {
                    try {
                        // An IOException, such as a resource that cannot be resolved to a file, is
                        // logged and gives null.
                        return parser.createSDP(resource.getFile());
                    } catch (IOException e) {
                        logger.warn("Stream file {} is not a file", resource, e);
                        return null;
                    }
                }
            }
        }
        logger.debug("No parser for stream file {}", resource);
        return null;
    }

    // Decodes a notify body laid out as a type name followed by one value, in AMF0 or after a
    // switch marker in AMF3, into a map, drops unwanted entries and adds the type name under a
    // fixed key. The notify's action is renamed to the decoded type name when they differ, and its
    // buffer is rewound at the end.
    public static Map parseMetaData(Notify notify) {
        Map<Object, Object> metaData = new HashMap<Object, Object>();
        // Returns a new empty map without touching the notify when there is nothing to read.
        if (notify == null || notify.getData() == null) {
            return metaData;
        }
        String command = notify.getAction();
        IoBuffer buf = notify.getData();
        Input input = new Input(buf);
        // Skips the type marker of the name string before reading the name.
        input.readDataType();
        String metaType = input.readString();
        if (!metaType.equals(command)) {
            notify.setAction(metaType);
        }
        logger.debug(ConnStrings.decodeString(""), metaType);
        // The marker of the value decides which branch below decodes it.
        byte type = input.readDataType();
        if (type == DataTypes.CORE_SWITCH) {
            // switch to AMF3 decoding
            logger.debug(ConnStrings.decodeString(""));
            // The AMF3 reader continues on the same buffer from the current position, and the
            // value's marker is read anew.
            input = new org.red5.io.amf3.Input(buf);
            ((org.red5.io.amf3.Input) input).enforceAMF3();
            type = input.readDataType();
        }
        switch (type) {
            case DataTypes.CORE_MAP:
                // The decoded map replaces the empty one, so the later removals and the added type
                // entry apply to it.
                metaData = (Map<Object, Object>) input.readMap();
                logger.debug(ConnStrings.decodeString(""), metaData.toString());
                break;
            case DataTypes.CORE_OBJECT:
                Object reference = input.readObject();
                // A list becomes a map keyed by index, so [a, b] gives {0=a, 1=b}.
                if (reference instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> list = (ArrayList<Object>) reference;
                    metaData = new HashMap<Object, Object>();
                    for (int i = 0; i < list.size(); i++) {
                        metaData.put(i, list.get(i));
                    }
                } else {
                    metaData = (Map<Object, Object>) reference;
                }
                logger.debug(ConnStrings.decodeString(""), metaData);
                break;
            case DataTypes.CORE_ARRAY:
                // Dense arrays are also keyed by index; anything else is taken as a map.
                Object array = input.readArray(Object[].class);
                if (array instanceof Object[]) {
                    for (int i = 0; i < ((Object[]) array).length; i++) {
                        metaData.put(i, ((Object[]) array)[i]);
                    }
                } else {
                    // an AMF3 array with named entries comes as a map
                    metaData = (Map<Object, Object>) array;
                }
                logger.debug(ConnStrings.decodeString(""), metaData);
                break;
            case DataTypes.CORE_STRING:
                String meta = input.readString();
                logger.debug(ConnStrings.decodeString(""), meta);
                // JSON text is parsed, and only a top-level object yields entries: primitives keep
                // their string value and nested values their JSON text, so {"w":640,"t":{}} gives
                // w=640 and t={}.
                JsonElement jsonElement = new JsonParser().parse(meta);
                if (jsonElement.isJsonObject()) {
                    Set<Map.Entry<String, JsonElement>> set = jsonElement.getAsJsonObject().entrySet();
                    for (Map.Entry<String, JsonElement> entry : set) {
                        metaData.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
                    }
                }
                break;
            // Any other marker leaves the map empty apart from the type entry added at the end.
            default: //unknown type
                logger.debug(ConnStrings.decodeString(""), type);
                break;
        }
        if (logger.isDebugEnabled()) logger.debug(ConnStrings.decodeString(""), metaData);
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entry set would fail.
        List<Object> removalList = new ArrayList<Object>();
        Set<Map.Entry<Object, Object>> metaSet = metaData.entrySet();
        for (Map.Entry<Object, Object> entry : metaSet) {
            Object val = entry.getValue();
            // Entries with a null value, or whose trimmed text contains either of two marker
            // strings, are removed.
            if (val == null) {
                removalList.add(entry.getKey());
                continue;
            }
            String value = val.toString().trim();
            if (value.indexOf(ConnStrings.decodeString("")) > -1 || value.indexOf(ConnStrings.decodeString("")) > -1) {
                removalList.add(entry.getKey());
            }
        }
        for (Object key : removalList) {
            metaData.remove(key);
        }
        // Rewinds so that later readers, such as another parse, start from the beginning.
        notify.getData().rewind();
        // Added after the removal pass, so this entry is present in every result that reaches
        // here.
        metaData.put(ConnStrings.decodeString(""), metaType);
        return metaData;
    }

    // Appends at most eight formatted key and value pairs in the map's iteration order, skipping
    // null values and two excluded keys; the limit counts only appended pairs, so ten eligible
    // entries give eight.
    public static String scrubMetaData(Map<?, ?> meta) {
        StringBuffer buffer = new StringBuffer();
        int limit = 8;
        for (Map.Entry<?, ?> entry : meta.entrySet()) {
            String key = entry.getKey().toString().trim();
            String value = entry.getValue() == null ? null : entry.getValue().toString().trim();
            if (value != null && !key.equals(ConnStrings.decodeString("")) && !key.equals(ConnStrings.decodeString(""))) {
                buffer.append(String.format(ConnStrings.decodeString(""), key, value));
                if (--limit <= 0) break;
            }
        }
        return buffer.toString();
    }

    // Chooses a shallow copy when the data buffer is read-only or has no backing array: the
    // two-argument constructors take the same buffer, and the header clone, source type, source
    // and timestamp are set by hand. Otherwise the type's deepCopy or duplicate is used. The event
    // must carry a non-null data buffer, and an event of any other type must be a Notify when a
    // duplicate is taken.
    public static IRTMPEvent copy(IRTMPEvent event) throws ClassNotFoundException, IOException {
        IRTMPEvent copy = null;
        byte dataType = event.getDataType();
        IoBuffer buffer = ((IStreamData) event).getData();
        boolean useLazyCopy = (buffer.isReadOnly() || !buffer.hasArray());
        switch (dataType) {
            case Constants.TYPE_AUDIO_DATA:
                if (useLazyCopy) {
                    copy = new ProAMFAudioData(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        // The header is cloned so later changes to the copy's header fields leave
                        // the source's header alone.
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    //deep audio copy
                    copy = ProAMFAudioData.deepCopy((AudioData) event);
                }
                break;
            case Constants.TYPE_VIDEO_DATA:
                if (useLazyCopy) {
                    copy = new ProAMFVideoData(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    //deep video copy
                    copy = ProAMFVideoData.deepCopy((VideoData) event);
                }
                break;
            case Constants.TYPE_AGGREGATE:
                if (useLazyCopy) {
                    copy = new Aggregate(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    copy = ((Aggregate) event).duplicate();
                }
                break;
            default: //this should catch all other types like invoke, metadata, etc
                if (useLazyCopy) {
                    //copy the bytes into a new non-pooled notify
                    byte[] dst = new byte[buffer.remaining()];
                    buffer.get(dst);
                    buffer.rewind();
                    copy = new Notify(IoBuffer.wrap(dst));
                    //set the action on the copy
                    if (event instanceof Notify) {
                        ((Notify) copy).setAction(((Notify) event).getAction());
                    }
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    copy = ((Notify) event).duplicate();
                }
                break;
        }
        return copy;
    }

    // Works like copy(IRTMPEvent) but returns the packet itself when it has no data, and rewinds
    // the buffer first, so a byte copy takes the whole buffer from position 0. The default branch
    // requires a Notify.
    public static IStreamPacket copy(IStreamPacket packet) throws ClassNotFoundException, IOException {
        IRTMPEvent copy = null;
        byte dataType = packet.getDataType();
        IoBuffer buffer = ((IStreamData) packet).getData();
        if (buffer == null) {
            return packet;
        }
        buffer.rewind();
        boolean useLazyCopy = (buffer.isReadOnly() || !buffer.hasArray());
        switch (dataType) {
            case Constants.TYPE_AUDIO_DATA:
                if (useLazyCopy) {
                    IRTMPEvent event = (AudioData) packet;
                    copy = new ProAMFAudioData(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    //deep audio copy
                    copy = ProAMFAudioData.deepCopy((AudioData) packet);
                }
                break;
            case Constants.TYPE_VIDEO_DATA:
                if (useLazyCopy) {
                    IRTMPEvent event = (VideoData) packet;
                    copy = new ProAMFVideoData(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    //deep video copy
                    copy = ProAMFVideoData.deepCopy((VideoData) packet);
                }
                break;
            case Constants.TYPE_AGGREGATE:
                if (useLazyCopy) {
                    IRTMPEvent event = (Aggregate) packet;
                    copy = new Aggregate(buffer, true);
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    copy = ((Aggregate) packet).duplicate();
                }
                break;
            default: //this should catch all other types like invoke, metadata, etc
                IRTMPEvent event = (Notify) packet;
                String action = null;
                // The action is read before branching so either path can use it; only the
                // byte-copy branch sets it explicitly on the new notify.
                if (packet instanceof Notify) {
                    action = ((Notify) event).getAction();
                }
                if (useLazyCopy) {
                    //copy the bytes into a new non-pooled notify
                    byte[] dst = new byte[buffer.remaining()];
                    buffer.get(dst);
                    buffer.rewind();
                    copy = new Notify(IoBuffer.wrap(dst));
                    if (action != null) {
                        //set the action on the copy
                        ((Notify) copy).setAction(action);
                    }
                    Header header = event.getHeader();
                    if (header != null) {
                        copy.setHeader(header.clone());
                    }
                    copy.setSourceType(event.getSourceType());
                    copy.setSource(event.getSource());
                    copy.setTimestamp(event.getTimestamp());
                } else {
                    copy = ((Notify) event).duplicate();
                }
                break;
        }
        return (IStreamPacket) copy;
    }

    // Messages carry the caller's class name and text through one format string.
    public static void error(Class<?> cls, String log) {
        logger.error(ConnStrings.decodeString(""), cls.getName(), log);
    }

    public static void trace(Class<?> cls, String log) {
        logger.trace(ConnStrings.decodeString(""), cls.getName(), log);
    }

    public static void debug(Class<?> cls, String log) {
        logger.debug(ConnStrings.decodeString(""), cls.getName(), log);
    }

    public static void error(Object log) {
        logger.error(log.toString());
    }

    public static void trace(String log) {
        if (logger.isTraceEnabled()) {
            logger.trace(log);
        }
    }

    public static void debug(String log) {
        if (logger.isDebugEnabled()) {
            logger.debug(log);
        }
    }

    // Let callers skip building costly messages when the level is off.
    public static boolean isTrace() {
        return logger.isTraceEnabled();
    }

    public static boolean isDebug() {
        return logger.isDebugEnabled();
    }

    // Writes the exception's stack trace and a closing string to a new file named from a prefix,
    // the session id when there is a session, and the current time in milliseconds. The lock on
    // the shared logger makes concurrent calls write one at a time. Failures to create or open the
    // file are logged and printed, never rethrown.
    public static void saveException(Exception e, IoSession ioSession) {
        synchronized (logger) {
            File excFile = null;
            if (ioSession != null) {
                excFile = new File(ConnStrings.decodeString("") + ioSession.getId() + ConnStrings.decodeString("") + System.currentTimeMillis());
            } else {
                excFile = new File(ConnStrings.decodeString("") + System.currentTimeMillis());
            }
            try {
                // The return value is ignored, so an existing file of the same name is still
                // opened and overwritten by the PrintStream.
                excFile.createNewFile();
                try {
                    PrintStream ps = new PrintStream(excFile);
                    e.printStackTrace(ps);
                    ps.append(ConnStrings.decodeString(""));
                    ps.flush();
                    ps.close();
                } catch (FileNotFoundException err) {
                    logger.error(ConnStrings.decodeString(""));
                    err.printStackTrace();
                }
            } catch (IOException err) {
                logger.error(ConnStrings.decodeString(""));
                err.printStackTrace();
            }
        }
    }

}
