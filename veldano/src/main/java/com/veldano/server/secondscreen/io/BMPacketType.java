package com.veldano.server.secondscreen.io;

/**
 * Kind of a BMPacket; its ordinal is written on the wire.
 */
public enum BMPacketType {

	DATA, PING;

}
