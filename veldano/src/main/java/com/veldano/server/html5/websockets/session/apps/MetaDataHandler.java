/*
 * Bridges a live stream's meta data to a websockets client. start() derives an application name
 * and a stream name from the session's websockets context path, looks up the matching broadcast
 * scope in each global scope of the server, sends any meta data already stored for the stream as a
 * JSON payload, and registers the handler as a stream data listener. After that, packetReceived
 * turns each Notify packet on the stream into a JSON payload that carries the notification's
 * action and its properties. Both paths type each property value the same way and write through
 * the connection held in the shared session attributes, skipping the write when that connection is
 * null.
 */
package com.veldano.server.html5.websockets.session.apps;

import com.google.gson.JsonObject;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Iterator;
import java.util.Map;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.Notify;
import org.slf4j.Logger;

/**
 * Stream listener that forwards a stream's meta data to a websockets session.
 */
public class MetaDataHandler implements IStreamListener {
    /**
     * Logger
     */
    protected static Logger log = Red5LoggerFactory.getLogger(MetaDataHandler.class);

    /**
     * Attributes of the websockets session
     */
    private WebsocketsSessionAttributes attributes;

    /**
     * Ctor
     * @param attributes
     */
    public MetaDataHandler(WebsocketsSessionAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the attributes
     */
    public WebsocketsSessionAttributes getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(WebsocketsSessionAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Executes the registration and action handling for meta data.
     */
    public void start() {
        Iterator<IGlobalScope> scopes = Websockets.getRed5Server().getGlobalScopes();
        String websocketsContextPath = attributes.getWebsocketsContextPath();
        // streamName starts as the tail from the last marker, marker included. Its first character
        // is removed only after appName is cut, because appName's end is found with lastIndexOf on
        // the unstripped tail.
        String streamName = websocketsContextPath.substring(websocketsContextPath.lastIndexOf(StringCipher.decrypt("")));
        String nameStr = websocketsContextPath.substring(websocketsContextPath.lastIndexOf(StringCipher.decrypt("")) + 1);
        // appName begins 9 characters past the start of the first marker in nameStr and ends where
        // the last occurrence of the stream tail begins; if the end index falls before the begin
        // index, substring throws StringIndexOutOfBoundsException.
        String appName = nameStr.substring(nameStr.indexOf(StringCipher.decrypt("")) + 9, nameStr.lastIndexOf(streamName));
        // drop the leading character
        streamName = streamName.substring(1);
        log.debug(StringCipher.decrypt(""), appName, streamName);
        IScope appScope = null;
        // Every global scope that has a child with the app name is examined, so the handler can be
        // registered on more than one application scope.
        while (scopes.hasNext()) {
            IGlobalScope gscope = scopes.next();
            // check for app scope
            if (gscope.hasChildScope(appName)) {
                log.debug(StringCipher.decrypt(""), appName);
                IScope actual = gscope.getScope(appName);
                IBroadcastScope streamScope = actual.getBroadcastScope(streamName);
                // A global scope whose app lacks this broadcast scope is skipped without
                // registering the listener.
                if (streamScope == null) {
                    log.debug(StringCipher.decrypt(""), streamName, gscope.getContextPath());
                    continue;
                }
                log.debug(StringCipher.decrypt(""), streamName);
                // Meta data is fetched before registering, so the session receives values already
                // stored for the stream ahead of later notifications; a null result sends nothing.
                Map<?, ?> metaData = VeldaNoIO.getMetaData(actual, streamName);
                log.debug(StringCipher.decrypt(""), metaData);
                if (metaData != null) {
                    // metadata is available
                    JsonObject payload = new JsonObject();
                    payload.addProperty(StringCipher.decrypt(""), StringCipher.decrypt(""));
                    JsonObject value = new JsonObject();
                    for (Map.Entry<?, ?> entry : metaData.entrySet()) {
                        Object key = entry.getKey();
                        String val = String.valueOf(entry.getValue());
                        // Each value is typed by its text: a numeric string that also matches the
                        // decimal pattern becomes a Double, a numeric string containing the marker
                        // stays a string, any other numeric string becomes an Integer, and
                        // non-numeric text stays a string.
                        if (isNumeric(val)) {
                            if (isDecimal(val)) {
                                value.addProperty(String.valueOf(key), Double.valueOf(val));
                            } else if (val.indexOf(StringCipher.decrypt("")) > -1) {
                                value.addProperty(String.valueOf(key), val);
                            } else {
                                value.addProperty(String.valueOf(key), Integer.valueOf(val));
                            }
                        } else {
                            value.addProperty(String.valueOf(key), val);
                        }
                    }
                    payload.add(StringCipher.decrypt(""), value);
                    log.debug(StringCipher.decrypt(""), String.valueOf(attributes));
                    // this payload is what is used for notification
                    if (attributes.getConnection() != null) {
                        attributes.getConnection().writeToSession(payload);
                    }
                }
                // Registration happens whether or not meta data was found, so later notifications
                // still reach the session.
                VeldaNoIO.addStreamDataListener(actual, streamName, this);
            }
        }
    }

    /**
     * Registered stream listener for stream packets relating to notifications and events 
     * 
     * @param stream        Stream
     * @param packet        Stream packet
     */
    @Override
    public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
        // Only Notify packets are handled; every other packet type is ignored.
        if (packet instanceof Notify) {
            Notify ev = (Notify) packet;
            // get the name of the notification
            String action = ev.getAction();
            // create json property with name for method of call
            JsonObject payload = new JsonObject();
            payload.addProperty(StringCipher.decrypt(""), action);
            log.debug(StringCipher.decrypt(""), action);
            try {
                // Parsing and value conversion share one try block: any exception, for instance
                // NumberFormatException from Integer.valueOf on a value outside int range, is
                // logged as a warning and that notification is not sent.
                Map<?, ?> props = VeldaNoIO.parseMetaData(ev);
                JsonObject value = new JsonObject();
                for (Map.Entry<?, ?> entry : props.entrySet()) {
                    Object key = entry.getKey();
                    String val = String.valueOf(entry.getValue());
                    if (isNumeric(val)) {
                        if (isDecimal(val)) {
                            value.addProperty(String.valueOf(key), Double.valueOf(val));
                        } else if (val.indexOf(StringCipher.decrypt("")) > -1) {
                            value.addProperty(String.valueOf(key), val);
                        } else {
                            value.addProperty(String.valueOf(key), Integer.valueOf(val));
                        }
                    } else {
                        value.addProperty(String.valueOf(key), val);
                    }
                }
                payload.add(StringCipher.decrypt(""), value);
                // this payload is what is used for notification
                if (attributes.getConnection() != null) {
                    attributes.getConnection().writeToSession(payload);
                }
            } catch (Exception ex) {
                log.warn(StringCipher.decrypt(""), ex);
            }
        }
    }

    /**
     * Returns whether or not this is a number
     * 
     * @param subject          Numeric subject
     * @return numeric pattern match
     */
    private static boolean isNumeric(String subject) {
        // String.matches tests the whole string, not a substring; callers test isNumeric first and
        // call isDecimal only when it passes.
        return subject.matches(StringCipher.decrypt(""));
    }

    /**
     * Returns whether or not this is a decimal number
     * 
     * @param subject       Arithmetic subject
     * @return  decimal pattern match
     */
    private static boolean isDecimal(String subject) {
        return subject.matches(StringCipher.decrypt(""));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash depends on attributes alone, matching equals, so handlers built from equal
        // attributes hash alike; null attributes contribute 0, giving 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality requires the exact same class and equal attributes, with two null attributes
        // counted as equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MetaDataHandler other = (MetaDataHandler) obj;
        if (attributes == null) {
            if (other.attributes != null)
                return false;
        } else if (!attributes.equals(other.attributes))
            return false;
        return true;
    }

}
