/*
 * Turns a data notify message into an ID3v2.4 tag. createID3FromRTMPMessage unwraps the RTMP
 * message and passes Notify bodies to createID3FromNotify. That method reads an AMF string key,
 * checks it against knownKeys, and decodes the value after it into a map, switching to AMF3 when
 * the stream signals it; an array, map, JSON string or other object can each become that map.
 * Album, date, and an optional album artist and title are copied from the map, and selected values
 * become TIT3 subtitle frames. Unknown keys and empty maps give null and a warning gated through
 * StreamLogger.
 */
package com.veldano.io.id3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.veldano.server.util.StreamLogger;
import com.veldano.util.JSONConverter;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.object.DataTypes;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;

/**
 * Builds an ID3 tag from the metadata carried by a notify event.
 *
 */
public class ID3Creator {

    private static Logger log = Red5LoggerFactory.getLogger(ID3Creator.class, ID3CreatorStrings.text(""));

    /**
     * Key names accepted by createID3FromNotify; a notify whose first string is not in this list
     * never produces a tag.
     */
    private static final List<String> knownKeys = new StringList();

    /**
     *
     * @param message the RTMP Message for ID3 creation
     * @return the ID3 Tag if present
     */
    public static ID3v24Tag createID3FromRTMPMessage(RTMPMessage message) {
        IRTMPEvent ev = message.getBody();
        // Only a Notify body is parsed; any other event type is logged at debug level and the
        // method returns null.
        if (ev instanceof Notify) {
            return createID3FromNotify((Notify) ev);
        } else {
            log.debug(ID3CreatorStrings.text(""));
        }
        return null;
    }

