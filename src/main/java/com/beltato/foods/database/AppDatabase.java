/*
 * Room database holding the Pagamento table, handed out as one shared instance per process by
 * getInstance. Callers reach PagamentoDao through it.
 */
package com.beltato.foods.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.beltato.foods.models.Pagamento;

/**
 * Banco local do app: os pagamentos ainda nao confirmados pelo servidor.
 */
@Database(entities = {Pagamento.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String NOME = "foods.db";

    private static volatile AppDatabase instance;

    public abstract PagamentoDao pagamentoDao();

    // Double-checked locking on the volatile field builds the database only once even when threads
    // race. The application context is used so no activity stays referenced.
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, NOME)
                            .build();
                }
            }
        }
        return instance;
    }
}
