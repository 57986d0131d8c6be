/*
 * A header bar that reads button visibility, button drawables and a title from PageHeaderView
 * attributes, then inflates its layout into itself. Its height is scaled to the screen height
 * minus the status bar, and both buttons are made square at that height. Each button click is
 * wrapped in a Message and passed straight to the current activity's handleMessage. The attributes
 * are copied into fields before inflation because initUI, which runs after the views are found,
 * applies them.
 */
package com.renrato.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.zaldetor.R;

public class PageHeaderView extends LinearLayout {
	private ImageButton LeftButton ;   
	private ImageButton RightButton ;
	private TextView headerTitleView;
	private String headerTitleName;
	private boolean showLeftBtn = false ; 
	private Drawable leftBtnDrawable = null ; 
	private boolean showRightBtn = false ; 
	private Drawable rightBtnDrawable = null ; 

	public PageHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs) ;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageHeaderView);
		// attribute indices: 0 show left, 1 left drawable, 2 show right, 3 right drawable, 4 title
		showLeftBtn = a.getBoolean(0, false);
		showRightBtn = a.getBoolean(2, false);
		headerTitleName = a.getString(4) ;
		leftBtnDrawable = a.getDrawable(1) ; 
		rightBtnDrawable = a.getDrawable(3) ; 
		// All needed values are already copied into fields, so the array can be recycled before
		// inflation.
		a.recycle();
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        mInflater.inflate(R.layout.page_header_title, this, true); 
        
        LeftButton = (ImageButton)this.findViewById(R.id.left_btn) ;
        RightButton = (ImageButton)this.findViewById(R.id.right_btn) ;
        headerTitleView = (TextView)this.findViewById(R.id.head_title);
        RelativeLayout root_layout = (RelativeLayout)this.findViewById(R.id.root_layout) ;
        // Inflating with this view as the root gives root_layout LinearLayout parameters, which is
        // why the cast holds.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)root_layout.getLayoutParams() ;
        if(lp != null){
        	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
        	int statusBarHeight = CommonApi.getStatusBarHeight(context) ;
    		// With a 1920-pixel display and a 60-pixel status bar: 1860 available, and 135 * 1860
    		// / 1740 = 144, so the bar and both square buttons are 144 pixels. Multiplying before
    		// dividing keeps the integer result from losing precision.
    		int root_layout_height = wm.getDefaultDisplay().getHeight()-statusBarHeight;
    		lp.height = 135*root_layout_height/1740 ;
    		
    		RelativeLayout.LayoutParams LeftButton_layout = (RelativeLayout.LayoutParams)LeftButton.getLayoutParams() ;
    		if(LeftButton_layout != null){
    			LeftButton_layout.width = lp.height ;
    			LeftButton_layout.height = lp.height ;
    		}
    		RelativeLayout.LayoutParams RightButton_layout = (RelativeLayout.LayoutParams)RightButton.getLayoutParams() ;
    		if(RightButton_layout != null){
    			RightButton_layout.width = lp.height ;
    			RightButton_layout.height = lp.height ;
    		}
        }

        initUI();
        initAction();
	}
	public void initUI(){
		if(showLeftBtn == true){
			LeftButton.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE, not GONE, so a hidden button still takes up its space in the layout.
			LeftButton.setVisibility(View.INVISIBLE);
		}
		if(showRightBtn == true){
			RightButton.setVisibility(View.VISIBLE);
		}else{
			RightButton.setVisibility(View.INVISIBLE);
		}
		headerTitleView.setText(headerTitleName);
		if(leftBtnDrawable != null){
			// A button without an attribute drawable keeps the background from the inflated
			// layout.
			LeftButton.setBackgroundDrawable(leftBtnDrawable);
		}
		if(rightBtnDrawable != null){
			RightButton.setBackgroundDrawable(rightBtnDrawable);
		}
	}

	public void initAction(){
		LeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message comes from the shared pool and is handed directly to handleMessage,
				// not sent through a Handler, so it is handled during the click itself. obj
				// carries the clicked button and both args are zero.
				Message uiMsg = Message.obtain();
				uiMsg.obj = LeftButton;
				uiMsg.arg1 = 0;
				uiMsg.arg2 = 0;
				// left header button click
				uiMsg.what = BaseActivity.EventIdCollect.UI_CLICK_PAGE_HEADER_LEFT_BTN;
				CommonApi.getCurrActivity().handleMessage(uiMsg);
			}
		});
		RightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message uiMsg = Message.obtain();
				uiMsg.obj = RightButton;
				uiMsg.arg1 = 0;
				uiMsg.arg2 = 0;
				// right header button click
				uiMsg.what = BaseActivity.EventIdCollect.UI_CLICK_PAGE_HEADER_RIGHT_BTN;
				CommonApi.getCurrActivity().handleMessage(uiMsg);
			}
		});
	}
	
	/**
	 * The buttons and title view are exposed so that screens can change them after initUI has run.
	 */
	public ImageButton getLeftButton(){
		return LeftButton;	
	}
	
	public ImageButton getRightButton(){
		return RightButton;	
	}
	
	public TextView getHeaderTitleView(){
		return this.headerTitleView;	
		
	}
}
