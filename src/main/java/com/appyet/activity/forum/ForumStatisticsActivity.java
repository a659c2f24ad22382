/*
 * Hosts a StatisticsFragment for one forum module, passing on the intent's module id (0 when
 * absent) as its only argument.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.psc.memory.codes.R;

import app.forum.topic.StatisticsFragment;

/**
 * The statistics of forum module ARG_MODULE_ID: a StatisticsFragment.
 */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_frame);
        setSupportActionBar(findViewById(R.id.toolbar));
        // On recreation the fragment manager restores the fragment, so a fresh one would replace
        // the restored one; it is created only once.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            Fragment fragment = new StatisticsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_frame, fragment).commit();
        }
    }
}
