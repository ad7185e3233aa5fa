package com.veldano.override;

/**
 * A consumer of a side stream.
 */
public interface ISideStreamSubscriber {

}
