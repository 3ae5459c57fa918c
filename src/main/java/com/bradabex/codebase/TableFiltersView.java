/*
 * Shows a horizontally scrolling row of filter buttons, one per entry in filtersConfig's "items".
 * Each button is tagged with its index. A tap tells the listener the entry's itemsField and
 * config, then highlights that button through setActiveFilter. checkForItems hides buttons whose
 * itemsField path in a data map is missing or empty. A posted runnable centers the row once layout
 * has measured it.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bradabex.codebase.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableFiltersView extends HorizontalScrollView
{
	protected TableFilterListener listener = null;
	/**
	 * Index of the highlighted button. It starts at 0 even before any button is highlighted.
	 */
	protected int activeFilter = 0;
	protected Map<String, Object> filtersConfig;
	protected LinearLayout contentView;
	
	/**
	 * This constructor builds no buttons and leaves contentView and filtersConfig null, so
	 * setActiveFilter and checkForItems need the other constructor.
	 */
	public TableFiltersView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TableFiltersView(Context context, Map<String, Object> filtersConfig, final TableFilterListener listener)
	{
		super(context);
		
		this.filtersConfig = filtersConfig;
		this.listener = listener;
		
		contentView = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(params);
		contentView.setOrientation(LinearLayout.HORIZONTAL);
		contentView.setPadding(10, 10, 10, 10);
		this.addView(contentView);
		final HorizontalScrollView scrollView = this;
		
		// Posted so it runs after layout, when measured widths exist. Example: with a scroll view
		// 500 wide and a row 300 wide, left padding goes from 10 to 110.
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				// if the content view is narrower than the scroll view, center it
				if (contentView.getMeasuredWidth() < scrollView.getMeasuredWidth())
				{
					contentView.setPadding(contentView.getPaddingLeft() + (scrollView.getWidth() - contentView.getMeasuredWidth()) / 2, 
							contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());
				}
			}
		});
		
		List<Map<String, Object>> items = (ArrayList<Map<String, Object>>) filtersConfig.get("items");
		
		if (items != null)
		{
			int tag = 0;
			
			for (final Map<String, Object> item: items)
			{
				Button button = new Button(context);
				button.setText(AppConfig.getInstance().getTranslatedText((String) item.get("title")));
				button.setBackgroundResource(R.drawable.filterinactive);
				// app.tableFilter.inactiveTextColor, activeTextColor and textSize must hold valid
				// values, because parseColor and parseFloat throw otherwise.
				button.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.tableFilter.inactiveTextColor")));
				
				button.setTextSize(Float.parseFloat(AppConfig.getInstance().getString("app.tableFilter.textSize")));
				button.setPadding(20, 0, 20, 0);

				// The tag is the button's index in items; the click handler and checkForItems find
				// buttons by it.
				button.setTag(tag);
				contentView.addView(button);
				
				// set margins
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
				buttonParams.setMargins(10, 0, 10, 0);
				button.setLayoutParams(buttonParams);
				
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (listener != null)
						{
							listener.onTableFilterChanged((String) item.get("itemsField"), item);
							// The listener hears the change before the button is highlighted, and
							// without a listener a tap does nothing.
							setActiveFilter((Integer) view.getTag());
						}
					}
				});
				
				tag++;
			}
		}
	}
	
	/**
	 * An index outside 0 to count minus 1 makes every button inactive and leaves activeFilter
	 * unchanged.
	 */
	public void setActiveFilter(int index)
	{
		// set the colors for all the buttons
		for (int j = 0; j < contentView.getChildCount(); j++)
		{
			Button button = ((Button) contentView.getChildAt(j));
			
			if (j == index)
			{
				button.setBackgroundResource(R.drawable.filteractive);
				button.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.tableFilter.activeTextColor")));
				activeFilter = index;
			}
			else
			{
				button.setBackgroundResource(R.drawable.filterinactive);
				button.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.tableFilter.inactiveTextColor")));
			}
			
			// Setting a background can reset padding to the drawable's own, so the horizontal
			// padding is reapplied.
			button.setPadding(20, 0, 20, 0);
		}
	}
	
	public int getActiveFilter()
	{
		return activeFilter;
	}
	
	public void checkForItems(Map<String, Object> data)
	{
		List<Map<String, Object>> items = (ArrayList<Map<String, Object>>) filtersConfig.get("items");
		
		if (items != null)
		{
			int tag = 0;
			
			for (final Map<String, Object> item: items)
			{
				// Uses the same items order as the constructor, so tag n is item n. A missing or
				// empty list at itemsField hides the button.
				Button button = (Button) findViewWithTag(tag);
				String itemsField = MapUtil.getStringByPath(item, "itemsField");
				List fieldItems = (List) MapUtil.getByPath(data, itemsField);
				
				if ((fieldItems == null) || (fieldItems.size() == 0))
				{
					button.setVisibility(GONE);
				}
				else
				{
					button.setVisibility(VISIBLE);
				}
				
				tag++;
			}
		}
	}
}
