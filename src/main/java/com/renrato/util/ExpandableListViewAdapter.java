/*
 * Binds a two-level list of ItemInfo objects to an ExpandableListView, where each top-level item
 * is a group and its subList holds that group's children. Group and child rows inflate the same
 * layout and cache their views in a Holder kept as the row's tag. Binding a row sets its title, an
 * optional subtitle, a status image and, while showCheckBox is on, a check box that is read from
 * and written back to the item's checkStatus. Check changes go to an optional
 * OnCheckChangedListener. Each row picks up that listener only when it is bound, so rows bound
 * before it was set report nothing until they are drawn again.
 */
package com.renrato.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
	private Context context ;
    private LayoutInflater inflater ; 
    /**
     * Read on every bind, so a change shows only on rows bound after it.
     */
    private boolean showCheckBox = true ;
    /**
     * The constructor replaces this with the caller's list, which may be null; every count and
     * lookup below checks for null and answers 0 or null.
     */
    private List<ItemInfo> list = new ArrayList<ItemInfo>() ;
    private OnCheckChangedListener checkChangedListener = null ;
    
    public ExpandableListViewAdapter(Context context, List<ItemInfo> list){
        this.context = context ; 
        // The caller's list is kept by reference, so later edits to it show through this adapter.
        this.list = list ;  
        inflater = LayoutInflater.from(context) ; 
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	// An out-of-range group or child, or a null group or sub list, yields null rather than an
    	// exception.
    	if(this.list != null && this.list.size() > groupPosition){
    		ItemInfo parentItemInfo = this.list.get(groupPosition) ;
    		if(parentItemInfo != null){
    			List<ItemInfo> list = parentItemInfo.subList ;
    			if(list != null && list.size() > childPosition){
    				return list.get(childPosition) ;
    			}
    		}
    	}
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are groupPosition*255+childPosition, so group 1 child 3 gives 258. They are unique
        // only while a group has fewer than 255 children, and they change when items move, so
        // they are not reported as stable.
        return groupPosition*255+childPosition;
    }
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
    	Holder holder ;
        if(convertView == null){
            holder = new Holder() ; 
            // No parent is passed, so the layout_ attributes on the layout's root are not turned
            // into layout parameters.
            convertView = this.inflater.inflate(R.layout.item_expandablelistview_common, null) ;
            holder.statusButton = (Button)convertView.findViewById(R.id.statusButton) ;
            // A focusable button inside a list row would take focus away from the row, so it is
            // made non-focusable but still clickable.
            holder.statusButton.setFocusable(false) ;  
            holder.statusButton.setClickable(true) ;  
            holder.title = (TextView)convertView.findViewById(R.id.titleText) ;
            holder.subTitle = (TextView)convertView.findViewById(R.id.subText) ;
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox) ;
            // A recycled row passed back as convertView skips the findViewById calls by reading
            // this Holder.
            convertView.setTag(holder) ; 
        }else{
        	holder = (Holder)convertView.getTag() ;
        }
    	if(this.list != null && this.list.size() > groupPosition){
    		ItemInfo parentItemInfo = this.list.get(groupPosition) ;
    		if(parentItemInfo != null){
    			List<ItemInfo> list = parentItemInfo.subList ;
    			if(list != null && list.size() > childPosition){
    				ItemInfo itemInfo = list.get(childPosition) ;
    				if(itemInfo != null){
    		        	holder.title.setText(itemInfo.title);
    					// subTitle is expected to be non-null; an empty one hides the line with
    					// GONE so it leaves no blank space.
    					if(itemInfo.subTitle.length() > 0){
    						holder.subTitle.setVisibility(View.VISIBLE);
    						holder.subTitle.setText(itemInfo.subTitle) ;
    					}else{
    						holder.subTitle.setVisibility(View.GONE);
    					}
    					// Children have only two images: status 1 gives one drawable, and any
    					// other value, including the default -1, gives the other.
    					if(itemInfo.status == 1){
    						holder.statusButton.setBackgroundResource(R.drawable.ceilingled_wy);
    					}else{
    						holder.statusButton.setBackgroundResource(R.drawable.ceilingled_g);
    					}
    					if(this.showCheckBox){
    						holder.checkBox.setVisibility(View.VISIBLE) ;
    						// The old listener belongs to whatever row this view showed before; it is
    						// taken off first so that setting this row's state does not reach that row.
    						holder.checkBox.setOnCheckedChangeListener(null);
    						holder.checkBox.setChecked(itemInfo.checkStatus);
    						if(this.checkChangedListener != null){
    							// A new handler is made on each bind because it captures this
    							// row's final groupPosition and childPosition, and a recycled view
    							// may now show a different child.
    							holder.checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										// This writes the state into the child at childPosition.
										// The listener is then told isChildSelect=true.
										ItemInfo itemInfo = ExpandableListViewAdapter.this.list.get(groupPosition).subList.get(childPosition) ;
				    					if(itemInfo != null){
				    						itemInfo.checkStatus = isChecked ;
				    					}
				    					checkChangedListener.OnCheckChanged(buttonView, groupPosition, childPosition, true, isChecked) ;
									}
								}) ;
    						}
    					}else{
    						// Any running animation on the box is cleared before it is hidden.
    						holder.checkBox.clearAnimation();
    						holder.checkBox.setVisibility(View.GONE) ;
    					}
    				}	
    			}
    		}
    	}
        return convertView;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
    	// A missing group or a null subList counts as zero children, so such a group expands to
    	// nothing.
    	if(this.list != null && this.list.size() > groupPosition){
    		ItemInfo parentItemInfo = this.list.get(groupPosition) ;
    		if(parentItemInfo != null){
    			List<ItemInfo> list = parentItemInfo.subList ;
    			if(list != null){
    				return list.size() ;
    			}
    		}
    	}
    	return 0 ; 
    }
    @Override
    public Object getGroup(int groupPosition) {
    	if(this.list != null && this.list.size() > groupPosition){
    		return this.list.get(groupPosition) ;
    	}
    	return null ; 
    }
    @Override
    public int getGroupCount() {
    	if(this.list != null){
    		return this.list.size();
    	}
    	return 0 ; 
    }
    @Override
    public long getGroupId(int groupPosition) {
        // Group 2 gives 510, the same base that getChildId adds a child position to.
        return groupPosition*255;
    }
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        Holder holder = null ; 
        if(convertView == null){
            holder = new Holder() ; 
            convertView = this.inflater.inflate(R.layout.item_expandablelistview_common, null) ;
            holder.statusButton = (Button)convertView.findViewById(R.id.statusButton) ;
            holder.statusButton.setFocusable(false) ;  
            holder.statusButton.setClickable(true) ; 
            holder.title = (TextView)convertView.findViewById(R.id.titleText) ;
            holder.subTitle = (TextView)convertView.findViewById(R.id.subText) ;
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox) ;
            convertView.setTag(holder) ; 
        }else{
        	 holder = (Holder)convertView.getTag() ;
        }
        // Only a null list is guarded here; groupPosition comes from the view, which asks only for
        // positions below getGroupCount.
        if(this.list != null){
        	ItemInfo itemInfo = this.list.get(groupPosition) ;
        	if(itemInfo != null){
            	holder.title.setText(itemInfo.title);
            	if(itemInfo.subTitle.length() > 0){
            		holder.subTitle.setVisibility(View.VISIBLE);
                	holder.subTitle.setText(itemInfo.subTitle) ;
            	}else{
            		holder.subTitle.setVisibility(View.GONE);
            	}
            	
            	// An expanded group always shows led_extern. A collapsed one shows one drawable
            	// for status 1, another for 0, and alpha for any other value, such as the default
            	// -1.
            	if(isExpanded){
            		holder.statusButton.setBackgroundResource(R.drawable.led_extern);
            	}else{
            		if(itemInfo.status == 1){
	            		holder.statusButton.setBackgroundResource(R.drawable.ceilingled_wy);
	            	}else{
	            		if(itemInfo.status == 0){
	            			holder.statusButton.setBackgroundResource(R.drawable.ceilingled_g);
	            		}else{
	            			holder.statusButton.setBackgroundResource(R.drawable.alpha);
	            		}	            		
	            	}
            	}
            	
            	if(this.showCheckBox){
            		holder.checkBox.setVisibility(View.VISIBLE) ;
            		// Same detach-then-set order as in getChildView, so binding does not fire the
            		// previous group's handler.
            		holder.checkBox.setOnCheckedChangeListener(null);
            		holder.checkBox.setChecked(itemInfo.checkStatus);
            		if(this.checkChangedListener != null){
            			holder.checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
								ItemInfo itemInfo = ExpandableListViewAdapter.this.list.get(groupPosition) ;
		    					if(itemInfo != null){
		    						itemInfo.checkStatus = isChecked ;
		    					}
		    					// A group change is reported with childPosition 0 and
		    					// isChildSelect false. Listeners must tell groups from children by
		    					// the flag, because a first child also arrives with position 0.
		    					checkChangedListener.OnCheckChanged(buttonView, groupPosition, 0, false, isChecked) ;
							}
						}) ;
            		}
            	}else{
            		holder.checkBox.clearAnimation();
            		holder.checkBox.setVisibility(View.GONE) ;
            	}
        	}
        }
        return convertView;
    }
    @Override
    public boolean hasStableIds() {  
        return false;  
    }  
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child rows take clicks.
        return true;
    }
    /**
     * Caches the four views of one inflated row so that rebinding does no view lookups.
     */
    protected class Holder{
        Button statusButton ;
        TextView title ;
        TextView subTitle ;
        CheckBox checkBox ;
    }
    /**
     * Serves both levels: a group carries its children in subList, while a child's subList is not
     * read. userObj and arg0 are never read by the adapter and are free for the caller's own data.
     */
    public static class ItemInfo{
    	public String title = "" ; 
    	public String subTitle = "" ; 
    	public byte status = -1 ;
    	public boolean checkStatus = false ;
    	public List<ItemInfo> subList = null ;
    	public Object userObj = null ; 
    	public int arg0 = 0 ; 
    } 
    /**
     * Returns the live list, not a copy.
     */
    public List<ItemInfo> getList() {
		return list;
	}
	public void setList(List<ItemInfo> list) {
		// Nothing is redrawn here; rows change as they are next bound.
		this.list = list;
	}
	public boolean isShowCheckBox() {
		return showCheckBox;
	}
	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}
	public void setOnCheckChangedListener(OnCheckChangedListener checkChangedListener){
    	// Passing null stops handlers from being attached on later binds; handlers already
    	// attached keep calling the listener they captured.
    	this.checkChangedListener = checkChangedListener ; 
    }
    public static interface OnCheckChangedListener{
    	/**
    	 * isChildSelect is true for a child row and false for a group row, whose childPosition is
    	 * always 0.
    	 */
    	public void OnCheckChanged(CompoundButton buttonView, int groupPosition, int childPosition, boolean isChildSelect, boolean isChecked) ;
    }
}
