/*
 * Shows one row per contact from a cursor, all with the single gp_line layout. newView only
 * inflates; bindView looks up the row's child views each time and fills them with the name (or the
 * uid when name is null), the uid, one of two status icons, and the avatar decoded from a stored
 * byte blob or a default drawable.
 */
package com.evdebex.chitchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * custom adapter for user contacts
 */
public class gpcontactadapter extends SimpleCursorAdapter {
	
	private LayoutInflater inflater;
	/**
	 * Shared decode options reused by every bindView call; the same settings are written before
	 * each decode.
	 */
	private BitmapFactory.Options opt = new BitmapFactory.Options();
	private ImageView pic, availability, looking;
	private TextView nom;
	private TextView uid;
	private View view;
	private byte[] blob;
	private Bitmap bm;

	public gpcontactadapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.gp_line, parent, false);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {	
		
		// Child views are found on every bind rather than cached in a tag, and these fields are
		// overwritten for each row.
		pic = (ImageView)view.findViewById(R.id.gpline_pic);
		nom = (TextView)view.findViewById(R.id.gpline_nom);
		uid = (TextView)view.findViewById(R.id.gpline_id);
		availability = (ImageView)view.findViewById(R.id.gpline_available);
		looking = (ImageView)view.findViewById(R.id.gpline_looking);
		
		if (c.getString(c.getColumnIndex("name")) != null){
			nom.setText(c.getString(c.getColumnIndex("name")));
		}
		else {
			nom.setText(c.getString(c.getColumnIndex("uid")));
		}		
		uid.setText(c.getString(c.getColumnIndex("uid")));
		// Status 1 shows the availability icon; any other value, including 0, shows the looking
		// icon instead, and GONE removes the hidden icon from the layout.
		if (c.getInt(c.getColumnIndex("status")) == 1){
			availability.setVisibility(View.VISIBLE);
			looking.setVisibility(View.GONE);
		}
		else {
			availability.setVisibility(View.GONE);
			looking.setVisibility(View.VISIBLE);
		}
		blob = c.getBlob(c.getColumnIndex("avatar"));
		if (blob == null){
			pic.setImageResource(R.drawable.buddy2);
		}
		else {
			// ALPHA_8 is only a preference; decodeByteArray returns null for bytes it cannot
			// decode, which clears the picture.
			opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
			opt.inDither = true;
			bm = BitmapFactory.decodeByteArray(blob, 0, blob.length,opt);
			pic.setImageBitmap(bm);
		}	
	}
}
