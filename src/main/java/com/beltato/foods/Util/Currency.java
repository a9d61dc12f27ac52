package com.beltato.foods.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Valores monetarios e quantidades no formato brasileiro (1234,5 -> "1.234,50").
 */
public final class Currency {

    private static final Locale PT_BR = new Locale("pt", "BR");

    private Currency() {
    }

    public static String toString(double valor) {
        DecimalFormat formato = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(PT_BR));
        return formato.format(valor);
    }

    /**
     * Le o que toString escreve e o que o usuario digita: "2", "1,5", "1.5", "1.234,50".
     * Texto vazio ou invalido vale 0.
     */
    public static double fromString(String texto) {
        if (texto == null) return 0;
        String limpo = texto.replace("R$", "").trim();
        if (limpo.isEmpty()) return 0;
        if (limpo.contains(",")) {
            limpo = limpo.replace(".", "").replace(",", ".");
        }
        try {
            return Double.parseDouble(limpo);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Arredondamento da ABNT NBR 5891: o digito seguinte menor que 5 trunca, maior que 5 sobe e,
     * sendo 5, sobe se o ultimo digito mantido for impar (meio para o par).
     */
    public static double roundABNT(double valor, int casas) {
        return new BigDecimal(Double.toString(valor)).setScale(casas, RoundingMode.HALF_EVEN).doubleValue();
    }
}
