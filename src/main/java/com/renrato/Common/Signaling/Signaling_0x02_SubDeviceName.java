/*
 * Builds sub-device-name frames addressed by sub_id at index 10: either a 12-byte query with
 * sub-code 0x00, or a 29-byte set with sub-code 0x01 and the name zero-padded or cut to 16 bytes.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x02_SubDeviceName extends SignalingBase {
	private static final int signalingLength = 11;
	
	public Signaling_0x02_SubDeviceName(byte[] macId, byte sub_id) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x02);
		putByte((byte)0x00);
		putByte(sub_id);
		putByte( checkData(signalingLength) );
		flip();
	}
	
	public Signaling_0x02_SubDeviceName(byte[] macId, byte sub_id, String str_dev_name) {
		super(signalingLength+17, macId );
		putByte( makePid() );
		putByte((byte)0x02);
		putByte((byte)0x01);
		putByte(sub_id);
		
		// Always 16, whatever the name's real length.
		putByte((byte)16); //length
		if ( str_dev_name == null ) str_dev_name = "";
		byte[] byte_dev_name = str_dev_name.getBytes();
		if ( byte_dev_name != null ) {
			for ( int i=0; i<16 ;i++ ) {
				if (i < byte_dev_name.length)
					putByte( byte_dev_name[i] );
				else
					putByte( (byte) 0 );
			}
		} else {
			for ( int i=0; i<16 ;i++ )
				putByte( (byte) 0 );
		}
		
		putByte( checkData(signalingLength+17) );
		flip();
	}	
	
	@Override
	public boolean isNeedReplace(SignalingBase signaling)
	{
		if (signaling.getId() == getId() && macQqual(signaling)){
			// Only frames for the same sub_id merge. Among those, a set replaces a query or a set,
			// and a query replaces only a query.
			if ( getByteBuffer().get(10) == signaling.getSignalingCode(10) && 
				( getByteBuffer().get(9) == 0x01 || getByteBuffer().get(9) == signaling.getSignalingCode(9) ) )
				return true;
		}
		return false;
	}
}
