/*
 * Turns conversation cursor rows into one of two row layouts, chosen by the row's type column: 1
 * for Facebook rows and 2 for Google rows. getViewTypeCount and getItemViewType let the list
 * recycle each layout separately. newView inflates the layout and caches its views in a Vholder
 * tag, and bindView fills those cached views from the current row. The Date and DateFormat fields
 * are shared by all rows and rewritten on each bind.
 */
package com.evdebex.chitchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.text.DateFormat;
import java.util.Date;

public class ConversationAdapter extends SimpleCursorAdapter{
	private LayoutInflater inflater;
	private Date date = new Date();
	private DateFormat df = DateFormat.getDateTimeInstance();
	private String name;
	private byte[] blob;
	private Vholder myVholder;
	private View view;
	private Bitmap bm;

	
	
	public ConversationAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
	
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	@Override
	public int getItemViewType(int position){
		final Cursor cursor = (Cursor) getItem(position);
		// Maps type 1 to view type 0 and type 2 to view type 1, so the type column must hold 1 or
		// 2 to stay inside the two view types declared above.
		return cursor.getInt(cursor.getColumnIndex("type"))-1;
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		myVholder = new Vholder();
		inflater = LayoutInflater.from(context);
		
		// Only the Facebook layout has a ProfilePictureView, so profile_pic is set here and pic
		// stays null for these rows. The Google branch below does the reverse.
		if(cursor.getInt(cursor.getColumnIndex("type"))==1){
		view = inflater.inflate(R.layout.fconversation, parent, false);
		myVholder.profile_pic = (ProfilePictureView)view.findViewById(R.id.fconversations_pic);
		myVholder.nom = (TextView)view.findViewById(R.id.fconversations_namef);
		myVholder.msg = (TextView)view.findViewById(R.id.fconversations_chat);
		myVholder.time = (TextView)view.findViewById(R.id.fconversations_time);
		myVholder.id = (TextView)view.findViewById(R.id.fid);
		myVholder.type = (TextView)view.findViewById(R.id.ftype);
		}
		
		if(cursor.getInt(cursor.getColumnIndex("type"))==2){
		    view = inflater.inflate(R.layout.gconversation, parent, false);
		    myVholder.pic = (ImageView)view.findViewById(R.id.gconversations_pic);
		    myVholder.nom = (TextView)view.findViewById(R.id.gconversations_name);
		    myVholder.msg = (TextView)view.findViewById(R.id.gconversations_chat);
			myVholder.time = (TextView)view.findViewById(R.id.gconversations_time);
			myVholder.id = (TextView)view.findViewById(R.id.gid);
			myVholder.type = (TextView)view.findViewById(R.id.gtype);
		}
	try {view.setTag(myVholder);}
				catch (NullPointerException e){}
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		Vholder vholder;
		try{
		vholder = (Vholder) view.getTag();
		
		// unread messages are shown in green
		if(c.getInt(c.getColumnIndex("lu"))==0)
			vholder.msg.setTextColor(Color.parseColor("#22780F"));
			else
			vholder.msg.setTextColor(Color.parseColor("#000010"));
		vholder.msg.setText(c.getString(c.getColumnIndex("fblabla")));
		// The date column holds epoch milliseconds. It is written into the shared Date and
		// formatted in the device locale's default date-time style.
		date.setTime(c.getLong(c.getColumnIndex("date")));
		vholder.time.setText(df.format(date));
		name = c.getString(c.getColumnIndex("name"));
		vholder.nom.setText(name);
		
		// Both row types keep the contact id in the fuid column, and Conversation's click handler
		// reads it back from this view as the chat id.
		vholder.id.setText(c.getString(c.getColumnIndex("fuid")));
		if(c.getInt(c.getColumnIndex("type"))==1){
			vholder.profile_pic.setProfileId(c.getString(c.getColumnIndex("fuid")));
			vholder.type.setText("facebook");
		}
		if(c.getInt(c.getColumnIndex("type"))==2){
			vholder.type.setText("google");
			blob = c.getBlob(c.getColumnIndex("avatar"));
			// A Google row with no stored avatar falls back to the bundled buddy3 drawable;
			// otherwise the blob is decoded as a bitmap.
			if(blob==null)
			vholder.pic.setImageResource(R.drawable.buddy3);
			else{
				bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				vholder.pic.setImageBitmap(bm);
			}
		}
		} catch (NullPointerException e){}
	}
     
	/**
	 * Caches a row's views so bindView need not search the layout again. Which of profile_pic and
	 * pic is filled depends on the row type.
	 */
	static class Vholder{
		TextView nom;
		TextView msg;
		TextView time;
		TextView id;
		TextView type;
		ProfilePictureView profile_pic;
		ImageView pic;
	}
}
