/*
 * Binds a list of OrderData to rows inflated from the "list_item" layout. Each row gets four value
 * fields (number, date, amount, server name) and four label fields drawn black and bold. It uses
 * the view-holder pattern: the eight TextViews are looked up once per inflated row, stored in the
 * row's tag, and reused when the ListView recycles that row. The constructor keeps the caller's
 * list without copying it, so rows reflect that list as it is when each row is drawn.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater myInflater;
	/**
	 * Shared with the caller; positions passed to the methods below index straight into it.
	 */
	private List<OrderData> orders;
	
	public OrderAdapter(Context context, List<OrderData> order){
		super();
		myInflater = LayoutInflater.from(context);
		this.orders=order;
		this.context = context;
	}
	
	@Override
	public int getCount(){
		return this.orders.size();
	}
	
	@Override
	public Object getItem(int position){
		return this.orders.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// indexOf returns the first equal element, so for distinct orders the id equals position,
		// but a duplicate entry (by OrderData.equals) gets the id of its first match.
		return orders.indexOf(getItem(position));
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		ViewHolder holder = null;
		// convertView is null only for a fresh row; a recycled row already carries its holder in
		// the tag.
		if (convertView==null){
			// Resource ids are resolved by name each time a new row is inflated, not cached across
			// rows.
			int layout = context.getResources().getIdentifier("list_item", "layout", context.getPackageName());
			convertView=myInflater.inflate(layout, null);
			
			int orderNumber = context.getResources().getIdentifier("orderNumber", "id", context.getPackageName());
			int orderDate = context.getResources().getIdentifier("orderDate", "id", context.getPackageName());
			int orderAmount = context.getResources().getIdentifier("orderAmount", "id", context.getPackageName());	
			int orderServername = context.getResources().getIdentifier("orderServername", "id", context.getPackageName());
			
			int text1 = context.getResources().getIdentifier("textView1", "id", context.getPackageName());
			int text2 = context.getResources().getIdentifier("textView2", "id", context.getPackageName());
			int text3 = context.getResources().getIdentifier("textView3", "id", context.getPackageName());
			int text4 = context.getResources().getIdentifier("textView4", "id", context.getPackageName());
			
			// Argument order must match the constructor: four value views first, then the four
			// label views.
			holder = new ViewHolder(
					(TextView)convertView.findViewById(orderNumber),
					(TextView)convertView.findViewById(orderDate),
					(TextView)convertView.findViewById(orderAmount),
					(TextView)convertView.findViewById(orderServername),
					(TextView)convertView.findViewById(text1),
					(TextView)convertView.findViewById(text2),
					(TextView)convertView.findViewById(text3),
					(TextView)convertView.findViewById(text4)
					);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		// Every value is set again on each call because a recycled row still shows the previous
		// order's text.
		holder.txtNumber.setText(orders.get(position).getNumber());
		holder.txtNumber.setTextColor(Color.BLACK);
		holder.txtDate.setText(orders.get(position).getDate());
		holder.txtDate.setTextColor(Color.BLACK);
		holder.txtAmount.setText(orders.get(position).getAmount());
		holder.txtAmount.setTextColor(Color.BLACK);
		holder.txtServername.setText(orders.get(position).getServerName());
		holder.txtServername.setTextColor(Color.BLACK);
		
		holder.textView1.setTextColor(Color.BLACK);
		// A null typeface with BOLD keeps the default font family but draws it bold.
		holder.textView1.setTypeface(null, Typeface.BOLD);
		holder.textView2.setTextColor(Color.BLACK);
		holder.textView2.setTypeface(null, Typeface.BOLD);
		holder.textView3.setTextColor(Color.BLACK);
		holder.textView3.setTypeface(null, Typeface.BOLD);
		holder.textView4.setTextColor(Color.BLACK);
		holder.textView4.setTypeface(null, Typeface.BOLD);
		
		return convertView;
	}
	
	
	/**
	 * Holds the TextViews of one inflated row so findViewById runs only when the row is created.
	 */
	private class ViewHolder{
		TextView txtNumber;
		TextView txtDate;
		TextView txtAmount;
		TextView txtServername;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		
		public ViewHolder(TextView txtNumber, TextView txtDate,TextView txtAmount, TextView txtServername, TextView textView1,TextView textView2, TextView textView3,TextView textView4){
			this.txtNumber=txtNumber;
			this.txtDate=txtDate;
			this.txtAmount=txtAmount;
			this.txtServername=txtServername;
			this.textView1=textView1;
			this.textView2=textView2;
			this.textView3=textView3;
			this.textView4=textView4;
		}
	}

	
	
}
