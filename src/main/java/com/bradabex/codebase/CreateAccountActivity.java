/*
 * Hosts the account registration screen. It inflates view_createaccount and hooks its
 * CreateAccountView so that a successful registration closes the activity. It also builds a header
 * with a translated title and a Back button that closes the activity too. The content layout's
 * first child must be the CreateAccountView, because it is fetched by position and cast.
 */
package com.bradabex.codebase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CreateAccountActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        getWindow().setWindowAnimations(android.R.anim.bounce_interpolator);

        setContentView(R.layout.view_createaccount);
        
		// Make sure to pass login listener onwards
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);	        
		CreateAccountView createAccountView = (CreateAccountView) root.getChildAt(0);
		// Only onSuccess acts; on an error the activity stays open on the registration page.
		createAccountView.setLoginListener(new LoginListener() {

			@Override
			public void onError() { }

			@Override
			public void onSuccess() {

				// Kill self on successful authentication
				finish();
				
			}

			@Override
			public void createAccount() { }

		});	        
		
        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
		
		// Offset the header's bottom margin by the difference between its normal and maximum height
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();									
	
		float headerHeight = this.getResources().getDimension(R.dimen.header_height);
		float maxHeaderheight = this.getResources().getDimension(R.dimen.header_max_height);
		
		// Negative when the maximum height is larger. Math.floor rounds toward negative infinity,
		// so 48 and 64.5 give -16.5 and a margin of -17.
		float marginBottom = (headerHeight - maxHeaderheight);
		
		params.bottomMargin = (int) Math.floor(marginBottom);							
		headerView.setLayoutParams(params);
		
		// Raised above its siblings so that content overlapping the header does not cover it.
		headerView.bringToFront();	        
		
		// Adds the header_title layout as a child of the header before its title view is looked
		// up.
		this.getLayoutInflater().inflate(R.layout.header_title, headerView);	     
	
	    TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
	    titleView.setText(AppConfig.getInstance().getTranslatedText("Create An Account"));
	
	    // Hide the right button
	    Button rightButton = (Button) headerView.findViewById(R.id.rightButton);
	    rightButton.setVisibility(View.INVISIBLE);
	    
	    Button leftButton = (Button) headerView.findViewById(R.id.leftButton);
	    leftButton.setText(AppConfig.getInstance().getTranslatedText("Back"));
	    leftButton.setBackgroundResource(R.drawable.navbackbuttonback);
	    
	    leftButton.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View view) {
	    		
	    		// End this activity
	    		finish();    		
	        	
	    	}
	    	
	    });
	    
    }
	
}
