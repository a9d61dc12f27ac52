/*
 * Static helpers that turn an order item into display lines for a statement. prepararItens hands
 * the list to ItensPedidoDisplayHelper.consolidarPizzasLegadas, and detalhes builds a
 * "Complementos" block of "quantity x description" lines and a "Sabores" block, each entry
 * indented by two spaces; a null item yields an empty list.
 */
package com.beltato.foods.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ExtratoItemFormatter {

    private static final Locale PT_BR = new Locale("pt", "BR");

    private ExtratoItemFormatter() {
    }

    public static List<ItemPedido> prepararItens(List<ItemPedido> itens) {
        return ItensPedidoDisplayHelper.consolidarPizzasLegadas(itens);
    }

    public static List<String> detalhes(ItemPedido item) {
        List<String> detalhes = new ArrayList<>();
        if (item == null) {
            return detalhes;
        }
        if (item.complementos != null && !item.complementos.isEmpty()) {
            detalhes.add("Complementos");
            for (Complemento complemento : item.complementos) {
                detalhes.add(String.format(PT_BR, "  %d x %s",
                        complemento.getQuantidade(),
                        texto(complemento.getDescricao())
                ));
            }
        }
        if (item.sabores != null && !item.sabores.isEmpty()) {
            detalhes.add("Sabores");
            for (Sabor sabor : item.sabores) {
                String descricao = texto(sabor.getDescricao());
                // Appends the flavour value in pt-BR form, e.g. 12.5 becomes " (12,50)", unless
                // the trimmed description already ends in a parenthesised group such as "Calabresa
                // (10,00)".
                if (sabor.getValor() > 0 && !terminaComValor(descricao)) {
                    descricao += String.format(PT_BR, " (%.2f)", sabor.getValor());
                }
                detalhes.add("  " + descricao);
            }
        }
        return detalhes;
    }

    private static boolean terminaComValor(String descricao) {
        // True when the text ends with a "(...)" group, optionally followed by whitespace.
        return descricao.matches(".*\\([^)]*\\)\\s*$");
    }

    private static String texto(String valor) {
        if (valor == null) {
            return "";
        }
        return valor.trim();
    }
}
