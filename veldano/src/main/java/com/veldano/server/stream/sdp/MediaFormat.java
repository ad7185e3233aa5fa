/*
 * Holds one media format as payload type, encoding, clock rate and an optional channel count. The
 * format is parsed from a line and written back as text by toString or asCopy.
 */
package com.veldano.server.stream.sdp;

public class MediaFormat {
    public String payloadType;
    public String encoding;
    public String clockRate;
    public String numChannels = "";

    public double getScale() {
        // Gives seconds per clock tick. A clockRate of "90000" gives about 1.11e-5 and "0" gives
        // Infinity, while null or non-numeric text throws.
        double clock = Double.valueOf(clockRate);
        return 1/clock;
    }

    public MediaFormat() {
    }

    public MediaFormat(String line) {
        String[] parameters = line.split(SDPStringDecryptor.decrypt(""));
        this.payloadType = parameters[0];
        // The second piece holds the encoding, the clock rate and an optional channel count. Fewer
        // than two pieces at either split throws ArrayIndexOutOfBoundsException.
        String[] encodingParams = parameters[1].split(SDPStringDecryptor.decrypt(""));
        this.encoding = encodingParams[0];
        this.clockRate = encodingParams[1];
        if (encodingParams.length > 2) {
            this.numChannels = encodingParams[2];
        }
    }

    public String toString() {
        return SDPStringDecryptor.decrypt("") + this.payloadType + SDPStringDecryptor.decrypt("") + this.encoding + SDPStringDecryptor.decrypt("") + this.clockRate + ((this.numChannels.length() == 0) ? "" : (SDPStringDecryptor.decrypt("") + this.numChannels));
    }

    public String asCopy() {
        // Builds the same text as toString, minus the leading piece that toString puts first.
        return this.payloadType + SDPStringDecryptor.decrypt("") + this.encoding + SDPStringDecryptor.decrypt("") + this.clockRate + ((this.numChannels.length() == 0) ? "" : (SDPStringDecryptor.decrypt("") + this.numChannels));
    }
}
