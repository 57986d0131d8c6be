/*
 * Inflates the ceiling-LED toolbar layout into this LinearLayout and finds its three buttons and
 * three labels. It sizes every button and label once, in the constructor, from the screen size:
 * icons keep a 160:140 width-to-height ratio, scaled against a 1740-pixel reference height and
 * shrunk if three of them would not fit across the screen. Each button opens its screen by passing
 * an activity class to BaseActivity.ChangeActivity.
 */
package com.renrato.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.SetupActivity;
import com.renrato.CeilingLed.TimerListActivity;
import com.zaldetor.R;

public class CeilintLedToolBar extends LinearLayout {  
	
	private Button btn_control = null;
	private Button btn_timer = null;
	private Button btn_setup = null;
	private TextView text_btn_control=null;
	private TextView text_btn_timer=null;
	private TextView text_btn_setup=null;
	
    
    /**
     * This is the (Context, AttributeSet) constructor that XML inflation calls. All sizing and
     * wiring happens here, so the values are not recomputed if the screen size changes later.
     */
    public CeilintLedToolBar(final Context context, AttributeSet attrs) {   
        super(context, attrs);  
        //加载res/layout/下的ceiling_led_toolbar.xml布局文件
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // Passing this as the root attaches the inflated children to this layout. The findViewById
        // calls below depend on that.
        layoutInflater.inflate(R.layout.ceiling_led_toolbar, this);  
         
        btn_control = (Button)findViewById(R.id.btn_control);
        btn_timer = (Button)findViewById(R.id.btn_timer);
        btn_setup = (Button)findViewById(R.id.btn_setup);
        
        text_btn_control=(TextView)findViewById(R.id.text_btn_control);
        text_btn_timer=(TextView)findViewById(R.id.text_btn_timer);
        text_btn_setup=(TextView)findViewById(R.id.text_btn_setup);

        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int width=wm.getDefaultDisplay().getWidth();
        int height=wm.getDefaultDisplay().getHeight(); 
        int statusBarHeight=CommonApi.getStatusBarHeight(context);
        // If the status bar lookup fails, getStatusBarHeight returns 0 and the full display height
        // is used.
        height-=statusBarHeight;
 

    	// Integer division truncates at each step. For example, a usable height of 1860 gives an
    	// icon height of 1860*140/1740 = 149 and an icon width of 149*160/140 = 170.
    	int toolbarIconHeight=(height*140)/1740;
    	int toolbarIconWide=(toolbarIconHeight*160)/140;
    	// The clamp keeps all three icons within the screen width. With a width of 400 the icon
    	// width becomes 133 and the height 133*140/160 = 116.
    	if((toolbarIconWide*3)>width){
    		toolbarIconWide=width/3;
    		toolbarIconHeight=toolbarIconWide*140/160;
    	}
        
        //////control button//////
        LinearLayout.LayoutParams btn_control_layout=(LayoutParams) btn_control.getLayoutParams();
        if(btn_control_layout!=null){
            btn_control_layout.width=toolbarIconWide;
            btn_control_layout.height=toolbarIconHeight;
        }  
        
        //////timer button//////
        LinearLayout.LayoutParams btn_timer_layout=(LayoutParams) btn_timer.getLayoutParams();
        if(btn_timer_layout!=null){
            btn_timer_layout.width=toolbarIconWide;
            btn_timer_layout.height=toolbarIconHeight;
        }
        
        //////setup button//////
        LinearLayout.LayoutParams btn_setup_layout=(LayoutParams) btn_setup.getLayoutParams();
        if(btn_setup_layout!=null){
            btn_setup_layout.width=toolbarIconWide;
            btn_setup_layout.height=toolbarIconHeight;
        }
        
        // Label height is 50/1740 of the usable height, for example 53 for 1860. Labels get the
        // icon width so each label lines up under its button.
        int toolbarIconTextHeight=(height*50)/1740;
        
        
        //////control button text//////
        LinearLayout.LayoutParams text_btn_control_layout=(LayoutParams) text_btn_control.getLayoutParams();
        if(text_btn_control_layout!=null){
            text_btn_control_layout.width=toolbarIconWide;
            text_btn_control_layout.height=toolbarIconTextHeight;
        }       
        
        //////timer button text//////  
        LinearLayout.LayoutParams text_btn_timer_layout=(LayoutParams) text_btn_timer.getLayoutParams();
        if(text_btn_timer_layout!=null){
            text_btn_timer_layout.width=toolbarIconWide;
            text_btn_timer_layout.height=toolbarIconTextHeight;
        }
        
        //////setup button text//////
        LinearLayout.LayoutParams text_btn_setup_layout=(LayoutParams) text_btn_setup.getLayoutParams();
        if(text_btn_setup_layout!=null){
            text_btn_setup_layout.width=toolbarIconWide;
            text_btn_setup_layout.height=toolbarIconTextHeight;
        }
        
         
        // The handler needs no context of its own, because the switch goes through the static
        // BaseActivity.ChangeActivity.
        btn_control.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				BaseActivity.ChangeActivity(CeilingLedActivity.class);
			}
        });
        
        btn_timer.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				BaseActivity.ChangeActivity(TimerListActivity.class);
			}
        });
        
        btn_setup.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				BaseActivity.ChangeActivity(SetupActivity.class);
			}
        });
         
    }  

	/**
	 * Returns the button found in the constructor. It is null only if the layout has no view with
	 * that id.
	 */
	public Button getBtn_control() {
		return btn_control;
	}

	public Button getBtn_timer() {
		return btn_timer;
	}

	public Button getBtn_setup() {
		return btn_setup;
	}
	
	
    
}
