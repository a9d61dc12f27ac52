package com.beltato.foods;

import androidx.appcompat.app.AppCompatActivity;

public class ReprinterActivity extends AppCompatActivity {
}
