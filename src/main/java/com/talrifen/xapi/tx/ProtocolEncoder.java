package com.talrifen.xapi.tx;

/**
 * A protocol filter that wraps an output; end() writes what it still holds and frees its
 * resources. Instances come from ProtocolFilterFactory.getEncoder.
 */
public interface ProtocolEncoder {

	public void end() throws PlatformException;
}
