/*
 * Builds Wi-Fi settings frames. One is a 12-byte query with sub-code 0x00 and a mode. The other is
 * a 68-byte frame carrying AMD, mode, para_en, the SSID and password each with a length prefix and
 * padded to 33 and 17 bytes, then auth type, crypt type and channel.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x04_WifiRouter extends SignalingBase {
	private static final int signalingLength = 11;

	/**
	 * Values for the wifi_mode byte.
	 */
	public class WifiModeCollect{
		public static final int WIFI_MODE_STA = 0;
		public static final int WIFI_MODE_ADHOC = 1;
		public static final int WIFI_MODE_AP = 2;
	}
	
	public Signaling_0x04_WifiRouter(byte[] macId, byte wifi_mode) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x04);
		putByte((byte)0x00);
		putByte(wifi_mode);
		putByte( checkData(signalingLength) );
		flip();
	}

	public Signaling_0x04_WifiRouter(byte[] macId, 
		byte AMD, byte para_en,
		String ssid, String pw, 
		byte wifi_mode, byte authtype, byte crypttype, byte ch) 
	{
		super(signalingLength + 56, macId );
		putByte( makePid() );
		putByte((byte)0x04);
		putByte(AMD);
		putByte(wifi_mode);
		putByte( para_en );
		//-- ssid
		byte[] byte_ssid = ssid.getBytes();
		// ssid and pw must be non-null, as getBytes is called on them unguarded. The length byte
		// keeps the full length even when the text is cut to the field size.
		if ( byte_ssid != null ) {
			putByte((byte)byte_ssid.length); //make length
			for ( int i=0; i<33 ;i++ ) {		 //fix length
				if ( i < byte_ssid.length )
					putByte( byte_ssid[i] );
				else
					putByte( (byte) 0 );
			}
		} else {
			putByte((byte)0);
			for ( int i=0; i<33 ;i++ )
				putByte( (byte) 0 );
		}
		//-- passwd
		byte[] byte_passwd = pw.getBytes();
		if ( byte_passwd != null ) {
			putByte((byte)byte_passwd.length); //make length
			for ( int i=0; i<17 ;i++ ) {		 //fix length
				if ( i < byte_passwd.length )
					putByte( byte_passwd[i] );
				else
					putByte( (byte) 0 );
			}
		} else {
			putByte((byte)0);
			for ( int i=0; i<17 ;i++ )
				putByte( (byte) 0 );
		}
		//-- authtype
		putByte( authtype ); 
		//-- crypttype
		putByte( crypttype ); 
		//-- initial channel
		putByte( ch ); 
		//-- checksum
		putByte( checkData(signalingLength + 56) );
		flip();
	}	
}
