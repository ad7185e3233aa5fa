package com.veldano.server.stream.util.restreamer;

import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtp.RTPStreamPacket;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;
import com.veldano.server.stream.sdp.SessionDescriptionProtocolDecoder;
import com.veldano.server.stream.util.TimeStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.Base64;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.ClientBroadcastStream;

public class RTSPCameraClient implements Runnable {

  private static final int NAL_TYPE_SLICE = 1;

  private static final int NAL_TYPE_IDR = 5;

  private static final int NAL_TYPE_FU_A = 28;

  private static int BIT_7_MASK = 0x80;

  private static int BIT_6_MASK = 0x40;

  private static int BIT_5_MASK = 0x20;

  private static int BIT_4_MASK = 0x10;

  private static int BIT_3_MASK = 0x08;

  private static int BIT_2_MASK = 0x04;

  private static int BIT_1_MASK = 0x02;

  private static int BIT_0_MASK = 0x01;

  private static int NRI_MASK = BIT_7_MASK | BIT_6_MASK | BIT_5_MASK;

  private static int NAL_TYPE_MASK = BIT_4_MASK | BIT_3_MASK | BIT_2_MASK | BIT_1_MASK | BIT_0_MASK;

  private static final int[] SAMPLE_RATES = {};

  private String host = ConnectorShell.StringCipher.decode("");

  private int port = 554;

  private String contextPath = "";

  private String streamName = ConnectorShell.StringCipher.decode("");

  private Socket socket;

  private OutputStream output;

  private long sequence = 0;

  private int parseState = 0;

  private int contentLength = 0;

  private Map<String, String> headers = new HashMap<>();

  private byte[] spsBytes;

  private byte[] ppsBytes;

  private List<byte[]> fragments = new ArrayList<>();

  private volatile boolean running = true;

  private boolean configSent = false;

  private SessionDescriptionProtocolDecoder sdpDecoder;

  private SessionDescription sessionDescription;

  private SDPTrack videoTrack;

  private SDPTrack audioTrack;

  private String trackControl;

  private byte[] configBuffer;

  private long lastTimestamp;

  private byte[] fragmentBuffer = null;

  private int fragmentOffset = 0;

  private int fragmentSize;

  private long lastPacketTime;

  private boolean started;

  private byte[] audioConfig;

  private volatile ConcurrentLinkedQueue<MediaPacket> packetQueue = new ConcurrentLinkedQueue<>();

  private TimeStream videoClock = new TimeStream(TimeUnit.MILLISECONDS, 90000L);

  private TimeStream audioClock;

  private ClientHandler clientHandler;

  private boolean hasVideo;

  private boolean hasAudio;

  private List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

  private ClientBroadcastStream associatedStream;

  public void addErrorListener(ErrorListener listener) {
    this.errorListeners.add(listener);
  }

  public void removeErrorListener(ErrorListener listener) {
    this.errorListeners.remove(listener);
  }

  private String buildUrl() {
    if (contextPath != null && contextPath.length() > 0) {
      return ConnectorShell.StringCipher.decode("") + host + ConnectorShell.StringCipher.decode("")
          + contextPath + ConnectorShell.StringCipher.decode("") + streamName;
    }
    return ConnectorShell.StringCipher.decode("") + host + ConnectorShell.StringCipher.decode("") + streamName;
  }

