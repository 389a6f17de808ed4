/*
 * Puts a new MainFragment into the window's content view, which then makes up the whole screen.
 */
package com.nordelor.bluetoothpair;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts MainFragment, which holds the whole screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped after recreation, when the fragment manager restores the existing fragment
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MainFragment.newInstance())
                    .commit();
        }
    }
}
