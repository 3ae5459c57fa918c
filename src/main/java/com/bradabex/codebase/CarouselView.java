/*
 * A horizontally paged image carousel whose items are image URLs, drawable names, or maps of
 * width-keyed image URLs. setImages must be called after the children are inflated, because it
 * finds the ViewPager and both arrow TextViews by id. It then installs the adapter and styles the
 * arrows from carouselSettings. A page-change listener slides the arrows off-screen when a drag
 * starts and back in once a page settles, showing an arrow only where a neighbouring page exists.
 * The adapter creates one ImageView per page, loads remote images asynchronously, and resizes the
 * whole carousel so each loaded image fits the screen width.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.util.AsyncImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CarouselView extends RelativeLayout {

	protected ViewPager carouselContent;
	protected ArrayList<?> items;
	protected BaseScreenFragment parentFragment;
	/**
	 * Lets the image loader callback inside the adapter resize this carousel.
	 */
	protected CarouselView thisCarouselView;
	
	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselView(Context context) {
		super(context);
	}	
	
	public void setImages(ArrayList<?> items, BaseScreenFragment fragment) {
		
		thisCarouselView = this;
		this.items = items;
		this.parentFragment = fragment;
		
		carouselContent = (ViewPager) findViewById(R.id.carouselContent);		
		CarouselAdapter adapter = new CarouselAdapter();
		
		carouselContent.setAdapter(adapter);
		
		// Set the arrows
		TextView prevArrow = (TextView) findViewById(R.id.carousel_left);
		TextView nextArrow = (TextView) findViewById(R.id.carousel_right);
		
		String prevChar = AppConfig.getInstance().getString("carouselSettings.prevImage");
		String nextChar = AppConfig.getInstance().getString("carouselSettings.nextImage");

		// The configured values are HTML-decoded, so entity-coded glyphs become real characters
		// for the FontAwesome typeface.
		String prevString = Html.fromHtml(prevChar).toString();
		String nextString = Html.fromHtml(nextChar).toString();

		Typeface fontAwesome = FontMap.getInstance().getTypeface(getContext(), "FontAwesome.otf");
		
		prevArrow.setText(prevString);
		prevArrow.setTypeface(fontAwesome);
		
		nextArrow.setText(nextString);
		nextArrow.setTypeface(fontAwesome);
		
		// Start with the previous arrow hidden, and the next arrow too if there is only one item
		prevArrow.setVisibility(View.INVISIBLE);
		// With zero or one item there is no next page. The next arrow starts hidden and is never
		// shown, because showNext below stays false.
		if (items.size() <= 1)
			nextArrow.setVisibility(View.INVISIBLE);
		
		String indicatorColor = AppConfig.getInstance().getString("carouselSettings.indicatorColor"); 
		// Colors are applied only when configured. Color.parseColor throws
		// IllegalArgumentException on a value it cannot parse.
		if (indicatorColor != null) {
			prevArrow.setTextColor(Color.parseColor(indicatorColor));
			nextArrow.setTextColor(Color.parseColor(indicatorColor));
		}
		
		// A snapshot of the count, so the arrow logic keeps using the size at the time setImages
		// ran.
		final int itemsSize = items.size();
		carouselContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Whether a page was selected since the last drag began
			boolean pageSelected;

			@Override
			public void onPageScrollStateChanged(int state) {

				// A drag that snaps back selects no page, so the arrows come back for the same one
				if (state == ViewPager.SCROLL_STATE_IDLE && !pageSelected) {
					// Calling onPageSelected directly replays the slide-in for the current page.
					// It also sets pageSelected, so further idle events without a new drag do not
					// repeat it.
					onPageSelected(carouselContent.getCurrentItem());
				}

				// Each visible arrow slides off-screen through a negative margin equal to its width.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					pageSelected = false;
					
					// Swipe gesture started, hide the arrows
					final TextView prevArrow = (TextView) findViewById(R.id.carousel_left);
					final TextView nextArrow = (TextView) findViewById(R.id.carousel_right);
					
					// Only arrows that are currently shown are animated out; on the first of three
					// pages, only the next arrow slides away.
					boolean showPrev = carouselContent.getCurrentItem() > 0;
					boolean showNext = carouselContent.getCurrentItem() < itemsSize - 1;
					
					if (showPrev) {
						
						Animation anim = new Animation() {
										    			
							// The width is read when the animation is built, and the 10 ms
							// duration makes the hide almost instant.
							int width = prevArrow.getWidth();
			
				        	@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {

								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prevArrow.getLayoutParams();					        	
								// interpolatedTime runs from 0 to 1, so the left margin moves from
								// 0 to -width; a 40 px arrow sits at -20 halfway.
								lp.leftMargin = -(int) (width * interpolatedTime);
								prevArrow.setLayoutParams(lp);
					        	
				            }
				        	
				        };
			
				        anim.setAnimationListener(new Animation.AnimationListener() {
	
				        	int width = prevArrow.getWidth();
				        	
				        	@Override
							public void onAnimationStart(Animation animation) { }
				        	@Override
							public void onAnimationRepeat(Animation animation) { }				        	
				        	
				        	@Override
							public void onAnimationEnd(Animation animation) {
	
				        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prevArrow.getLayoutParams();					        	
					        	// Sets the final margin to -width so the arrow stays fully
					        	// off-screen once the animation ends.
					        	lp.leftMargin = -width;
					        	prevArrow.setLayoutParams(lp);					        	
					        	
							}
	
						});
				        
				        anim.setFillAfter(true);
				        
				        // Transition time.
				        anim.setDuration(10);
				        
				        // Start animating the layout.
				        prevArrow.startAnimation(anim);
						
					}
					
					if (showNext) {

						Animation anim = new Animation() {
										    			
							int width = nextArrow.getWidth();
			
				        	@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {

								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextArrow.getLayoutParams();					        	
								// Mirrors the left arrow through the right margin, so the next
								// arrow slides out past the right edge.
								lp.rightMargin = -(int) (width * interpolatedTime);
								nextArrow.setLayoutParams(lp);
					        	
				            }
				        	
				        };
	
				        anim.setAnimationListener(new Animation.AnimationListener() {
		
				        	int width = nextArrow.getWidth();
				        	
				        	@Override
							public void onAnimationStart(Animation animation) { }
				        	@Override
							public void onAnimationRepeat(Animation animation) { }				        	
				        	
				        	@Override
							public void onAnimationEnd(Animation animation) {
	
				        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextArrow.getLayoutParams();					        	
				        		lp.rightMargin = -width;
				        		nextArrow.setLayoutParams(lp);					        	
					        	
							}
	
						});
				        
				        anim.setFillAfter(true);
				        
				        // Transition time.
				        anim.setDuration(10);
				        
				        // Start animating the layout.
				        nextArrow.startAnimation(anim);
						
					}				
					
				}
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Marks the drag as resolved so the idle callback does not call this method again.
				pageSelected = true;
				
				// Update arrows after page is selected
				final TextView prevArrow = (TextView) findViewById(R.id.carousel_left);
				final TextView nextArrow = (TextView) findViewById(R.id.carousel_right);
				
				// Same rule as during a drag: on page 0 of 3 only the next arrow returns, and on
				// page 2 only the previous one.
				boolean showPrev = position > 0;
				boolean showNext = position < itemsSize - 1;
				
				// An arrow with no neighbour is not animated and keeps the margin and visibility
				// it already had.
				if (showPrev) {
					// hidden at the start, while on the first page
					prevArrow.setVisibility(View.VISIBLE);
	
					Animation anim = new Animation() {
									    			
						int width = prevArrow.getWidth();
		
			        	@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {

							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prevArrow.getLayoutParams();					        	
							// The margin rises from -width to 0 over 200 ms, reversing the
							// drag-time slide; a 40 px arrow sits at -20 halfway.
							lp.leftMargin = (int) (width * interpolatedTime) - width;
							prevArrow.setLayoutParams(lp);
				        	
			            }
			        	
			        };
		
			        anim.setAnimationListener(new Animation.AnimationListener() {

			        	@Override
						public void onAnimationStart(Animation animation) { }
			        	@Override
						public void onAnimationRepeat(Animation animation) { }				        	
			        	
			        	@Override
						public void onAnimationEnd(Animation animation) {

			        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prevArrow.getLayoutParams();					        	
				        	// Ends flush at margin 0, so the next drag slides out from the resting
				        	// position.
				        	lp.leftMargin = 0;
				        	prevArrow.setLayoutParams(lp);					        	
				        	
						}

					});
			        
			        anim.setFillAfter(true);
			        
			        // Transition time.
			        anim.setDuration(200);
			        
			        // Start animating the layout.
			        prevArrow.startAnimation(anim);
					
				}
				
				if (showNext) {

					Animation anim = new Animation() {
									    			
						int width = nextArrow.getWidth();
		
			        	@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {

							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextArrow.getLayoutParams();					        	
							// Right-side counterpart: the right margin rises from -width back to
							// 0.
							lp.rightMargin = (int) (width * interpolatedTime) - width;
							nextArrow.setLayoutParams(lp);
				        	
			            }
			        	
			        };

			        anim.setAnimationListener(new Animation.AnimationListener() {
	
			        	@Override
						public void onAnimationStart(Animation animation) { }
			        	@Override
						public void onAnimationRepeat(Animation animation) { }			        	
			        	
			        	@Override
						public void onAnimationEnd(Animation animation) {
	
			        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextArrow.getLayoutParams();					        	
			        		lp.rightMargin = 0;
			        		nextArrow.setLayoutParams(lp);					        	
				        	
						}
	
					});
			        
			        anim.setFillAfter(true);
			        
			        // Transition time.
			        anim.setDuration(200);
			        
			        // Start animating the layout.
			        nextArrow.startAnimation(anim);
					
				}				
				
			}
			
		});
		
		// Tells the pager that the item list changed, so pages are built for the new list.
		adapter.notifyDataSetChanged();		
		
	}	
	
	/**
	 * Builds pages on demand from items. Each page's ImageView is also its key object, since
	 * isViewFromObject compares by identity.
	 */
	private class CarouselAdapter extends PagerAdapter {
	
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	
		@Override
		public int getCount() {
			// A null list gives zero pages instead of failing.
			return (CarouselView.this.items != null) ? CarouselView.this.items.size() : 0;
		}
	
		@Override
		public Object instantiateItem(View collection, int position) {
	
	    	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	
	    	// Screen width in pixels, used both to pick an image size and to scale the carousel
	    	// height.
	    	final int screenWidth = display.getWidth(); 
			
			Object item = CarouselView.this.items.get(position);
			String imageUrl = null;
			
			final ImageView imageView = new ImageView(getContext());
		    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		    // Try to parse out if this is multiple sized images or not. If there are multiple sizes, choose the smallest one wider than the screen, or else the largest one.
		    if (item instanceof Map) {
		    	
		    	@SuppressWarnings("unchecked")
				final
		    	Map<String, Object> itemMap = (Map<String, Object>) item;
		    	
		    	ArrayList<Integer> keys = new ArrayList<Integer>();
		    	
		    	// Only keys that parse as integers count as image widths; keys such as "url" are
		    	// skipped.
		    	for (String key : itemMap.keySet()) {
		    		try {
		    			keys.add(Integer.parseInt(key));
		    		} catch(Exception e) {
		    			
		    		}
		    	}
		    	
		    	Collections.sort(keys);
		    	Collections.reverse(keys);
		    	
		    	String sizeKey = null;

		    	// Descending order makes the first width the fallback, and each later width above
		    	// the screen replaces it. With widths 320, 640 and 1024, a 600 px screen ends at
		    	// 640 and a 1100 px screen keeps 1024.
		    	for (Integer size : keys) {
		    		
		    		if (sizeKey == null || size > screenWidth) {
		    			
		    			sizeKey = size.toString();
		    			
		    		}
		    		
		    	}
		    	
		    	if (sizeKey != null) {
		    		imageUrl = itemMap.get(sizeKey).toString();
		    		// This carousel item is a button, so navigate when the image is clicked.
		    		if (itemMap.get("url") != null && !"".equals(itemMap.get("url"))) {
		    			
		    			imageView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {								
								parentFragment.navigateOnClick(itemMap, null);
							}		    				
		    				
		    			});
		    		}
		    	}
		    			
		    	} else {
		    		// Any item that is not a map is cast to String, so other types throw
		    		// ClassCastException.
		    		imageUrl = (String) item;
		    	}
		    
		    if (imageUrl == null) {
		    	
		    	
		    	
		    } else {
		    	
		    	// A value without an http prefix is looked up as a drawable resource by name; http
		    	// and https URLs load asynchronously.
		    	if (!imageUrl.startsWith("http")) {
		    		
		    		imageView.setImageDrawable(ResourceMap.getInstance().getDrawableByName(getContext(), imageUrl));
		    		
		    	} else {
		    	
		    		DisplayImageOptions options = new DisplayImageOptions.Builder()
			    		.cacheInMemory(true)
			    		.cacheOnDisc(true)
			    		.build();
			    	
					if (!ImageLoader.getInstance().isInited()) {
						ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
							.build();
					}
					
					AsyncImage.drawImageView(null, imageView, imageUrl, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							
					        // Scale the carousel height so the bitmap fits the screen width
							
					        int width = loadedImage.getWidth();
					        int height = loadedImage.getHeight();
					        // The height follows the bitmap's aspect ratio at screen width. A
					        // 1024x512 image on a 720 px screen gives a ratio of 720/1024 = 0.703
					        // and a height of 360.
					        float scaleRatio = (float) screenWidth / (float) width;
					        
					        float newHeight = (float) height * scaleRatio; 
							
							// Every load resizes the whole carousel, so the height comes from
							// whichever image finished loading last.
							ViewGroup.LayoutParams lp = thisCarouselView.getLayoutParams();
							lp.height = (int)newHeight;
							
							thisCarouselView.setLayoutParams(lp);
							
					        Log.d("carousel", "width = " + width);
					        
						}
						
					});
					
		    	}
    	
		    }
	
			if (imageView != null) {
				// The page is attached to the pager before it is returned, as the PagerAdapter
				// contract expects.
				carouselContent.addView(imageView);
			}
			
			return imageView;
			
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Parcelable saveState() {			
			return null;
		}				
		
	}	
	
}
