/*
 * Finishes itself right in onCreate, so starting it shows no screen and simply closes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
