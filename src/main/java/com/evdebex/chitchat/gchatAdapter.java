/*
 * Shows chat messages from a cursor in a list, picking one of four row layouts from each row's
 * integer "sens" column: values 1 and 2 are text rows and 3 and 4 are picture rows, each value
 * with its own layout. getItemViewType and getViewTypeCount tell the list how many row kinds
 * exist, so a recycled row is only reused for a row of the same kind. newView inflates the layout
 * and caches its child views in a ViewHolder tag, and bindView reads that tag and fills it from
 * the current cursor row. Text rows get smiley images spliced in by treatMystring, and every row
 * shows its "date" column formatted in UTC through one shared Date and DateFormat.
 */
package com.evdebex.chitchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class gchatAdapter extends SimpleCursorAdapter {
	
	private LayoutInflater inflater;
	private Context myContext;
	private View view;
	/**
	 * Holds the result of the latest treatMystring call; each call replaces it with a new
	 * SpannableString, so rows already bound keep their own text.
	 */
	private SpannableString ssb;	
	/**
	 * Reused for every row: bindView sets its time and formats it at once, so no row keeps a
	 * reference to it.
	 */
	private Date date = new Date();
	/**
	 * Date-time format for the device locale; the constructor switches its zone to UTC.
	 */
	private DateFormat df = DateFormat.getDateTimeInstance();
	
	/**
	 * Caches a row's child views so bindView avoids findViewById on each bind; text rows fill
	 * myText and myTime, picture rows fill picpic and myTime, and the remaining field stays null.
	 */
	static class ViewHolder {
        TextView myText;
        TextView myTime;
        ImageView picpic;
	}	

	public gchatAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
		myContext = context;
		// Stored "date" values are read as epoch milliseconds, and with UTC set they print as UTC
		// wall-clock time rather than the device's local time.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));		
	}
	
	@Override
	public int getItemViewType(int position) {
	    // getItem returns the cursor moved to this position, so the column is read for that row.
	    Cursor cursor = (Cursor)getItem(position);
	    //sens values 1-4 map to view types 0-3
	    return cursor.getInt(cursor.getColumnIndex("sens"))-1;
	}

	@Override
	public int getViewTypeCount() {
	    // Must equal the number of distinct values getItemViewType returns, here 0 to 3; the list
	    // keeps a recycle pool per type, so a text row is never handed to bindView for a picture
	    // row.
	    return 4;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		inflater = LayoutInflater.from(context);
		ViewHolder myViewHolder = new ViewHolder();
		// The sens value picks both the layout and which ViewHolder fields are looked up, since
		// each layout uses its own view ids.
		if (cursor.getInt(cursor.getColumnIndex("sens")) == 1){
			view = inflater.inflate(R.layout.fchat_line, parent, false);
			myViewHolder.myText = (TextView)view.findViewById(R.id.fchat_text);
	        myViewHolder.myTime = (TextView)view.findViewById(R.id.mytime_chat);			
		}
		if (cursor.getInt(cursor.getColumnIndex("sens")) == 2){
			view = inflater.inflate(R.layout.fchat_line_out, parent, false);
			myViewHolder.myText = (TextView)view.findViewById(R.id.fchat_text_out);
	        myViewHolder.myTime = (TextView)view.findViewById(R.id.mytime_chat_out);			
		}
		
		if (cursor.getInt(cursor.getColumnIndex("sens")) == 3){
			view = inflater.inflate(R.layout.fchat_pic, parent, false);
			myViewHolder.picpic = (ImageView)view.findViewById(R.id.fchat_pic);
	        myViewHolder.myTime = (TextView)view.findViewById(R.id.mytime_pic);			
		}
		if (cursor.getInt(cursor.getColumnIndex("sens")) == 4){
			view = inflater.inflate(R.layout.fchat_pic_out, parent, false);
			myViewHolder.picpic = (ImageView)view.findViewById(R.id.fchat_pic_out);
	        myViewHolder.myTime = (TextView)view.findViewById(R.id.mytime_pic_out);			
		}
		
		//save viewholder elements
		view.setTag(myViewHolder);		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {	
		
		//fetch viewholder element
		ViewHolder myViewHolder = (ViewHolder) view.getTag();
		
		// This test must match newView's choice: sens 1 or 2 means myText was filled, and any
		// other value relies on picpic having been filled.
		if (c.getInt(c.getColumnIndex("sens")) == 1 || c.getInt(c.getColumnIndex("sens")) == 2){
			// BufferType.SPANNABLE keeps the ImageSpans from treatMystring so smileys render as
			// images.
			myViewHolder.myText.setText(treatMystring(c.getString(c.getColumnIndex("fblabla"))), TextView.BufferType.SPANNABLE);
			date.setTime(c.getLong(c.getColumnIndex("date")));
	        myViewHolder.myTime.setText(df.format(date));
		}
		else {
			// The "chemin" column holds a file path; the image is decoded at full size on each
			// bind, and decodeFile returns null when the file can't be decoded, which clears the
			// ImageView.
			Bitmap bmap = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("chemin")));
	        myViewHolder.picpic.setImageBitmap(bmap);
	        date.setTime(c.getLong(c.getColumnIndex("date")));
	        myViewHolder.myTime.setText(df.format(date));			
		}      
	
	}
	
	/**
	 * take a text string and return a spannablestring with smilies
	 * @param input : text string to get parsed
	 * @return SpannableString
	 */
	private SpannableString treatMystring(String input) {
		// indexOf finds only the first match, so only the first occurrence of each smiley gets an
		// image. For example, in "hi :) :)" only indices 3-5 are replaced.
		ssb = new SpannableString(input);
		
		//check smiles :
		if (input.contains("O:)")){
			// The longer "O:)" is tested first because ":)" is inside it; with else-if, a message
			// containing "O:)" gets no ":)" span even for a separate ":)" elsewhere, so "O:) :)"
			// only marks indices 0-3.
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley2), input.indexOf("O:)"), input.indexOf("O:)")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		else if (input.contains(":)")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley1), input.indexOf(":)"), input.indexOf(":)")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		// Same pairing for the nose forms: "O:-)" spans 4 characters, and ":-)" is only tried when
		// "O:-)" is absent.
		if (input.contains("O:-)")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley2), input.indexOf("O:-)"), input.indexOf("O:-)")+4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		else if (input.contains(":-)")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley1), input.indexOf(":-)"), input.indexOf(":-)")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (input.contains("B-)")){
			// The checks from here on are independent ifs, so several different smileys in one
			// message each get a span; the end index is always the start plus the smiley's length.
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley3), input.indexOf("B-)"), input.indexOf("B-)")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-D")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley4), input.indexOf(":-D"), input.indexOf(":-D")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains("=D")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley4), input.indexOf("=D"), input.indexOf("=D")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}			
		if(input.contains(":-P")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley5), input.indexOf(":-P"), input.indexOf(":-P")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":P")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley5), input.indexOf(":P"), input.indexOf(":P")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(";-)")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley6), input.indexOf(";-)"), input.indexOf(";-)")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(";)")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley6), input.indexOf(";)"), input.indexOf(";)")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-|")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley7), input.indexOf(":-|"), input.indexOf(":-|")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":|")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley7), input.indexOf(":|"), input.indexOf(":|")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-$")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley8), input.indexOf(":-$"), input.indexOf(":-$")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":$")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley8), input.indexOf(":$"), input.indexOf(":$")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-*")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley9), input.indexOf(":-*"), input.indexOf(":-*")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":*")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley9), input.indexOf(":*"), input.indexOf(":*")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-x")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley10), input.indexOf(":-x"), input.indexOf(":-x")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-(")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley11), input.indexOf(":-("), input.indexOf(":-(")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":(")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley11), input.indexOf(":("), input.indexOf(":(")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":'(")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley12), input.indexOf(":'("), input.indexOf(":'(")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-[")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley13), input.indexOf(":-["), input.indexOf(":-[")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		// The Java literal ":-\\" is three characters, colon, hyphen and one backslash, hence +3.
		if(input.contains(":-\\")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley14), input.indexOf(":-\\"), input.indexOf(":-\\")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-O")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley15), input.indexOf(":-O"), input.indexOf(":-O")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains("o.O")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley16), input.indexOf("o.O"), input.indexOf("o.O")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":-!")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley17), input.indexOf(":-!"), input.indexOf(":-!")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains(":O")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley18), input.indexOf(":O"), input.indexOf(":O")+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(input.contains("=-O")){
			ssb.setSpan(new ImageSpan(myContext, R.drawable.ic_smiley19), input.indexOf("=-O"), input.indexOf("=-O")+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return ssb;
	}	
}
