package com.lanreto.taxishare.Activities.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanreto.taxishare.R;

/**
 * Shows the app's tips text (R.string.tips_text) in a scrolling view.
 */
public class TipsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        setTitle("Tips");
    }
}
