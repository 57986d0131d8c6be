/*
 * Builds device-name frames: either an 11-byte query with sub-code 0x00, or a 28-byte set with
 * sub-code 0x01, a name length byte and the name zero-padded or cut to 16 bytes.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x01_DeviceName extends SignalingBase {
	private static final int signalingLength = 10;
	
	public Signaling_0x01_DeviceName(byte[] macId) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x01);
		putByte((byte)0x00);
		putByte( checkData(signalingLength) );
		flip();
	}	
	
	public Signaling_0x01_DeviceName(byte[] macId, String str_dev_name) {
		super(signalingLength+17, macId );
		putByte( makePid() );
		putByte((byte)0x01);
		putByte((byte)0x01);
		if ( str_dev_name == null ) str_dev_name = "";
		byte[] byte_dev_name = str_dev_name.getBytes();
		if ( byte_dev_name != null ) {
			// Holds the full byte length, so a 20-byte name records 20 even though only 16 bytes
			// are sent.
			putByte((byte)byte_dev_name.length);
			for ( int i=0; i<16; i++ ) {
				if ( i < byte_dev_name.length )
					putByte( byte_dev_name[i] );
				else
					putByte( (byte) 0 );
			}
		} else {
			putByte((byte)16);
			for ( int i=0; i<16; i++ ) 
				putByte( (byte) 0 );
		}
		putByte( checkData(signalingLength+17) );
		flip();
	}	
	
	@Override
	public boolean isNeedReplace(SignalingBase signaling)
	{
		if (signaling.getId() == getId() && macQqual(signaling)){
			// A set replaces any queued frame of this kind for the device; a query replaces only
			// another query.
			if ( getByteBuffer().get(9) == 0x01 || getByteBuffer().get(9) == signaling.getSignalingCode(9) )
				return true;
		}
		return false;
	}
}
