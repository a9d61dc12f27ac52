package com.beltato.foods.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Gerenciador do tema da interface (claro / escuro / seguir o sistema).
 *
 * <p>O tema e lido de uma preferencia salva e aplicado globalmente, tanto via
 * {@link AppCompatDelegate} quanto via override de configuracao (para os popups gerados em codigo,
 * que herdam o tema do contexto).
 */
public final class ThemeManager {

    public static final String SISTEMA = "system";
    public static final String CLARO = "light";
    public static final String ESCURO = "dark";

    /** Padrao quando o cliente ainda nao escolheu nada: escuro. */
    public static final String PADRAO = ESCURO;

    private static final String PREFS = "USER_SESSION";
    private static final String CHAVE = "tema";

    private ThemeManager() {
    }

    /** Le o tema salvo ({@link #PADRAO} se nunca foi definido ou for invalido). */
    public static String lido(Context ctx) {
        String tema = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE, PADRAO);
        // A stored value outside the three known ones falls back to PADRAO.
        if (ESCURO.equals(tema) || CLARO.equals(tema) || SISTEMA.equals(tema)) return tema;
        return PADRAO;
    }

    /** Aplica o tema salvo ao app inteiro. */
    public static void aplica(Context ctx) {
        AppCompatDelegate.setDefaultNightMode(modoDe(lido(ctx)));
    }

    /** Salva o tema escolhido e o aplica imediatamente. */
    public static void salva(Context ctx, String tema) {
        // The value is not checked here; an unknown tema is applied as dark now and read back as
        // PADRAO.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CHAVE, tema).apply();
        AppCompatDelegate.setDefaultNightMode(modoDe(tema));
    }

    /** Se o aparelho oferece a opcao de seguir o sistema (Android 10 / API 29 em diante). */
    public static boolean sistemaTemTema() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private static int modoDe(String tema) {
        if (CLARO.equals(tema)) return AppCompatDelegate.MODE_NIGHT_NO;
        if (SISTEMA.equals(tema)) return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // Anything other than light or system, including null, maps to dark.
        return AppCompatDelegate.MODE_NIGHT_YES;
    }

    /**
     * Contexto com o tema aplicado, para criar popups/dialogos gerados em codigo (que herdam o
     * tema do contexto em que sao montados). Com o tema do sistema, devolve o proprio contexto.
     */
    public static Context comTema(Context base) {
        String tema = lido(base);
        if (SISTEMA.equals(tema)) return base;
        // Copy, so the base context's own configuration is left unchanged.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // Clear the night bits before setting one, or light and dark could both be set: with a
        // mask of 0x30, a uiMode of 0x21 (dark) becomes 0x11 for light.
        int modo = cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
        modo |= CLARO.equals(tema) ? Configuration.UI_MODE_NIGHT_NO : Configuration.UI_MODE_NIGHT_YES;
        cfg.uiMode = modo;
        return base.createConfigurationContext(cfg);
    }
}