  /**
   * Sets up request for video.
   */
  protected void setupVideo() throws IOException {

    String videoRef = "";
    for (SDPTrack track : sessionDescription.tracks) {
      if (track.announcement.content.toLowerCase()
          .equals(ConnectorShell.StringCipher.decode(""))) {
        hasVideo = true;
        for (Map.Entry me : track.announcement.attributes.entrySet()) {
          if (((String) me.getKey()).equals(ConnectorShell.StringCipher.decode(""))) {
            videoRef = (String) me.getValue();
          }
        }
      }
    }

    if (!hasVideo) {
      return;
    }

    if (videoRef.toLowerCase().startsWith(ConnectorShell.StringCipher.decode(""))) {

      output.write((ConnectorShell.StringCipher.decode("") + videoRef
          + ConnectorShell.StringCipher.decode("")
          + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
    } else {

      output.write((ConnectorShell.StringCipher.decode("") + buildUrl() + ConnectorShell.StringCipher.decode("") + videoRef
          + ConnectorShell.StringCipher.decode("")
          + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
    }
    output.flush();

    String response = "";
    int data;
    while ((data = this.socket.getInputStream().read()) != -1) {
      response += String.valueOf((char) data);
      if (response.indexOf(ConnectorShell.StringCipher.decode("")) > -1) {
        String trimmed = response.trim();
        parseHeader(trimmed);
        if (trimmed.length() == 0) {

          break;
        }
        response = "";
      }
    }
  }

  /**
   * Sets up request for audio.
   */
  protected void setupAudio() throws IOException {

    String audioRef = "";
    for (SDPTrack track : sessionDescription.tracks) {
      if (track.announcement.content.toLowerCase()
          .equals(ConnectorShell.StringCipher.decode(""))) {
        hasAudio = true;
        for (Map.Entry me : track.announcement.attributes.entrySet()) {
          if (((String) me.getKey()).equals(ConnectorShell.StringCipher.decode(""))) {
            audioRef = (String) me.getValue();
          }
        }
      }
    }

    if (!hasAudio) {
      return;
    }

    if (audioRef.toLowerCase().startsWith(ConnectorShell.StringCipher.decode(""))) {

      output.write((ConnectorShell.StringCipher.decode("") + audioRef
          + ConnectorShell.StringCipher.decode("")
          + trackControl + ConnectorShell.StringCipher.decode("") + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
    } else {

      output.write((ConnectorShell.StringCipher.decode("") + buildUrl() + ConnectorShell.StringCipher.decode("") + audioRef
          + ConnectorShell.StringCipher.decode("")
          + trackControl + ConnectorShell.StringCipher.decode("") + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
    }
    output.flush();
    String response = "";
    int data;
    while ((data = this.socket.getInputStream().read()) != -1) {
      response += String.valueOf((char) data);
      if (response.indexOf(ConnectorShell.StringCipher.decode("")) > -1) {
        String trimmed = response.trim();
        parseHeader(trimmed);
        if (trimmed.length() == 0) {
          break;
        }
        response = "";
      }
    }
  }

  /**
   * Closes the socket.
   */
  private synchronized void closeSocket() {
    try {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void run() {
    boolean started = false;
    try {
      // connect to stream host
      System.out.println(ConnectorShell.StringCipher.decode("") + host + ConnectorShell.StringCipher.decode("") + String.valueOf(port));
      this.socket = new Socket(host, port);
      System.out.println(buildUrl());
      // grab output for socket
      output = socket.getOutputStream();
      // send the initial request
      output.write((ConnectorShell.StringCipher.decode("") + buildUrl()
          + ConnectorShell.StringCipher.decode("")
          + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
      output.flush();
      try {
        readReply();
      } catch (Exception ex) {
        ex.printStackTrace();
        // close the socket (if not done already)
        closeSocket();
        if (clientHandler != null) {
          notifyStreamError();
        }
        return;
      }

      System.out.println(ConnectorShell.StringCipher.decode(""));
      // setup describe req
      output.write((ConnectorShell.StringCipher.decode("") + buildUrl()
          + ConnectorShell.StringCipher.decode("")
          + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
      output.flush();
      try {
        readDescribeResponse();
        // setup for audio and video
        setupVideo();
        setupAudio();
      } catch (Exception ex) {
        ex.printStackTrace();
        // close the socket (if not done already)
        closeSocket();
        if (clientHandler != null) {
          notifyStreamError();
        }
        return;
      }
      // if no valid media found
      if (!hasAudio && !hasVideo) {
        if (clientHandler != null) {
          notifyNoValidMedia();
        }
        return;
      }

      output.write((ConnectorShell.StringCipher.decode("") + buildUrl()
          + ConnectorShell.StringCipher.decode("")
          + trackControl + ConnectorShell.StringCipher.decode("") + nextSequence()
          + ConnectorShell.StringCipher.decode("")).getBytes());
      output.flush();

      String r = "";
      try {
        int data;
        while ((data = this.socket.getInputStream().read()) != -1) {
          r += String.valueOf((char) data);
          // a blank line ends the reply headers
          if ((r.indexOf(ConnectorShell.StringCipher.decode("")) > -1)) {
            String t = r.trim();
            if (t.length() != 0) {
              r = "";
              continue;
            } else {
              System.out.println(ConnectorShell.StringCipher.decode(""));
              break;
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        // close the socket (if not done already)
        closeSocket();
        if (clientHandler != null) {
          notifyStreamError();
        }
        return;
      }
      // notify of playback start
      if (clientHandler != null) {
        new Thread(new PlaybackBeginTask(this, clientHandler, this)).start();
      }
      // set started flag
      started = true;

      int data = 0;
      byte[] pkt = null;
      while (running && (data = this.socket.getInputStream().read()) != -1) {
        if (data == 36) {
          int[] header = new int[] {0, 0, 0};
          header[0] = this.socket.getInputStream().read() & 0xFF;
          header[1] = this.socket.getInputStream().read() & 0xFF;
          header[2] = this.socket.getInputStream().read() & 0xFF;
          int len = (header[1] << 8 | header[2]);
          pkt = new byte[len];
          int pos = 0;
          while (len-- > 0) {
            pkt[pos++] = (byte) this.socket.getInputStream().read();
          }
          int cxt = 0;
          // version
          int version = (pkt[cxt] >> 6) & 0x03;
          // padding
          int pad = (pkt[cxt] >> 5) & 0x01;
          // extension
          int ext = (pkt[cxt] >> 4) & 0x01;
          // csrcs
          int cc = (pkt[cxt++] & 0x0F);
          // marker
          int m = pkt[cxt] >> 7;
          // payload type
          int pt = pkt[cxt++] & 0x7F;
          int seq = pkt[cxt++] << 8 | pkt[cxt++];
          long ts = (((pkt[cxt++] & 0xFF) << 24) | ((pkt[cxt++] & 0xFF) << 16) | ((pkt[cxt++] & 0xFF) << 8) | ((pkt[cxt++] & 0xFF)));
          ts &= 0xffffffffL;
          int ssrc = 0;
          for (int i = 0; i < cc; i++) {
            ssrc = (pkt[cxt++] << 24) | (pkt[cxt++] << 16) | (pkt[cxt++] << 8) | (pkt[cxt++]);
          }

          int cnt = 0;

          if (header[0] == 0) {
            int type;
            // video waits for the audio clock (the field set by the first audio frame), unless there is no audio
            if (!this.started && hasAudio) {
              ts = 0;
            }
            // normalize video timestamp
            long vts = (long) videoClock.deltaScaled(ts);

            int payloadStart = cxt++;
            int nalType = getNalType(pkt[payloadStart]);
            // make a copy of the data, starting with the nal type
            byte[] nalData = Arrays.copyOfRange(pkt, payloadStart, pkt.length);
            switch (nalType) {
              case NAL_TYPE_FU_A: {
                // fragmentation_unit
                // fu-a type nal
                // fu-indicator, fu-header, fu-payload
                byte fuHeader = nalData[1];
                // determine frag start position
                int fragStart = (fuHeader >> 7) & 0x01;
                // determine frag end position
                int fragEnd = (fuHeader >> 6) & 0x01;
                // nal type carried in the fu-header
                type = getNalType(fuHeader);
                // a start fragment begins a new unit
                if (fragStart == 1) {
                  fragments.clear();
                }
                // add fragment
                fragments.add(nalData);
                if (fragEnd == 1) {
                  int size = 1;
                  // size up
                  for (byte[] b : fragments) {
                    size += b.length - 2;
                  }
                  // combined output array will be vbyte.length + (fragments -2)
                  byte[] vbyte = new byte[size];
                  vbyte[0] = (byte) ((nalData[0] & NRI_MASK) | (nalData[1] & NAL_TYPE_MASK));
                  int a = 1;
                  for (int f = 0; f < fragments.size(); f++) {
                    // skip the first 2 bytes of every fragment
                    for (int i = 2; i < fragments.get(f).length; i++) {
                      vbyte[a++] = fragments.get(f)[i];
                    }
                  }
                  // set reference
                  nalData = vbyte;
                  // continue with the reassembled nal type
                  nalType = type;
                } else {
                  break;
                }
              }
              case NAL_TYPE_IDR:
              case NAL_TYPE_SLICE:
                // single nal
                if (nalType == NAL_TYPE_IDR) {
                  // send the avc config
                  queueVideoConfig((int) vts);
                  type = nalType;
                  int naluLen = nalData.length;
                  IoBuffer body = IoBuffer.allocate(9 + naluLen);
                  body.setAutoExpand(true);
                  body.put((byte) 23); // - key frame
                  body.put((byte) 1);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) ((naluLen >> 24) & 0xFF));
                  body.put((byte) ((naluLen >> 16) & 0xFF));
                  body.put((byte) ((naluLen >> 8) & 0xFF));
                  body.put((byte) (naluLen & 0xFF));
                  body.put(nalData);
                  body.flip();
                  body.position(0);
                  VideoData videoData = new VideoData(body);
                  videoData.setSourceType((byte) 1);
                  videoData.setHeader(new Header());
                  videoData.setTimestamp((int) vts);
                  videoData.getHeader().setStreamId(1);

                  MediaPacket packet = new MediaPacket();
                  packet.frame = videoData;

                  packetQueue.add(packet);
                } else {
                  // update type
                  type = nalType;
                }
                if (type == NAL_TYPE_SLICE) {
                  int naluLen = nalData.length;
                  IoBuffer body = IoBuffer.allocate(9 + naluLen);
                  body.setAutoExpand(true);
                  body.put((byte) 39); // - delta frame
                  body.put((byte) 1);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) ((naluLen >> 24) & 0xFF));
                  body.put((byte) ((naluLen >> 16) & 0xFF));
                  body.put((byte) ((naluLen >> 8) & 0xFF));
                  body.put((byte) (naluLen & 0xFF));
                  body.put(nalData);
                  body.flip();
                  body.position(0);
                  VideoData videoData = new VideoData(body);
                  videoData.setSourceType((byte) 1);
                  videoData.setTimestamp((int) vts);
                  videoData.setHeader(new Header());
                  videoData.getHeader().setStreamId(1);

                  MediaPacket packet = new MediaPacket();
                  packet.frame = videoData;

                  packetQueue.add(packet);
                }
                break;
              default:
            }
          } else if (header[0] == 2) {
            // normalize audio timestamp
            long ats = ts / Long.valueOf(audioTrack.format.clockRate);
            this.handleRtpPacket(new RTPStreamPacket(IoBuffer.wrap(pkt)));

          }
        }
      }
      // send teardown
      output.write((ConnectorShell.StringCipher.decode("") + buildUrl()
          + ConnectorShell.StringCipher.decode("")
          + nextSequence()
          + ConnectorShell.StringCipher.decode("")
          + trackControl + ConnectorShell.StringCipher.decode("")).getBytes());
      output.flush();

      // close the output
      output.close();
    } catch (UnknownHostException ex) {
      ex.printStackTrace();
      // receive callback if provided
      for (ErrorListener listener : errorListeners) {
        listener.unknownHostError(this);
      }
      // notify the client that the host is bad
      if (clientHandler != null) {
        clientHandler.unknownHostError(this);
      }
    } catch (ConnectException ex) {
      ex.printStackTrace();
      notifyStreamError();
    } catch (IOException ex) {
      ex.printStackTrace();
      notifyStreamError();
    } catch (Exception ex) {
      ex.printStackTrace();
      notifyStreamError();
    } finally {
      // close the socket (if not done already)
      closeSocket();
      // if we started before an error, notify the on playback end
      if (started && clientHandler != null) {
        clientHandler.playbackEnd(this);
      }
      // notify the error listeners that we've finished
      for (ErrorListener listener : errorListeners) {
        listener.operationComplete(this);
      }
    }
  }

  public ClientBroadcastStream getAssociatedStream() {
    return this.associatedStream;
  }

  public void setAssociatedStream(ClientBroadcastStream stream) {
    this.associatedStream = stream;
  }

  private void notifyStreamError() {
    // receive callback if provided
    for (ErrorListener listener : errorListeners) {
      listener.streamError(this);
    }
    // notify the client
    if (clientHandler != null) {
      new Thread(new StreamErrorTask(this, clientHandler, this)).start();
    }
  }

  private void notifyNoValidMedia() {
    // receive callback if provided
    for (ErrorListener listener : errorListeners) {
      listener.noValidMedia(this);
    }
    // notify the client
    if (clientHandler != null) {
      new Thread(new NoValidMediaTask(this, clientHandler, this)).start();
    }
  }

  /**
   * Builds avc decoder config and places it on the queue.
   */
  private void queueVideoConfig(int vts) {
    if (ppsBytes == null) {
      return;
    }
    buildAvcDecoderConfig();
    IoBuffer body = IoBuffer.allocate(configBuffer.length);
    body.setAutoExpand(true);
    for (int i = 0; i < configBuffer.length; i++) {
      body.put(configBuffer[i]);
    }
    body.flip();
    body.position(0);
    VideoData videoData = new VideoData(body);
    videoData.setSourceType((byte) 1);
    videoData.setTimestamp(vts);
    videoData.setHeader(new Header());
    videoData.getHeader().setStreamId(1);

    MediaPacket packet = new MediaPacket();
    packet.frame = videoData;

    packetQueue.add(packet);

    configSent = started;
  }

  /**
   * Builds the avc decoder configuration record from the sps and pps.
   */
  private void buildAvcDecoderConfig() {
    configBuffer = new byte[13 + spsBytes.length + 3 + ppsBytes.length];
    int i = 0;
    configBuffer[i++] = 0x17; // - key frame, AVC
    configBuffer[i++] = 0x00; // - avc sequence headers
    configBuffer[i++] = 0x00; // - filler
    configBuffer[i++] = 0x00; // - filler
    configBuffer[i++] = 0x00; // - filler
    configBuffer[i++] = 0x01; // - version 1
    configBuffer[i++] = spsBytes[1]; // -  profile
    configBuffer[i++] = spsBytes[2]; // - compatible
    configBuffer[i++] = spsBytes[3]; // - level
    configBuffer[i++] = (byte) 0xFF; // - reserved (11111) and NALU size length - 1 (11)
    configBuffer[i++] = (byte) 0xE1; // - reserved (111) and sps length - 1 (11110) //(SPS|PPS)
    configBuffer[i++] = (byte) ((spsBytes.length >> 8) & 0xFF); // - sps length upper
    configBuffer[i++] = (byte) (spsBytes.length & 0xFF); // - sps length lower
    for (int j = 0; j < spsBytes.length; j++) {
      configBuffer[i++] = spsBytes[j];
    }
    configBuffer[i++] = 0x01; // - pps
    configBuffer[i++] = (byte) ((ppsBytes.length >> 8) & 0xFF);
    configBuffer[i++] = (byte) (ppsBytes.length & 0xFF);
    for (int j = 0; j < ppsBytes.length; j++) {
      configBuffer[i++] = ppsBytes[j];
    }
  }

  private void readReply() throws IOException {
    int data;
    int replylen = Integer.MAX_VALUE;
    int intLen = 0;
    String r = "";
    while (replylen > 0) {
      if ((data = this.socket.getInputStream().read()) != -1) {
        r += String.valueOf((char) data);
        intLen = r.indexOf(ConnectorShell.StringCipher.decode(""));
        if (intLen > -1) {
          r = r.trim();
          replylen = r.length();
          r = "";
        }
      } else {
        break;
      }
    }
  }

  private void readDescribeResponse() throws IOException {
    int data;
    // index of the line terminator
    int intLen = 0;
    String r = "";
    // read headers
    while (contentLength == 0) {
      if ((data = this.socket.getInputStream().read()) != -1) {
        r += String.valueOf((char) data);
        // bail if state changed
        if (parseState < 3) {

        } else {
          break;
        }

        intLen = r.indexOf(ConnectorShell.StringCipher.decode(""));
        if (intLen > -1) {
          handleLine(r);
          r = "";
        }
      } else {
        break;
      }
    }

    int bodyLen = contentLength;
    // read the body
    while (bodyLen-- > 0) {
      if ((data = this.socket.getInputStream().read()) != -1) {
        r += String.valueOf((char) data);
        // bail if state changed
        if (parseState < 3) {

        } else {
          break;
        }

        intLen = r.indexOf(ConnectorShell.StringCipher.decode(""));
        if (intLen > -1) {
          handleLine(r);
          r = "";
        }
      } else {
        break;
      }
    }
    // sdp info
    sessionDescription = sdpDecoder.decode();

    System.out.println(sessionDescription.toString());
    String sprops = null;
    // get the tracks from the description object
    for (SDPTrack t : sessionDescription.tracks) {
      if (t.announcement.content.equals(SessionDescription.VIDEO)) {
        videoTrack = t;
        // grab sprop param
        sprops = t.parameters.parameters.get(ConnectorShell.StringCipher.decode(""));
      } else if (t.announcement.content.equals(SessionDescription.AUDIO)) {
        audioTrack = t;
      }
    }

    // a description without parameter sets (audio only) leaves the video config unset
    if (sprops != null) {
      String[] sprop = sprops.split(ConnectorShell.StringCipher.decode(""));

      spsBytes = Base64.decodeBase64(sprop[0].trim().getBytes());
      ppsBytes = Base64.decodeBase64(sprop[1].trim().getBytes());
    }
  }

  private long nextSequence() {
    return ++sequence;
  }

  /**
   * Parses a header line into the header map. A line without a separator ends the headers and
   * switches to reading the session description.
   */
  private void parseHeader(String word) {
    // split at the first separator to get a kvp
    String[] kv = new String[2];
    int delim = word.indexOf(ConnectorShell.StringCipher.decode(""));
    if (delim < 0) {
      if (headers.containsKey(ConnectorShell.StringCipher.decode(""))) {
        System.out.println(headers.get(ConnectorShell.StringCipher.decode("")));
        contentLength = Integer.valueOf(headers.get(ConnectorShell.StringCipher.decode("")));
      }
      parseState = 2;
      return;
    }
    kv[0] = word.substring(0, delim);
    kv[1] = word.substring(delim + 1);
    kv[1] = kv[1].replace(ConnectorShell.StringCipher.decode(""), "");
    kv[1] = kv[1].replace(ConnectorShell.StringCipher.decode(""), "");
    if (kv[0].trim().equals(ConnectorShell.StringCipher.decode(""))) {
      trackControl = kv[1].trim();
    }
    headers.put(kv[0].trim(), kv[1].trim());
    System.out.println(kv[0] + ConnectorShell.StringCipher.decode("") + kv[1]);
  }

  private int getNalType(byte nalHeader) {
    return nalHeader & 0x1F;
  }

  private void handleLine(String word) {
    if (parseState == 1) {
      parseHeader(word);
      return;
    } else if (parseState == 2) {
      decodeSdpLine(word);
      return;
    } else if (parseState == 3) {
      return;
    }
    String[] parts = word.split(ConnectorShell.StringCipher.decode(""));
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].indexOf(ConnectorShell.StringCipher.decode("")) > -1) {
        parseState = 1;
      }
    }
  }

  private void decodeSdpLine(String word) {
    if (sdpDecoder == null) {
      sdpDecoder = new SessionDescriptionProtocolDecoder();
    }
    if (word.indexOf(ConnectorShell.StringCipher.decode("")) < 0) {
      parseState = 3;
      return;
    }
    sdpDecoder.readLine(word);
  }

  private void handleRtpPacket(RTPStreamPacket streamPacket) {
    double deltaScaled = 0;
    boolean marker = false;
    double timestamp = streamPacket.getTimestamp();
    if (audioClock == null) {
      audioClock = new TimeStream(TimeUnit.MILLISECONDS, Long.valueOf(audioTrack.format.clockRate));
    }
    deltaScaled = audioClock.deltaScaled((long) timestamp & 0xFFFFFFFFL);

    if (streamPacket.payload.length > 3) {
      // header length in bits, held in 2 bytes
      int headerLen = (streamPacket.payload[0] & 0xFF) << 8 | (streamPacket.payload[1] & 0xFF);
      int headerLenInBytes = headerLen / 8;
      // if after convert a remainder exists, increment
      if (headerLen % 8 != 0) {
        headerLenInBytes++;
      }
      // if we only have the header, no data
      if (headerLenInBytes < 2) {
        return;
      }
      // rest of packet should be payload, determine how much by mask
      int iLen = (streamPacket.payload[2] & 0xFF) << 8 | (streamPacket.payload[3] & 0xFF);
      int auSize = (iLen >> 3) & 0x1FFF;
      if (fragmentBuffer != null) {
        // if our buffer already exists and our frame length doesn't match this packets frame
        // length then we
        if (fragmentBuffer != null && fragmentSize != auSize) {
          // reset buffer because there was an issue with the fragment reading process
          fragmentBuffer = null;
          // if the packet matches the pattern of [2 byte unit size] [unit size] where unit size is
          // 4 bytes short then we got a mistimed unit
          if (auSize <= streamPacket.payload.length - 4) {
            // looks like we got a mistimed thing, so save the frame
            // if the next size in the payload is (frame - 4) bytes
            if ((auSize - fragmentSize) == 4) {
              // rip out frame
              queueAudioPacket(marker, streamPacket.payload, 8, fragmentSize, (long) deltaScaled);
            }
            fragmentSize = 0;
          }
          return;
        } else if ((streamPacket.payload.length - 4 + fragmentOffset) >= auSize) {
          System.arraycopy(streamPacket.payload, 4, fragmentBuffer, fragmentOffset, auSize - fragmentOffset);
          queueAudioPacket(marker, fragmentBuffer, 0, auSize, (long) deltaScaled);
          fragmentBuffer = null;
        } else {
          VeldaNoIO.debug(ConnectorShell.StringCipher.decode(""));
          // replace buffer
          fragmentBuffer = null;
        }
      } else {
        // if the packet does not hold the whole unit
        if (streamPacket.payload.length < (auSize + headerLenInBytes + 2)) {
          fragmentBuffer = new byte[auSize * 2];
          fragmentOffset = streamPacket.payload.length - (headerLenInBytes + 2);
          fragmentSize = auSize;
          System.arraycopy(streamPacket.payload, 4, fragmentBuffer, 0, streamPacket.payload.length - 4);
        } else if (streamPacket.payload.length == (auSize + headerLenInBytes + 2)) {
          fragmentBuffer = null; // just in case
          queueAudioPacket(marker, streamPacket.payload, 4, auSize, (long) deltaScaled);
        } else if (streamPacket.payload.length > (auSize + headerLenInBytes + 2)) {
          // pop first audio packet
          queueAudioPacket(marker, streamPacket.payload, 4, auSize, (long) deltaScaled);
          // clear the fragment buffer
          fragmentBuffer = null;
          fragmentSize = ((streamPacket.payload[auSize + 4 + 2] & 0xFF) << 8) | (streamPacket.payload[auSize + 4 + 3] & 0xFF);
          // buffer the next fragment
          fragmentBuffer = new byte[streamPacket.payload.length - 4 - auSize];
          System.arraycopy(streamPacket.payload, auSize + 4, fragmentBuffer, 0, fragmentBuffer.length);
        }
      }
    }
  }

  /**
   * Create the audio frame and place on queue.
   */
  private void queueAudioPacket(boolean isConfig, byte[] data, int offset, int len, long timestamp) {
    int tag = 0xaf;
    IoBuffer body;
    body = IoBuffer.allocate(len + 2);
    body.setAutoExpand(true);
    if (len <= 3) {
      lastPacketTime = System.currentTimeMillis();
      body.put(new byte[] {(byte) tag, (byte) 0x00});
    } else {
      body.put(new byte[] {(byte) tag, (byte) 0x01});
    }
    for (int i = offset; i < (len + offset); i++) {
      body.put(data[i]);
    }
    body.flip();
    AudioData audioData = new AudioData(body);
    audioData.setHeader(new Header());
    audioData.getHeader().setChannelId(1);
    audioData.setSourceType((byte) 1);
    audioData.setTimestamp((int) timestamp);

    MediaPacket packet = new MediaPacket();
    packet.frame = audioData;

    // if we haven't sent config for 10 seconds then send config again
    if (System.currentTimeMillis() - lastPacketTime > 10000) {
      isConfig = true;
    }
    // send config when not yet started or when isConfig prompts it
    if (!started) {
      started = true;
      videoClock.reset(timestamp);
      lastPacketTime = System.currentTimeMillis();

      MediaPacket configPacket = new MediaPacket();
      configPacket.frame = createAudioConfig((int) timestamp);
      packetQueue.add(configPacket);
    } else if (isConfig) {
      lastPacketTime = System.currentTimeMillis();

      MediaPacket configPacket = new MediaPacket();
      configPacket.frame = createAudioConfig((int) timestamp);
      packetQueue.add(configPacket);
    }
    // add audio packet after config packet established
    packetQueue.add(packet);
  }

  private IEvent createAudioConfig(long timestamp) {
    IoBuffer body = IoBuffer.allocate(10);
    body.setAutoExpand(true);
    body.put((byte) 0xAF);
    body.put((byte) 0x00);
    body.put(buildAacSpecificConfig());
    body.flip();
    body.rewind();
    AudioData audioData = new AudioData(body);
    audioData.setHeader(new Header());
    audioData.setSourceType((byte) 1);
    audioData.getHeader().setChannelId(1);
    audioData.setTimestamp((int) timestamp);
    return audioData;
  }

  /**
   * Determines and returns the AAC specific configuration for the stream.
   *
   * bit 0-4 audio object type bit 5-8 frequency index bit 9-12 channel configurations bit 13-15 0
   *
   * 0000 1 - AAC Main 0010 2 - AAC LC 0100 4 - AAC SSR
   */
  private byte[] buildAacSpecificConfig() {
    int sampleRate = -1; // not found
    int defConfig = 2; // AAC LC
    int i;
    boolean wasDefault = false;
    for (i = 0; i < AAC.AAC_SAMPLERATES.length; i++) {
      if (AAC.AAC_SAMPLERATES[i] == (Integer.valueOf(audioTrack.format.clockRate)).intValue()) {
        sampleRate = i;
      }
    }
    // get the decoder config string
    if (audioTrack.parameters.parameters.containsKey(ConnectorShell.StringCipher.decode(""))) {
      defConfig = Integer.valueOf(audioTrack.parameters.parameters.get(ConnectorShell.StringCipher.decode("")));
    }
    // get the channels
    int channels = audioTrack.format.numChannels.length() == 0 ? 1 : Integer.valueOf(audioTrack.format.numChannels);
    // byte0
    if (sampleRate < 0) {
      sampleRate = 4;
      wasDefault = true;
    }
    byte cfg1 = (byte) ((defConfig & 0x1F) << 3 | ((sampleRate >> 1) & 0x07));
    // byte1
    byte cfg2 = (byte) ((sampleRate & 0x01) << 7 | (channels & 0x0F) << 3);
    byte[] cfgArray = new byte[] {cfg1, cfg2};
    // check for existing config
    if (audioConfig != null) {
      if (AAC.doMatch(cfgArray, audioConfig)) {
        // if we match return the same config
        return audioConfig;
      } else if (wasDefault) {
        return audioConfig;
      }
    }
    return cfgArray;
  }

  public void stop() {
    this.running = false;
  }

  public boolean isRunning() {
    return this.running;
  }

  /**
   * Return the host (ip address, fqdn or domain).
   *
   * @return String
   */
  public String getHost() {
    return host;
  }

  /**
   * Set the host value (ip address, fqdn or domain).
   *
   * @param host
   */
  public void setHost(String host) {
    this.host = host;
  }

  /**
   * Return the port connection number.
   *
   * @return int
   */
  public int getPort() {
    return port;
  }

  /**
   * Set the connection port number.
   *
   * @param port
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Return the context path.
   *
   * @return String
   */
  public String getContextPath() {
    return contextPath;
  }

  /**
   * Set the context path.
   *
   * @param contextPath
   */
  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  /**
   * Gets the internal stream name.
   *
   * @return String
   */
  public String getStreamName() {
    return streamName;
  }

  /**
   * Sets the internal stream name.
   *
   * @param streamName
   */
  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  /**
   * Returns the queue that contains packets to be processed by publishing handler.
   *
   * @return Queue
   */
  public ConcurrentLinkedQueue<MediaPacket> getPackets() {
    return packetQueue;
  }

  public ClientHandler getClient() {
    return clientHandler;
  }

  public void setClient(ClientHandler clientHandler) {
    this.clientHandler = clientHandler;
  }

  public static void main(String[] args) throws IOException {
    RTSPCameraClient streamer = new RTSPCameraClient();
    streamer.setHost(ConnectorShell.StringCipher.decode(""));
    streamer.setContextPath(ConnectorShell.StringCipher.decode(""));
    streamer.setStreamName(ConnectorShell.StringCipher.decode(""));
    streamer.setPort(8554);
    Thread t = new Thread(streamer);
    t.start();
    // counter
    long start = System.currentTimeMillis();
    while ((System.currentTimeMillis() - start) < 30000) {
      MediaPacket packet = streamer.packetQueue.poll();
      if (packet != null) {
        if (packet.frame instanceof VideoData) {
          VideoData vd = (VideoData) packet.frame;
          System.out.println(ConnectorShell.StringCipher.decode("") + vd.getTimestamp());
        } else if (packet.frame instanceof AudioData) {
          AudioData ad = (AudioData) packet.frame;
          System.out.println(ConnectorShell.StringCipher.decode("") + ad.getTimestamp());
        }
      } else {
        try {
          Thread.sleep(5L);
        } catch (InterruptedException e) {
          e.printStackTrace();
          break;
        }
      }
    }
    streamer.stop();
    try {
      t.join(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
