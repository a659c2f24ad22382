package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A forum module's settings screen; nothing in the app offers it yet, so it shows nothing.
 */
public class ForumSettingsActivity extends AppCompatActivity {
}
