/*
 * Binds a flat list of room items to a grid and sizes each new cell as about a third of a given
 * layout's measured width. An item whose roomType equals the ADD_ROOM ordinal shows only an add
 * button. Any other item shows a panel with its name, an image chosen by room type and RoomStatus,
 * and an optional check box tied to checkStatus. Check changes are written back into the item and
 * then passed to OnCheckChangedListener, and add-button clicks go to OnAddBtnClickListener. The
 * sizing layout must already be measured when the first cells are created, because its width is
 * read at that point.
 */
package com.renrato.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.Renrato.ZaldeTorDefine;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewForRoomAdapter extends BaseAdapter{
    private Context context = null ;
    /**
     * Used only to read a measured width for sizing cells; when null, cells keep the size they get
     * from their inflated layout.
     */
    private LinearLayout gridview_pre_view = null ; 
    private LayoutInflater inflater = null ;
    /**
     * Replaced by the constructor's argument, which may be null; count and item lookups treat null
     * as empty.
     */
    private List<ItemInfo> list = new ArrayList<ItemInfo>() ;
    private boolean showCheckBox = true ;
    private OnCheckChangedListener checkChangedListener = null ;
    private OnAddBtnClickListener addBtnClickListener = null ; 
    public GridViewForRoomAdapter(Context context, LinearLayout gridview_pre_view, List<ItemInfo> list){
        this.context = context ;
        this.gridview_pre_view = gridview_pre_view ; 
        // The caller's list is held by reference, not copied.
        this.list = list ;  
        inflater = LayoutInflater.from(context) ;
    }
    @Override
    public int getCount() {
        if(list != null){
            return list.size();
        }
        return 0;
    }
    @Override
    public ItemInfo getItem(int position) {
        if(list != null){
            // The position is not range-checked here; only a null list is handled.
            return this.list.get(position);
        }
        return null;
    }
    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow an item when it moves and are not stable.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder ;
        if(convertView == null){
            holder = new Holder() ;
            convertView = inflater.inflate(R.layout.item_gridview_room, null) ;
            holder.room_layout = (LinearLayout) convertView.findViewById(R.id.room_layout);
            holder.room_image = (ImageView) convertView.findViewById(R.id.room_image);
            holder.room_name = (TextView) convertView.findViewById(R.id.room_name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox) ;
            holder.add_room = (Button) convertView.findViewById(R.id.add_room);
            
            if(gridview_pre_view != null){
				// Size is set only when a cell is first inflated, so recycled cells keep it. With
				// a measured width of 728: (728 - 8) / 3 = 240 wide and 240 * 230 / 236 = 233
				// high, because integer division drops the fraction.
				final int width_gap = 8 ; 
				final int row_column = 3 ; 
				int width = (gridview_pre_view.getMeasuredWidth() - width_gap)/row_column ; 
				int height = width*230/236 ;
			 	AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height) ;
			 	convertView.setLayoutParams(params);
            }
            convertView.setTag(holder) ;
        }else{
            holder = (Holder)convertView.getTag() ;
        }
        if(this.list != null){
            ItemInfo itemInfo = this.list.get(position) ;
            if(itemInfo != null){
            	// roomType is an int matched against enum ordinals, so it must be stored as an
            	// ordinal of ZaldeTorDefine.RoomType.
            	if(itemInfo.roomType == ZaldeTorDefine.RoomType.ADD_ROOM.ordinal()){
            		holder.room_layout.setVisibility(View.GONE) ;
            		holder.add_room.setVisibility(View.VISIBLE) ;
            		  // The click handler reads addBtnClickListener when the click happens, so a
            		  // listener set after binding still gets the click.
            		  holder.add_room.setOnClickListener(new View.OnClickListener() {
            				@Override
            				public void onClick(View view) {
            					if(addBtnClickListener != null){
            						addBtnClickListener.onClick(view);
            					}
            				}
            			});
            	}else{
            		holder.room_layout.setVisibility(View.VISIBLE) ;
            		holder.add_room.setVisibility(View.GONE) ;
                    holder.room_name.setText(itemInfo.roomName);
                    int roomImageId;
                    // The image comes from the room type and then the status. DISABLE, like any
                    // status with no case of its own, falls through to the _d image of that type.
                    if (itemInfo.roomType == ZaldeTorDefine.RoomType.MASTER_ROOM.ordinal()) {
                    	switch(itemInfo.roomStatus){
							case LED_OFF: {
								roomImageId = R.drawable.room_master_off ;
							}
							break;
							
							case LED_ON: {
								roomImageId = R.drawable.room_master_n ;
							}
							break; 
							
							case DISABLE:
	                        default: {
	                            roomImageId = R.drawable.room_master_d ;
	                        }
	                        break;
                    	}
                    } else if (itemInfo.roomType == ZaldeTorDefine.RoomType.CHILD_ROOM.ordinal()) {
                    	switch(itemInfo.roomStatus){
							case LED_OFF: {
								roomImageId = R.drawable.room_child_off ;
							}
							break;
							
							case LED_ON: {
								roomImageId = R.drawable.room_child_n ;
							}
							break; 
							
							case DISABLE:
	                        default: {
	                            roomImageId = R.drawable.room_child_d ;
	                        }
	                        break;
                    	}
                    } else if (itemInfo.roomType == ZaldeTorDefine.RoomType.GUEST_ROOM.ordinal()) {
                    	switch(itemInfo.roomStatus){
							case LED_OFF: {
								roomImageId = R.drawable.room_guest_off ;
							}
							break;
							
							case LED_ON: {
								roomImageId = R.drawable.room_guest_n ;
							}
							break; 
							
							case DISABLE:
	                        default: {
	                            roomImageId = R.drawable.room_guest_d ;
	                        }
	                        break;
                    	}
                    } else {
                    	switch(itemInfo.roomStatus){
							case LED_OFF: {
								roomImageId = R.drawable.room_other_off ;
							}
							break;
							
							case LED_ON: {
								roomImageId = R.drawable.room_other_n ;
							}
							break; 
							
							case DISABLE:
	                        default: {
	                            roomImageId = R.drawable.room_other_d ;
	                        }
	                        break;
                    	}
                    }
                    holder.room_image.setImageResource(roomImageId);
                    
                    if(this.showCheckBox){
                        holder.checkBox.setVisibility(View.VISIBLE) ;
                        // The old listener is dropped before the recycled box takes this item's
                        // state, so binding reports no change to anyone.
                        holder.checkBox.setOnCheckedChangeListener(null) ;
                        holder.checkBox.setChecked(itemInfo.checkStatus);
                        
                        if(checkChangedListener != null){
                        	
                        	// A new handler is attached on each bind because it captures this
                        	// cell's final position, and a recycled view may now show another
                        	// item.
                        	holder.checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
									// The item is fetched from the current list when the box is
									// toggled, so the write reaches whichever list setList
									// installed last.
									ItemInfo c_itemInfo = list.get(position) ;
					    			if(c_itemInfo != null){
					    				c_itemInfo.checkStatus = arg1 ; 
					    			}
	                                // Fires after checkStatus has been updated, so the listener
	                                // sees the new state in the item.
	                                checkChangedListener.OnCheckChanged(arg0, position, arg1) ;
								}
							}) ;
                        }
                    }else{
                        // Any running animation on the box is cleared before the box is hidden.
                        holder.checkBox.clearAnimation();
                        holder.checkBox.setVisibility(View.GONE) ;
                    }
            	}
            }
        }
        return convertView;
    }
    /**
     * Caches one cell's views so that recycled cells skip the lookups.
     */
    protected class Holder{
        LinearLayout room_layout;
        ImageView room_image;
        TextView room_name;
        CheckBox checkBox;
        Button add_room ;
        Holder(){
        	room_layout = null;
            room_image = null;
            room_name = null;
            checkBox = null;
        	add_room = null;
        }
    }
    /**
     * Defaults give an unnamed OTHER_ROOM in the DISABLE state, which draws the room_other_d
     * image. userObj is never read by the adapter.
     */
    public static class ItemInfo{
    	public int roomId = 0 ;
    	public String roomName = "" ;
    	public int roomType = ZaldeTorDefine.RoomType.OTHER_ROOM.ordinal() ;
    	public RoomStatus roomStatus = RoomStatus.DISABLE ;
    	public boolean checkStatus = false ;
    	public Object userObj = null ; 
    }
    /**
     * Only LED_OFF and LED_ON have images of their own; DISABLE shares the default case.
     */
    public enum RoomStatus{
    	DISABLE, LED_OFF, LED_ON ;
    }
    public List<ItemInfo> getList() {
        return list;
    }
    public void setList(List<ItemInfo> list) {
        // Nothing is redrawn here; cells pick up the new list as they are next bound.
        this.list = list;
    }
    public boolean isShowCheckBox() {
        return showCheckBox;
    }
    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }
    public void setOnCheckChangedListener(OnCheckChangedListener checkChangedListener){
        // Read only when a cell is bound, so cells bound earlier without a listener stay silent
        // until they are bound again.
        this.checkChangedListener = checkChangedListener ;
    }
    public void setOnAddBtnClickListener(OnAddBtnClickListener onAddBtnClickListener){
        this.addBtnClickListener = onAddBtnClickListener ;
    }
    public static interface OnCheckChangedListener{
        public void OnCheckChanged(CompoundButton buttonView, int position, boolean isChecked) ;
    }
    /**
     * Receives the add button itself as the clicked view.
     */
    public static interface OnAddBtnClickListener{
        public void onClick(View v) ;
    }
}
