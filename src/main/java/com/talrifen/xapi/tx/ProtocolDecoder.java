package com.talrifen.xapi.tx;

/**
 * A protocol filter that wraps an input; end() frees its resources. Instances come from
 * ProtocolFilterFactory.getDecoder.
 */
public interface ProtocolDecoder {

	public void end() throws PlatformException;
}
