/*
 * Money helpers for splitting a bill, all working on BigDecimal values with two decimal places.
 * They round HALF_UP, convert to whole cents, clamp a balance at zero, split a total into equal
 * parts whose sum is exact, suggest the next amount to charge, and parse a typed amount written in
 * Brazilian format.
 */
package com.beltato.foods.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DivisaoConta
{
    private DivisaoConta()
    {
    }

    public static BigDecimal normalizar(double valor)
    {
        // BigDecimal.valueOf uses the double's shortest string form, so 2.675 stays 2.675 and
        // rounds to 2.68.
        return BigDecimal.valueOf(valor).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal normalizar(BigDecimal valor)
    {
        return valor.setScale(2, RoundingMode.HALF_UP);
    }

    public static long paraCentavos(BigDecimal valor)
    {
        // longValueExact throws ArithmeticException if the cents do not fit in a long.
        return normalizar(valor).movePointRight(2).longValueExact();
    }

    public static BigDecimal saldoNaoNegativo(BigDecimal saldo)
    {
        BigDecimal normalizado = normalizar(saldo);

        if (normalizado.compareTo(BigDecimal.ZERO) < 0)
            return BigDecimal.ZERO;

        return normalizado;
    }

    public static BigDecimal[] dividirIgual(BigDecimal total, int quantidadePartes)
    {
        BigDecimal[] partes = new BigDecimal[quantidadePartes];
        // Every part except the last is the truncated quotient, and the last part takes the
        // remainder so that the parts add up exactly: 10.00 in 3 gives 3.33, 3.33 and 3.34. A
        // count of zero throws on this division.
        BigDecimal valorBase = total.divide(new BigDecimal(quantidadePartes), 2, RoundingMode.DOWN);
        BigDecimal acumulado = BigDecimal.ZERO;

        for (int i = 0; i < quantidadePartes - 1; i++)
        {
            partes[i] = valorBase;
            acumulado = acumulado.add(valorBase);
        }

        partes[quantidadePartes - 1] = total.subtract(acumulado).setScale(2, RoundingMode.HALF_UP);

        return partes;
    }

    public static BigDecimal sugestaoValor(BigDecimal saldo, BigDecimal totalInicial,
                                           boolean porPessoa, int qtdePessoas)
    {
        BigDecimal saldoSeguro = saldoNaoNegativo(saldo);

        // Per-person mode caps the share at the remaining balance; a total of 100.00 for 3 people
        // gives 33.33, but a balance of 20.00 gives 20.00.
        if (porPessoa && qtdePessoas > 0 && totalInicial != null)
        {
            BigDecimal valorPessoal = totalInicial.divide(new BigDecimal(qtdePessoas),
                                                          2,
                                                          RoundingMode.HALF_UP);

            return valorPessoal.min(saldoSeguro);
        }

        return saldoSeguro;
    }

    public static BigDecimal parseValor(String texto)
    {
        if (texto == null)
            return null;

        // Strips "R$" and spaces, drops dots as thousands separators and turns the comma into the
        // decimal point, so "R$ 1.234,56" becomes 1234.56; text that still is not a number returns
        // null.
        String limpo = texto.replace("R$", "")
                            .trim()
                            .replace(" ", "")
                            .replace(".", "")
                            .replace(",", ".");

        if (limpo.isEmpty())
            return null;

        try
        {
            return new BigDecimal(limpo).setScale(2, RoundingMode.HALF_UP);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
