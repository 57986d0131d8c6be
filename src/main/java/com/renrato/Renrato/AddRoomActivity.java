/*
 * Screen for adding a new room or editing an existing one, chosen by whether a "roomId" extra
 * arrives. The room type is kept only as the text in room_type: ajustViewImagebyRoomType writes
 * that label and icon, and the OK handler maps the label back to a RoomType ordinal. Tapping the
 * name row switches between a label and an edit field. OK reads whichever of the two is showing
 * and checks the name is 1–32 characters. It then inserts or updates the room through
 * ZaldeTorRoomInfoDatabase and leaves via backToPrevActivity.
 */
package com.renrato.Renrato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.Renrato.ZaldeTorDefine.RoomInfo;
import com.renrato.Renrato.ZaldeTorDefine.RoomType;
import com.renrato.LedApplication;
import com.renrato.LedMainActivity;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

public class AddRoomActivity extends BaseActivity
{
	private ImageView room_image = null;
	private TextView room_type = null;
	
	/**
	 * True while the EditText is shown in place of the name label; the OK handler reads the name
	 * from whichever view this flag marks as active.
	 */
	private boolean bEditRoomName = false;
	private TextView room_name = null;
	private EditText edit_room_name = null;
	
	/**
	 * -1 marks a new room; any other value is the id being edited, and it decides insert versus
	 * update, whether a default name is generated, and where back navigation goes.
	 */
	private int curRoomId = -1;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) 
	{  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_add_room);
        
        room_image = (ImageView) findViewById(R.id.room_image);
        room_type = (TextView) findViewById(R.id.room_type);
        
        room_name = (TextView) findViewById(R.id.room_name);
        edit_room_name = (EditText) findViewById(R.id.edit_room_name);
        
        Intent intent = getIntent();
        // With no "roomType" extra the screen starts as a master room.
        int roomType = intent.getIntExtra("roomType", RoomType.MASTER_ROOM.ordinal());
        curRoomId = intent.getIntExtra("roomId", -1);
        
        // The existing name is set before ajustViewImagebyRoomType runs; that method only
        // overwrites the name when curRoomId is -1, so an edited room keeps its name.
        if(curRoomId != -1)
        {
        	//edit
        	String curRoomName = intent.getStringExtra("roomName");
        	room_name.setText(curRoomName);
        	edit_room_name.setText(curRoomName);
        }
        
        ajustViewImagebyRoomType(roomType);
        
        LinearLayout room_type_layout = (LinearLayout) findViewById(R.id.room_type_layout);
        LinearLayout room_name_layout = (LinearLayout) findViewById(R.id.room_name_layout);
        Button ok_btn = (Button) findViewById(R.id.ok_btn);
        
        room_type_layout.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				//change room type
				String[] strRoomType = {getString(R.string.master_room), getString(R.string.child_room), getString(R.string.guest_room), getString(R.string.other)};
				new AlertDialog.Builder(AddRoomActivity.this)
				.setItems(strRoomType, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Dialog positions 0–3 follow the order of strRoomType; any other index
						// would keep this master default.
						int roomType = RoomType.MASTER_ROOM.ordinal();
						switch(which)
						{
						case 0:
							roomType = RoomType.MASTER_ROOM.ordinal();
							break;
						case 1:
							roomType = RoomType.CHILD_ROOM.ordinal();
							break;
						case 2:
							roomType = RoomType.GUEST_ROOM.ordinal();
							break;
						case 3:
							roomType = RoomType.OTHER_ROOM.ordinal();
							break;
						}
						ajustViewImagebyRoomType(roomType);
					}
				}).show();
			}
        });
        
        room_name_layout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				// A second tap commits the entry. An empty or over-32-character name shows a toast
				// and leaves the label unchanged. The edit field is hidden in every case.
				if(bEditRoomName)
				{
					bEditRoomName = false;
					String strRoomName = edit_room_name.getText().toString().trim();
					if(strRoomName.length() == 0)
					{
						LedApplication.showToast(CommonApi.getApplication(), getString(R.string.roomname_cannot_be_null));
					}
					else if(strRoomName.length() > 32)
					{
						LedApplication.showToast(CommonApi.getApplication(), getString(R.string.roomname_cannot_big_32));
					}
					else
					{
						room_name.setText(strRoomName);
					}
					room_name.setVisibility(View.VISIBLE);
					edit_room_name.setVisibility(View.GONE);
				}
				else
				{
					bEditRoomName = true;
					// The first tap seeds the edit field from the current label so editing starts
					// from the shown name.
					edit_room_name.setText(room_name.getText().toString().trim());
					room_name.setVisibility(View.GONE);
					edit_room_name.setVisibility(View.VISIBLE);
					showKeyboard(edit_room_name);
				}
			}
        	
        });
        
        ok_btn.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View arg0)
        	{
        		String strRoomName;
        		if(bEditRoomName)
        		{
        			strRoomName = edit_room_name.getText().toString().trim();
        		}
        		else
        		{
        			strRoomName = room_name.getText().toString().trim();
        		}
        		
        		if(strRoomName.length() == 0)
        		{
        			LedApplication.showToast(CommonApi.getApplication(), getString(R.string.roomname_cannot_be_null));
        			return ;
        		}
        		else if(strRoomName.length() > 32)
        		{
        			LedApplication.showToast(CommonApi.getApplication(), getString(R.string.roomname_cannot_big_32));
        			return ;
        		}
        		
        		//get roomtype
        		int roomType = RoomType.MASTER_ROOM.ordinal();
        		// Compares the displayed label against the same string resources
        		// ajustViewImagebyRoomType writes; a label matching none of them falls back to
        		// master room.
        		String strRoomType = room_type.getText().toString().trim();
        		if(strRoomType.contentEquals(getString(R.string.master_room)))
        		{
        			roomType = RoomType.MASTER_ROOM.ordinal();
        		}
        		else if(strRoomType.contentEquals(getString(R.string.child_room)))
        		{
        			roomType = RoomType.CHILD_ROOM.ordinal();
        		}
        		else if(strRoomType.contentEquals(getString(R.string.guest_room)))
        		{
        			roomType = RoomType.GUEST_ROOM.ordinal();
        		}
        		else if(strRoomType.contentEquals(getString(R.string.other)))
        		{
        			roomType = RoomType.OTHER_ROOM.ordinal();
        		}
        		
        		//check roomname exist
        		if(curRoomId == -1)
        		{
        			// Only new rooms are checked for a duplicate name; an edit passes the name
        			// straight to updateRoomInfo.
        			if(ZaldeTorRoomInfoDatabase.isRoomNameExist(strRoomName))
        			{
        				LedApplication.showToast(CommonApi.getApplication(), getString(R.string.roomname_exist));
        			}
        			else
        			{
        				ZaldeTorRoomInfoDatabase.insertRoomToDataBase(roomType, strRoomName);
        			}
        		}
        		else
        		{
        			ZaldeTorRoomInfoDatabase.updateRoomInfo(curRoomId, roomType, strRoomName);
        		}
        		backToPrevActivity();
        	}
        });
        
        Button back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View arg0)
        	{
        		backToPrevActivity();
        	}
        });
	}

	/**
	 * Any value other than the master, child and guest ordinals, including OTHER_ROOM and
	 * ADD_ROOM, shows the "other" label and icon.
	 */
	public void ajustViewImagebyRoomType(int roomType)
	{
		if(roomType == RoomType.MASTER_ROOM.ordinal())
		{
			room_type.setText(R.string.master_room);
			room_image.setImageResource(R.drawable.room_master_n);
		}
		else if(roomType == RoomType.CHILD_ROOM.ordinal())
		{
			room_type.setText(R.string.child_room);
			room_image.setImageResource(R.drawable.room_child_n);
		}
		else if(roomType == RoomType.GUEST_ROOM.ordinal())
		{
			room_type.setText(R.string.guest_room);
			room_image.setImageResource(R.drawable.room_guest_n);
		}
		else
		{
			room_type.setText(R.string.other);
			room_image.setImageResource(R.drawable.room_other_n);
		}
		if(curRoomId == -1)
		{
			// Example: if getRoomCount reports 2 rooms of this type, the proposal is the type
			// label followed by 3. If that name is taken, the code tries suffixes _2, _3, and so
			// on, giving names such as label3_2. With a count of 0 the bare label is tried first.
			int roomCountByRoomType = ZaldeTorRoomInfoDatabase.getRoomCount(-1, roomType);
			String strRoomName = room_type.getText().toString();
			if(roomCountByRoomType > 0)
			{
				strRoomName += ""+(roomCountByRoomType+1);
			}
			if(ZaldeTorRoomInfoDatabase.isRoomNameExist(strRoomName))
			{
				String strRoomNameBase = strRoomName + "_";
				int index = 2;
				strRoomName = strRoomNameBase + (index++);
				// Ends only once isRoomNameExist returns false for a generated candidate.
				while(ZaldeTorRoomInfoDatabase.isRoomNameExist(strRoomName))
				{
					strRoomName = strRoomNameBase + (index++);
				}
			}
			room_name.setText(strRoomName);
			edit_room_name.setText(strRoomName);
		}
	}
	@Override
    public boolean backToPrevActivity()
    {
    	// A new room returns to the main screen. An edited room reopens RoomActivity with the id,
    	// type and name read back from the database, or goes to the main screen if the room no
    	// longer loads.
    	if(curRoomId == -1)
    	{
    		ChangeActivity(LedMainActivity.class);
    	}
    	else
    	{
    		RoomInfo curRoomInfo = ZaldeTorRoomInfoDatabase.getRoomInfo(curRoomId);
    		if(curRoomInfo != null)
    		{
    			Intent intent = new Intent();
    			intent.putExtra("roomId", curRoomInfo.roomId);
    			intent.putExtra("roomType", curRoomInfo.roomType);
            	intent.putExtra("roomName", curRoomInfo.roomName);
    			ChangeActivity(RoomActivity.class, intent);
    		}
    		else
    		{
    			ChangeActivity(LedMainActivity.class);
    		}
    	}
		return true;
    }
    
	@Override
	public void handleMessage(Message msg)
	{
		// The listed events are swallowed here with no action; every other message is passed to
		// the base class handler.
		switch(msg.what)
		{
			case EventIdCollect.WIFI_CONNECT:
			case EventIdCollect.WIFI_DISCONNECT:
			case EventIdCollect.GET_NEW_DEVICE:
			case EventIdCollect.GET_DEVICE_NAME:
			case EventIdCollect.GET_SUB_DEVICE_INFO:
			case EventIdCollect.GET_SUB_DEVICE_NAME:
			case EventIdCollect.WIFI_RESTART_CONFORM:
			case EventIdCollect.WIFI_RESET_CONFORM:
			case EventIdCollect.DEVICE_OFF_LINE:
			case EventIdCollect.GET_CEILING2_INFO:
			case EventIdCollect.GET_CEILING2_ONOFF_STATUS:
				break;
			default:
			  super.handleMessage(msg);
			  break;
		}
	}
	
}