    public static ID3v24Tag createID3FromNotify(Notify notify) {
        ID3v24Tag id3Tag = null;
        // ensure the buffer has some data
        IoBuffer data = notify.getData();
        // Guarded so the hex encoding of the whole backing array is only done when debug logging
        // is enabled.
        if (log.isDebugEnabled()) {
            log.debug(ID3CreatorStrings.text(""), Hex.encodeHexString(data.array()));
        }
        // An empty buffer skips all parsing, and the method returns null.
        if (data.hasRemaining()) {
            Input input = new Input(data);
            // debugging
            byte dataType = input.readDataType();
            log.debug(ID3CreatorStrings.text(""), dataType);
            // 4 = string
            if (dataType == DataTypes.CORE_STRING) {
                // string contained within the notify
                String metaKey = input.readString();
                // A key not in knownKeys goes to the final else branch, which may warn but never
                // builds a tag.
                if (knownKeys.contains(metaKey)) {
                    // type of metadata object
                    dataType = input.readDataType();
                    // -17 switches to amf3
                    if (dataType == DataTypes.CORE_SWITCH) {
                        log.debug(ID3CreatorStrings.text(""));
                        // make a new input based on amf3
                        input = new org.red5.io.amf3.Input(data);
                        ((org.red5.io.amf3.Input) input).enforceAMF3();
                        // Read again through the AMF3 reader, so the switch below sees the type of
                        // the value itself rather than the switch marker.
                        dataType = input.readDataType();
                    }
                    log.debug(ID3CreatorStrings.text(""), dataType);
                    // Starts empty, so a JSON string that is not an object leaves it empty and
                    // leads to the warning branch.
                    Map<Object, Object> map = new HashMap<>();
                    switch (dataType) {
                        // array
                        case DataTypes.CORE_ARRAY:
                            Object array = input.readArray(Object[].class);
                            // For example, a dense array of "a" and "b" becomes the map {0="a",
                            // 1="b"}, with Integer keys.
                            if (array instanceof Object[]) {
                                // a dense array: each value keyed by its index
                                Object[] values = (Object[]) array;
                                for (int i = 0; i < values.length; i++) {
                                    map.put(i, values[i]);
                                }
                            } else {
                                // Any result from readArray that is not an Object[] is cast to a
                                // map directly.
                                map = (Map<Object, Object>) array;
                            }
                            log.debug(ID3CreatorStrings.text(""), map);
                            break;
                        // map
                        case DataTypes.CORE_MAP:
                            // An AMF map is used as decoded, with its own keys.
                            map = (Map<Object, Object>) input.readMap();
                            log.debug(ID3CreatorStrings.text(""), map.toString());
                            break;
                        // json string
                        case DataTypes.CORE_STRING:
                            String json = input.readString();
                            log.debug(ID3CreatorStrings.text(""), json);
                            JsonElement jsonElement = new JsonParser().parse(json);
                            if (jsonElement.isJsonObject()) {
                                JsonObject jsonObject = jsonElement.getAsJsonObject();
                                Set<Entry<String, JsonElement>> jsonSet = jsonObject.entrySet();
                                for (Entry<String, JsonElement> jsonElementEntry : jsonSet) {
                                    JsonElement value = jsonElementEntry.getValue();
                                    // Primitive JSON values are stored in string form, so the
                                    // number 5 becomes "5"; nested objects and arrays go through
                                    // JSONConverter.get.
                                    map.put(jsonElementEntry.getKey(), value.isJsonPrimitive() ? value.getAsString() : JSONConverter.get(value));
                                }
                            }
                            break;
                        default:
                            log.debug(ID3CreatorStrings.text(""));
                            // attempt to read an object
                            map = (Map<Object, Object>) input.readObject();
                            log.debug(ID3CreatorStrings.text(""), map.toString());

                    }

                    // An empty map, for example from a JSON array or an empty JSON object,
                    // produces no tag and only a warning.
                    if (!map.isEmpty()) {
                        //get the current connection
                        IConnection conn = Red5.getConnectionLocal();
                        // id3 tag for the metadata
                        ID3v24Tag id3v24Tag = new ID3v24Tag();

                        // album, defaults to the scope name
                        String album = (String) map.get(ID3CreatorStrings.text(""));
                        // The value is cast to String; a missing or empty album falls back to the
                        // scope name.
                        if (album == null || album.isEmpty()) {
                            album = conn != null ? conn.getScope().getName() : ID3CreatorStrings.text("");
                        }
                        id3v24Tag.setAlbum(album);

                        // album artist, only when given
                        String albumArtist = (String) map.get(ID3CreatorStrings.text(""));
                        // Album artist and title are set only when present and non-empty, so those
                        // frames are otherwise left unset.
                        if (albumArtist != null && !albumArtist.isEmpty()) {
                            id3v24Tag.setAlbumArtist(albumArtist);
                        }

                        // date, defaults to the current time
                        String creationTime = (String) map.get(ID3CreatorStrings.text(""));
                        // Without a supplied time, the current time is formatted in a fixed zone
                        // and pattern; a new SimpleDateFormat is made per call rather than sharing
                        // that non-thread-safe class.
                        if (creationTime == null || creationTime.isEmpty()) {
                            TimeZone tz = TimeZone.getTimeZone(ID3CreatorStrings.text(""));
                            DateFormat df = new SimpleDateFormat(ID3CreatorStrings.text(""));
                            df.setTimeZone(tz);
                            creationTime = df.format(new Date());

                        }
                        id3v24Tag.setDate(creationTime);

                        // title, only when given
                        String title = (String) map.get(ID3CreatorStrings.text(""));
                        if (title != null && !title.isEmpty()) {
                            id3v24Tag.setTitle(title);
                        }

                        // Make subtitles
                        Set<String> subTitleTags = new HashSet<>();

                        // for one particular notify key, add the parameter value or a fallback entry
                        if (ID3CreatorStrings.text("").equals(metaKey)) {
                            // def is the fallback text used when either of the two map values is
                            // absent.
                            String def = ID3CreatorStrings.text("");
                            @SuppressWarnings("unchecked")
                            Map<Object, Object> parameters = (Map<Object, Object>) map.get(ID3CreatorStrings.text(""));
                            // A Number parameter is turned into its string form, so numeric and
                            // string parameters format the same way.
                            if (parameters != null && parameters.containsKey(ID3CreatorStrings.text(""))) {
                                Object tmp = parameters.get(ID3CreatorStrings.text(""));
                                String jpgBase64 = (tmp instanceof Number) ? ((Number) tmp).toString() : (String) tmp;
                                log.debug(ID3CreatorStrings.text(""), jpgBase64);
                                subTitleTags.add(String.format(ID3CreatorStrings.text(""), jpgBase64));
                            } else {
                                // otherwise build the entry from two map values
                                subTitleTags.add(String.format(ID3CreatorStrings.text(""), Objects.toString(map.get(ID3CreatorStrings.text("")), def), Objects.toString(map.get(ID3CreatorStrings.text("")), def)));
                            }
                        }

                        // only the one selected key is turned into a subtitle entry
                        for (Entry<Object, Object> entry : map.entrySet()) {
                            // Keys can be non-strings, such as Integer indices from a dense array,
                            // so they are compared in string form; index 0 becomes "0".
                            String key = entry.getKey().toString();
                            if (!ID3CreatorStrings.text("").equals(key)) {
                                continue;
                            }
                            Object value = entry.getValue();
                            // Numbers are passed to the format as doubles, so an integer 3 is
                            // formatted from 3.0.
                            if (value instanceof Number) {
                                Number num = (Number) value;
                                subTitleTags.add(String.format(ID3CreatorStrings.text(""), key, num.doubleValue()));
                                log.debug(ID3CreatorStrings.text(""), key, num);
                            } else if (value instanceof Boolean) {
                                Boolean bool = (Boolean) value;
                                subTitleTags.add(String.format(ID3CreatorStrings.text(""), key, bool));
                                log.debug(ID3CreatorStrings.text(""), key, bool);
                            } else {
                                // Anything else, including null, goes through String.valueOf, so a
                                // null value is formatted as "null".
                                String str = String.valueOf(value);
                                subTitleTags.add(String.format(ID3CreatorStrings.text(""), key, str));
                                log.debug(ID3CreatorStrings.text(""), key, str);
                            }
                        }
                        // The TIT3 frame set is added to the tag only when at least one entry
                        // exists; the set has already collapsed identical entries.
                        if (!subTitleTags.isEmpty()) {
                            if (log.isDebugEnabled()) {
                                log.debug(ID3CreatorStrings.text(""), subTitleTags);
                            }
                            // The frame set is put in the tag before frames are added, and frames
                            // then go into that same object.
                            ID3v2FrameSet subtitles = new ID3v2FrameSet("TIT3");
                            id3v24Tag.getFrameSets().put(subtitles.getId(), subtitles);
                            // Each entry gets its own frame: the UTF-8 marker is prefixed as a
                            // char and the whole string is encoded together.
                            for (String str : subTitleTags) {
                                // each entry its own subtitle text frame: the UTF-8 encoding byte, then the text
                                subtitles.addFrame(new ID3v24Frame(subtitles.getId(), ((char) EncodedText.TEXT_ENCODING_UTF_8 + str).getBytes(StandardCharsets.UTF_8)));
                            }
                        }
                        // update the id3 tag
                        id3Tag = id3v24Tag;
                    } else {
                        // log this as a warning
                        String metaKeyName = ID3CreatorStrings.text("") + metaKey;
                        // Goes through StreamLogger.logStream with a name built from the key and a
                        // 60000L argument, so the decision to warn is made per key.
                        if (StreamLogger.logStream(metaKeyName, 60000L)) {
                            log.warn(ID3CreatorStrings.text(""));
                        }
                    }
                } else {
                    // log this as a warning
                    String metaKeyName = ID3CreatorStrings.text("") + metaKey;
                    // The same per-key gate, here for keys not in knownKeys; the key itself is
                    // passed to the warning.
                    if (StreamLogger.logStream(metaKeyName, 60000L)) {
                        log.warn(ID3CreatorStrings.text(""), metaKey);
                    }
                }
            }
        }
        // null whenever any check above failed, otherwise the tag built from the map.
        return id3Tag;
    }
}
