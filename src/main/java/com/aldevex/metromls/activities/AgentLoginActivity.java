/*
 * Fills the login screen's username field from the stored app preferences after the parent
 * activity's own setup, showing the name without a leading METRO or SCW board prefix.
 */
package com.aldevex.metromls.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.aldevex.metromls.R;

public class AgentLoginActivity extends com.aldevex.activities.AgentLoginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the username field contents, without the board prefix
        String username = getSharedPreferences("APP_PREFS", MODE_PRIVATE).getString("username", "");
        TextView usernameField = (TextView)findViewById(R.id.username);
        
        // METRO123 shows as 123 and SCW45 as 45; other names stay unchanged.
        if (username.startsWith("METRO"))
        	username = username.substring(5, username.length());
        else if (username.startsWith("SCW"))
        	username = username.substring(3, username.length());
        
        usernameField.setText(username);
    }
}
