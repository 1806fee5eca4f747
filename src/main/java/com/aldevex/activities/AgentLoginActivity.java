/*
 * Shows the agent login layout and, when the login button is tapped, trims the typed user name. An
 * empty name puts an error on the field and keeps the screen open; any other name is stored with
 * the role "agent" in the private "APP_PREFS" preferences, and the activity closes.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;

/**
 * The agent's log-in: saves the user name and the agent role in "APP_PREFS", and closes.
 */
public class AgentLoginActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_login);
        final TextView usernameField = (TextView) findViewById(R.id.username);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String username = usernameField.getText().toString().trim();
                if (username.length() == 0)
                {
                    usernameField.setError(getString(R.string.username_required));
                    return;
                }
                // apply writes in the background, so finish runs without waiting for the disk.
                getSharedPreferences("APP_PREFS", MODE_PRIVATE).edit()
                        .putString("username", username).putString("role", "agent").apply();
                finish();
            }
        });
    }
}
