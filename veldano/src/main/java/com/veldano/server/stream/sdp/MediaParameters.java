/*
 * Parses a line into a payload type and a map of trimmed key/value pairs, and toString writes them
 * back out.
 */
package com.veldano.server.stream.sdp;

import java.util.HashMap;
import java.util.Map;

public class MediaParameters {

    public Map<String, String> parameters;

    public String payloadType = SDPStringDecryptor.decrypt("");

    public MediaParameters(String line){
        parameters = new HashMap<String, String>();
        // This local array shadows the field, so the map is reached as this.parameters. The limit
        // of 2 keeps the whole remainder in piece 1, and a line without the separator throws
        // ArrayIndexOutOfBoundsException.
        String[] parameters = line.split(SDPStringDecryptor.decrypt(""), 2);
        this.payloadType = parameters[0];
        String[] params = parameters[1].split(SDPStringDecryptor.decrypt(""));
        for(String param : params) {
            String[] paramDefn = param.split(SDPStringDecryptor.decrypt(""), 2);
            // Entries lacking a key/value separator are skipped, and a repeated key keeps its last
            // value.
            if (paramDefn.length >= 2) {
                String key = paramDefn[0].trim();
                String value = paramDefn[1].trim();
                this.parameters.put(key, value);
            }
        }
    }
    public MediaParameters() {
        parameters = new HashMap<String, String>();
    }

    public String toString() {
        if(parameters.isEmpty())
            return "";
        String parametersAsString = SDPStringDecryptor.decrypt("") + payloadType.trim() + SDPStringDecryptor.decrypt("");
        // HashMap iteration order is unspecified, so entries may come out in a different order
        // than they were parsed. Every entry, including the last, is followed by the separator.
        for(Map.Entry<String, String> eachEntry : parameters.entrySet()) {
            parametersAsString += "" + eachEntry.getKey() + SDPStringDecryptor.decrypt("") + eachEntry.getValue() + SDPStringDecryptor.decrypt("");
        }
        return parametersAsString;
    }
}
