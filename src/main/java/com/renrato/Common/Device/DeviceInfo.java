/*
 * Describes one discovered device and the list of its sub-devices. It holds the six-byte MAC,
 * type, name, AP and router settings with their status bytes, the IP and a count of unanswered
 * broadcasts. getSubDeviceInfo searches the sub-device list by id.
 */
package com.renrato.Common.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 针对具体某一型号设备的定义类 外部应该用此类定义的常量代表不同类型的设备
 */
public class DeviceInfo 
{
    /**
     * 下面的deviceTypeid这DeviceTypeCollect里保持统一
     */
    public class DeviceTypeCollect 
    {
        public final static int DEVICE_TYPE_REPEATER = 0x0; // 穿透板
        public final static int DEVICE_TYPE_PLANT = 0x1; // 植物灯
        public final static int DEVICE_TYPE_CEILING_1 = 0x2; // 射灯
        public final static int DEVICE_TYPE_CEILING_2 = 0x3; // 吸顶灯
    }

	public byte macId[] = new byte[6];
	public byte deviceType = 0;
	public String deviceName = "";
    public byte deviceNameStatus = 0;

    /**
     * Both ApInfo fields stay null until assigned.
     */
    public ApInfo apInfo = null;
    public byte apInfoStatus = 0;

    public ApInfo routeInfo = null;
    public byte routeInfoStatus = 0;

	public byte subDeviceNum;
    public byte subDeviceStatus = 0;

    public String ip;
    
	// 发送广播没收到回应的计数
	public int nBroadcastNoRespondCount = 0;

	/**
	 * getSubDeviceList returns this list itself, so changes made through it change this device.
	 */
	private List<SubDeviceInfo> subDeviceInfo = new ArrayList<SubDeviceInfo>();
	public List<SubDeviceInfo> getSubDeviceList() 
    {
		return subDeviceInfo;
	}

    public SubDeviceInfo getSubDeviceInfo(byte subDeviceId)
    {
        Iterator<SubDeviceInfo> it = subDeviceInfo.iterator();
        while (it.hasNext())
        {
            SubDeviceInfo subDevInfo = it.next();
            // Linear scan: the first entry with a matching id wins, and null means no match.
            if(subDevInfo.subDeviceId == subDeviceId)
                return subDevInfo;
        }

        return null;
    }

	public DeviceInfo() 
    {
	}
}
