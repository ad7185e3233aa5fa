package com.veldano.override;

import org.red5.server.stream.consumer.FileConsumer;

/**
 * File consumer of a ProStream.
 */
public class ProFileConsumer extends FileConsumer {

}
