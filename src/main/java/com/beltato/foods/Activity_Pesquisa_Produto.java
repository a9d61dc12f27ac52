package com.beltato.foods;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_Pesquisa_Produto extends AppCompatActivity {
}
