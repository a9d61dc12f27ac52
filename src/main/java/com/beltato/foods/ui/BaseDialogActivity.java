/*
 * The same long-toast helper for screens built on the plain Activity class.
 */
package com.beltato.foods.ui;

import android.app.Activity;
import android.widget.Toast;

public class BaseDialogActivity extends Activity {

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
