/*
 * Builds outgoing device frames in a byte buffer and tracks them through a send queue and a
 * per-device table, both static and shared by every instance. A subclass constructor lets the base
 * constructor write the length byte and the local MAC. It then appends the pid, id and payload,
 * appends checkData over everything written, and flips the buffer. AddToSendingQueue queues a
 * frame or overwrites a matching queued one, and CheckSendingQueue picks a queued frame whose
 * device has nothing pending. AddToSendedList records a frame as awaiting a reply, CheckSendedList
 * paces resends and timeouts, and RemoveFromSendedList drops the entry with a given MAC, pid and
 * id.
 */
package com.renrato.Common.Signaling;

import com.renrato.util.CommonApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SignalingBase {
	/**
	 * Frames still to be sent, in the order they were added.
	 */
	public static List<SignalingBase> sendingQueue = new ArrayList<SignalingBase>();
	/**
	 * Keyed by getMacCode of the target MAC. Each value holds that device's pid counter and
	 * waiting list, and only makePid creates one.
	 */
	public static Map<Long, PidMaker> sendedInfoMap = new HashMap<Long, PidMaker>();
	
	private ByteBuffer buffer;
	/**
	 * Frame size: signalingLength plus one checksum byte.
	 */
	private int length = 256;
	
	byte[] macId = null ;
	
	/**
	 * Times are in milliseconds. A frame is resent every 500 ms up to six times, then flagged as
	 * timed out once 1000 ms pass after the last resend.
	 */
	private static final int RESEND_COUNT = 6;
	private static final int RESEND_SPACE = 500;
	private static final int TIME_OUT_SPACE = 1000;
	public static class SignalingQueryInfo
	{
		public byte id = 0;
		public int index = -1;       // a negative index matches any signaling with this id
		public byte value = 0;

		public SignalingQueryInfo(byte signaling_id, int signaling_index, byte signaling_value) {
			id = signaling_id;
			index = signaling_index;
			value = signaling_value;
		}
	}
	
	public SignalingBase()
	{
		buffer = ByteBuffer.allocate(256);
	}
	
	/**
	 * Writes byte 0 as signalingLength and bytes 1 to 6 as the local MAC, or six 0xff bytes when
	 * that MAC is missing or not six bytes long. Subclasses then put the pid at index 7 and the id
	 * at index 8. The buffer grows beyond 256 bytes only when length does.
	 */
	public SignalingBase(int signalingLength, byte[] to_macId)
	{
		length = signalingLength+1;
		macId = to_macId;
		if (length > 256) 
			buffer = ByteBuffer.allocate(length);
		else
			buffer = ByteBuffer.allocate(256);
		
		// Only the low eight bits are stored, e.g. 300 is written as 44.
		putByte((byte)signalingLength);
		byte[] localMac = CommonApi.getLocalMacAddress();
		if ( localMac != null && localMac.length == 6 )
		{
			for (int i=0; i<6; i++)
				putByte(localMac[i]);	//mac address
		}
		else
		{
			for (int i=0; i<6; i++)
				putByte((byte)0xff);	//mac address		
		}
	}
	
	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	public void setByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	public void clearByteBuffer() {
		((Buffer) buffer).clear();
	}

	/**
	 * Every put writes at the current position and returns true. Unparsable text throws from the
	 * parse call, and writing past capacity throws BufferOverflowException.
	 */
	public boolean putInt(String str) {
		buffer.putInt(Integer.parseInt(str));
		return true;
	}
	
	public boolean putInt(int value) {
		buffer.putInt(value);
		return true;
	}
	
	public boolean putDouble(String str) {
		buffer.putDouble(Double.parseDouble(str));
		return true;
	}
	
	public boolean putLong(Long value) {
		buffer.putLong(value);
		return true;
	}
	
	public boolean putLong(String str) {
		buffer.putLong(Long.parseLong(str));
		return true;
	}
		
	public boolean putShort(short value) {
		buffer.putShort(value);
		return true;
	}
		
	public boolean putByte(byte value) {
		buffer.put(value);
		return true;
	}
	
	/**
	 * Rewinds to 0 and XORs the first size bytes, leaving the position at size so the next putByte
	 * lands right after them; size must equal the number of bytes written so far. Returns the XOR
	 * plus one, e.g. 0x3C gives 0x3D and 0xFF wraps to 0x00.
	 */
	public byte checkData(int size)
	{
		((Buffer) buffer).position(0);
		byte check_code = 0;
		for ( int i=0; i<size; i++ )
		{
			check_code ^= buffer.get();
		}
		return (byte)(check_code+1);
	}
	
	/**
	 * The XOR of bytes 0 to rxDataLength-3 must equal the byte at rxDataLength-2, and the last
	 * byte is not checked. A length below 2 makes the absolute get throw
	 * IndexOutOfBoundsException.
	 */
	static public boolean checkData(ByteBuffer rxData, int rxDataLength)
	{
        boolean bRet = false;
		((Buffer) rxData).position(0);
		byte check_code = 0;
		for ( int i=0; i<rxDataLength-2; i++ )
		{
			check_code ^= rxData.get();
		}
		
		if (rxData.get(rxDataLength-2) == check_code){
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Constructors call this last so the limit equals the frame size, which copyToOther relies on.
	 */
	public void flip()
	{
		((Buffer) buffer).flip();
	}
	
	public void putByteArray(byte[] value) {
		buffer.put(value);
	}
	
	public int getLength() {
		return length;
	}

	/**
	 * Absolute read that leaves the position alone; an index at or past length gives 0.
	 */
	public byte getSignalingCode(int index)
	{
		if (length > index)
		{
			return buffer.get(index);
		}
		else
			return 0;
	}
	
	public byte getPid()
	{
		if (length > 7)
		{
			return buffer.get(7);
		}
		else
			return 0;
	}
	
	public byte getId()
	{
		if (length > 8)
		{
			return buffer.get(8);
		}
		else
			return 0;
	}
	
	public byte[] getMac()
	{
		return macId;
	}
	
	/**
	 * Matches when both are the same array object or share their first six bytes. A null on either
	 * side gives false, so frames built with no target MAC never match.
	 */
	public boolean macQqual(SignalingBase signaling)
	{
		boolean bRet = false;
		byte[] other_macId = signaling.getMac();
		if ( macId != null && other_macId != null )
		{
			if ( macId.equals(other_macId) )
				bRet = true;
			else if ( macId.length >= 6 && other_macId.length >= 6 )
			{
				if ( macId[5] == other_macId[5] && macId[4] == other_macId[4] && macId[3] == other_macId[3] &&
					 macId[2] == other_macId[2] && macId[1] == other_macId[1] && macId[0] == other_macId[0] )
					bRet = true;
			}			
		}
		return bRet;
	}

	/**
	 * Same id and same target MAC; DeviceName and SubDeviceName override this to also compare
	 * payload bytes.
	 */
	public boolean isNeedReplace(SignalingBase signaling)
	{
		if (signaling.getId() == getId() && macQqual(signaling)){
			return true;
		}
		return false;
	}

	/**
	 * Needs a flipped buffer, because it copies from index 0 up to the limit into getLength()
	 * bytes; unflipped, the limit is the full capacity and the copy overflows. The target takes
	 * this frame's bytes, pid included, but keeps its own length and MAC.
	 */
	public void copyToOther(SignalingBase target)
	{
		ByteBuffer buff = ByteBuffer.allocate(getLength() );
		((Buffer) buffer).position(0);
		buff.put(buffer);
		target.setByteBuffer(buff);
	}
	
	/**
	 * Little-endian 48-bit key, e.g. 01 02 03 04 05 06 gives 0x060504030201. Null or any other
	 * length gives 0xffffffffffff, the same key as an all-0xff MAC.
	 */
	public static Long getMacCode(byte[] macid) 
	{
		if ( macid != null && macid.length == 6)
		{
			Long code = macid[0] & 0x00ffL;
			code |= (0x00ffL & macid[1]) << 8;
			code |= (0x00ffL & macid[2]) << 16;
			code |= (0x00ffL & macid[3]) << 24;
			code |= (0x00ffL & macid[4]) << 32;
			code |= (0x00ffL & macid[5]) << 40;
			return code;
		}
		
		return 0xffffffffffffL;
	}
	
	/**
	 * The first call for a MAC creates its entry and returns 0; later calls count up, wrapping
	 * from 127 to -128. Each frame constructor calls it once, so the counter advances even for a
	 * frame later merged into a queued one.
	 */
	public byte makePid()
	{
		Long mac_code = getMacCode(macId);
		PidMaker pidCls = sendedInfoMap.get(mac_code);
		if (pidCls != null )
		{
			if (pidCls.sendPid >= 127)
				pidCls.sendPid = -128;
			else
				pidCls.sendPid++;
			
			return pidCls.sendPid;
		}
		PidMaker new_pidCls = new PidMaker((byte)0);
		sendedInfoMap.put(mac_code, new_pidCls);			
		
		return new_pidCls.sendPid;
	}

	public void AddToSendingQueue(){ // a queued signaling of the same kind is overwritten instead of queuing a new one
		boolean bReplace = false;
		Iterator<SignalingBase> iter=sendingQueue.iterator();  
		while(iter.hasNext()) {  
			SignalingBase signling =  iter.next();  
			if ( isNeedReplace(signling)){
				bReplace = true;
				// The queued frame keeps its place and takes this frame's bytes. Only the first
				// match is updated, and this instance is not queued.
				copyToOther(signling);
				break;
			}
		}  
		
		if ( !bReplace )
			sendingQueue.add(this);
	}

	public boolean isNeedResponse(){
		return true;
	}
	
	/**
	 * Any pending entry for the device counts, whatever its id, so CheckSendingQueue skips all of
	 * that device's queued frames until its list empties.
	 */
	public boolean isWaitingForResponse(){
		boolean bRet = false;
		if ( isNeedResponse() ){
			PidMaker pidCls = sendedInfoMap.get(getMacCode(macId));
			if (pidCls != null && pidCls.waitingList.size() > 0 )
			{
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Timing starts now. Does nothing for a MAC whose entry makePid never created.
	 */
	public void AddToSendedList()
	{
		PidMaker pidCls = sendedInfoMap.get(getMacCode(macId));
		if (pidCls != null )
		{
			WaitingInfo info = new WaitingInfo(this);
			pidCls.waitingList.add(info);
		}
	}

	/**
	 * Removes the first entry whose id and pid both match. Returning straight after remove means
	 * the iterator is never advanced over the changed list.
	 */
	public static boolean RemoveFromSendedList(byte[] to_macId, byte pid, byte id)
	{
		if ( sendedInfoMap != null ){
			PidMaker pidCls = sendedInfoMap.get(getMacCode(to_macId));
			if (pidCls != null && pidCls.waitingList.size() > 0 )
			{
				Iterator<WaitingInfo> iter = pidCls.waitingList.iterator();
				while(iter.hasNext()) {  
					WaitingInfo signling_info =  iter.next();  
					if (signling_info.signaling.getId() == id && signling_info.signaling.getPid() == pid){
						pidCls.waitingList.remove(signling_info);
						return true;
					}
				}
			}
		}

		return false;
	 }

	static public SignalingBase CheckSendingQueue(){ // first queued signaling whose device is not awaiting a response
		Iterator<SignalingBase> iter=sendingQueue.iterator();  
		while(iter.hasNext()) {  
			SignalingBase signling =  iter.next();
			// The frame is returned but stays in the queue.
			if (!signling.isWaitingForResponse()){
				return signling;
			}
		}  

		return null;
	}

	public static List<SignalingBase> GetSendingQueue() {
		return sendingQueue;
	}
	
	/**
	 * Returns the head of the first non-empty waiting list in HashMap order, which is unspecified
	 * when several devices are pending.
	 */
	static public WaitingInfo getSendedInfo()
	{
		// Get Map in Set interface to get key and value
		Iterator<Map.Entry<Long, PidMaker>> it = sendedInfoMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry<Long, PidMaker> entry = it.next();
			PidMaker pidCls = entry.getValue();
			if (pidCls != null && pidCls.waitingList.size() > 0 )
			{
				return pidCls.waitingList.get(0);
			}
		}
		
		return null;
	}
	
	static public Map<Long, PidMaker> getSendedInfoMap()
	{
		return sendedInfoMap;
	}

	static public WaitingInfo CheckSendedList(){ // returns a sent signaling that is due for resending or has timed out

		if (sendedInfoMap != null){
			long cur_time = System.currentTimeMillis( );

			// Get Map in Set interface to get key and value
			Iterator<Map.Entry<Long, PidMaker>> it = sendedInfoMap.entrySet().iterator();

			while(it.hasNext())
			{
				Map.Entry<Long, PidMaker> entry = it.next();
				PidMaker pidCls = entry.getValue();
				if (pidCls != null && pidCls.waitingList.size() > 0 )
				{
					// At most one entry is returned per call. An entry created at t=0 is resent
					// after 500 ms with count 1. After its sixth resend it is flagged once another
					// 1000 ms pass, and because it stays in the list, later calls keep returning
					// it.
					for ( WaitingInfo info : pidCls.waitingList ){
						if ( info.reSendCount >= RESEND_COUNT){
							// Math.abs also counts a clock set backwards as elapsed time.
							if ( Math.abs(cur_time - info.lastSendTime) > TIME_OUT_SPACE ){
								info.bTimeOut = true;
								return info;
							}
						}
						else{
							if ( Math.abs(cur_time - info.lastSendTime) > RESEND_SPACE ){
								info.reSendCount++;
								info.lastSendTime = cur_time;
								return info;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public static boolean isMacEquals(byte[] a, byte[] b)
	{
		boolean bRet = false;
		if ( a != null && b != null )
		{
			if ( a.equals(b) )
				bRet = true;
			else if ( a.length >= 6 && b.length >= 6 )
			{
				if ( a[5] == b[5] && a[4] == b[4] && a[3] == b[3] &&
					 a[2] == b[2] && a[1] == b[1] && a[0] == b[0] )
					bRet = true;
			}			
		}
		return bRet;
	}

	/**
	 * Looks in the queue first, then in the waiting list under this MAC's key. The break ends the
	 * scan once that key is found, since keys are unique.
	 */
	static public boolean isWaitingForSending(byte[] to_macId, byte id)
	{
		for(SignalingBase signling: sendingQueue)
		{
			if ( signling.getId() == id && SignalingBase.isMacEquals(to_macId, signling.getMac()) )
				return true;
		}
		
		// Check whether Sent List
		if ( sendedInfoMap != null ) 
		{
			Long mac_code = getMacCode(to_macId);
			Iterator<Map.Entry<Long, PidMaker>> iter = sendedInfoMap.entrySet().iterator();
			while(iter.hasNext())  
			{
				Map.Entry<Long, PidMaker> entry =  iter.next();
				Long key = entry.getKey();
				if ( mac_code.equals(key) )
				{
					PidMaker pidCls = entry.getValue();
					if (pidCls != null && pidCls.waitingList.size() > 0 )
					{
						Iterator<WaitingInfo> iter_1 = pidCls.waitingList.iterator();
						while(iter_1.hasNext()) {  
							WaitingInfo info =  iter_1.next(); 
							if (info.signaling.getId() == id)
								return true;
						}
					}
					break;
				}

			}
		}
		
		return false;
	}
	
	/**
	 * A frame matches a query with the same id when the query index is negative, or when that
	 * index is below the frame length and the byte there equals value. For example, id 0x02, index
	 * 10, value 3 matches a sub-device-name frame for sub_id 3.
	 */
	static public boolean isWaitingForSending(byte[] to_macId, SignalingQueryInfo[] queryInfo)
	{
		if (queryInfo == null || to_macId == null) return false;
		
		for(SignalingBase signling: sendingQueue)
		{
			if ( SignalingBase.isMacEquals(to_macId, signling.getMac()) )
			{
				for ( int i=0; i<queryInfo.length; i++ )
				{
					if ( signling.getId() == queryInfo[i].id )
					{
						if ( queryInfo[i].index < 0 )
						{
							return true;
						}
						else if ( queryInfo[i].index < signling.getLength() && 
								  queryInfo[i].value == signling.getSignalingCode(queryInfo[i].index) ){
							return true;	
						}
					}
				}
			}
		}
		
		// Check whether Sent List
		if ( sendedInfoMap != null ) 
		{
			Long mac_code = getMacCode(to_macId);
			Iterator<Map.Entry<Long, PidMaker>> iter = sendedInfoMap.entrySet().iterator();
			while(iter.hasNext())  
			{
				Map.Entry<Long, PidMaker> entry =  iter.next();
				Long key = entry.getKey();
				if ( mac_code.equals(key) )
				{
					PidMaker pidCls = entry.getValue();
					if (pidCls != null && pidCls.waitingList.size() > 0 )
					{
						for (WaitingInfo info : pidCls.waitingList) {
							for ( int i=0; i<queryInfo.length; i++ )
							{
								if ( info.signaling.getId() == queryInfo[i].id )
								{
									if ( queryInfo[i].index < 0 )
									{
										return true;
									}
									else if ( queryInfo[i].index < info.signaling.getLength() && 
											  queryInfo[i].value == info.signaling.getSignalingCode(queryInfo[i].index) ){
										return true;	
									}
								}
							}
						}
					}
					break;
				}

			}
		}
		
		return false;
	}
	
	/**
	 * Idle means nothing is queued for this MAC and nothing is waiting in its entry.
	 */
	static public boolean isSendStatusIdle(byte[] mac_address) 
	{
		for(SignalingBase signling: sendingQueue)
		{
			if ( SignalingBase.isMacEquals(mac_address, signling.getMac()) ) 
			{
				return false;
			}
		}
		
		// Check whether Sent List
		if ( sendedInfoMap != null ) 
		{
			Long mac_code = getMacCode(mac_address);
			Iterator<Map.Entry<Long, PidMaker>> iter = sendedInfoMap.entrySet().iterator();
			while(iter.hasNext())  
			{
				Map.Entry<Long, PidMaker> entry =  iter.next();
				Long key = entry.getKey();
				if ( mac_code.equals(key) )
				{
					PidMaker pidCls = entry.getValue();
					if (pidCls != null && pidCls.waitingList.size() > 0 )
					{
						return false;
					}
					break;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Idle means an empty queue and no waiting entries for any device.
	 */
	static public boolean isSendStatusIdle()
	{
		if (sendingQueue.size() > 0)
			return false;

		// Check whether Sent List
		if ( sendedInfoMap != null ) 
		{
			// Get Map in Set interface to get key and value
			Iterator<Map.Entry<Long, PidMaker>> it = sendedInfoMap.entrySet().iterator();

			while(it.hasNext())
			{
				Map.Entry<Long, PidMaker> entry = it.next();
				PidMaker pidCls = entry.getValue();
				if (pidCls != null && pidCls.waitingList.size() > 0 )
					return false;
			}
		}
		
		return true;
	}
}
