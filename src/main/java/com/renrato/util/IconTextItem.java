/*
 * A LinearLayout that inflates an icon and a text view into itself and fills them from
 * IconTextItem attributes in XML. The two setters change the icon and text after construction.
 */
package com.renrato.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldetor.R;

public class IconTextItem extends LinearLayout {
	
	private ImageView ic;
	private TextView tx;
	
	/**
	 * Inflates the layout with no attributes, so the icon and text start empty.
	 */
	public IconTextItem(Context context) {
		this(context, null);
	}
	
	public IconTextItem(Context context, AttributeSet attrs){
		super(context,attrs);
		
		// Attaching to this view makes the inflated views its children, which is why findViewById
		// on this finds them.
		LayoutInflater.from(context).inflate(R.layout.icon_text_layout, this,true);
		
		ic = (ImageView)findViewById(R.id.icontext_icon);
		tx = (TextView)findViewById(R.id.icontext_text);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.IconTextItem);
		
		// getIndexCount covers only attributes that are actually set, so unset ones leave the
		// inflated views unchanged.
		final int N = a.getIndexCount();
		
		// attribute indices: 0 text, 1 text color, 2 orientation, 3 icon
		for (int i = 0; i < N;  i++) {
            int attr = a.getIndex(i);
            switch (attr){
            case 0:
                final int id = a.getResourceId(attr, 0);
                // A positive resource id means the text is a string resource; otherwise the
                // attribute holds a literal string.
                if (id > 0) {
                    tx.setText(a.getResources().getText(id));
                } else {
                    tx.setText(a.getString(attr));
                }
                break;

            case 1:
                tx.setTextColor(a.getColor(attr, Color.WHITE));
                break;
                
            case 2:
            	final int orientation = a.getInt(attr, 0);
            	// 1 selects HORIZONTAL, any other value VERTICAL
                this.setOrientation(orientation==1?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
                break;
            
            case 3:
                final int iconId = a.getResourceId(attr, 0);
                // When no drawable resource is given, the icon falls back to ic_launcher.
                ic.setImageResource((iconId>0)?iconId:R.drawable.ic_launcher);
                break;

            default:
                break;
            }
		}
		
		ic.invalidate();
		tx.invalidate();
		
		// Recycled only after every attribute has been read, since a recycled TypedArray must not
		// be used again.
		a.recycle();	
	}
	
	public void setImageResource(int resId){
		ic.setImageResource(resId);
	}
	
	public void setTextViewText(String sText){
		tx.setText(sText);
	}
}
