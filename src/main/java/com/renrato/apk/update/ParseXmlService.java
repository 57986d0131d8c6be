/*
 * Reads an update description XML from a stream with a pull parser and returns an UpdateInfo
 * holding the text of each known tag. Tags are matched by name at any depth; unknown tags are
 * skipped, and a repeated tag overwrites the earlier value. Numeric tags are parsed by
 * UpdateInfo's String setters, so bad numbers end the parse with an exception.
 */
package com.renrato.apk.update;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ParseXmlService {
	/**
	 * 解析输入流 得到UpdateInfo实例
	 */
	public UpdateInfo parseXml(InputStream is) throws Exception{  
		UpdateInfo info = new UpdateInfo();
		XmlPullParser  parser = Xml.newPullParser();	//由android.util.Xml创建一个XmlPullParser实例
		//设置输入流 并指明编码方式
		parser.setInput(is, "GB2312");   
		int eventType = parser.getEventType();
		while(eventType!=XmlPullParser.END_DOCUMENT){	//如果事件类型不是文档结束
			switch(eventType){
			case XmlPullParser.START_TAG:	//如果事件类型是标签开始
				if("version".equals(parser.getName())){	
					// nextText leaves the parser on the closing tag, so the next() below moves
					// past it. Whitespace around a number makes Integer.valueOf throw.
					info.setVersionCode(parser.nextText());	
				}else if("name".equals(parser.getName())){
					info.setVersionName(parser.nextText());
				}else if("description".equals(parser.getName())){
					info.setDescription(parser.nextText());
				}else if("apk_url".equals(parser.getName())){
					info.setApkUrl(parser.nextText());
				} else if("wifi_version".equals(parser.getName())){
					info.SetWifiVer(parser.nextText());
				} else if("mcu_version".equals(parser.getName())){
					info.SetMcuVer(parser.nextText());
				} else if("mcu_url".equals(parser.getName())){
					info.SetMcuUrl(parser.nextText());
				} else if("wifi_url".equals(parser.getName())){
					info.SetWifiUrl(parser.nextText());
				}
				break;
			}
			eventType = parser.next();
		}
		return info;
	}
}
