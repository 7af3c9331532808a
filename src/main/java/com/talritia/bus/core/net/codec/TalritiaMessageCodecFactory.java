/*
 * Hands MINA the encoder and decoder each session uses: the no-argument constructor builds the
 * TalritiaMessage pair, and the other accepts any pair, such as the CSB or SSB codecs.
 */
package com.talritia.bus.core.net.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class TalritiaMessageCodecFactory implements ProtocolCodecFactory {
	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;
	public TalritiaMessageCodecFactory() {
		this.encoder = new TalritiaMessageEncoder();
		this.decoder = new TalritiaMessageDecoder();
	}

	public TalritiaMessageCodecFactory(ProtocolEncoder encoder,
			ProtocolDecoder decoder) {
		this.encoder = encoder;
		this.decoder = decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		// Every session gets these same instances, so per-session decoder state is kept in session
		// attributes.
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
