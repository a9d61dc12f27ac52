/*
 * Gives AppCompat activities a shared helper that shows a message as a long toast.
 */
package com.beltato.foods.ui;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
