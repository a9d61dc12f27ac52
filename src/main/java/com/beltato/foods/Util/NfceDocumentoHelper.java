/*
 * Pure checks that decide whether to ask for a CPF or CNPJ before an NFC-e is issued
 * automatically. A document is accepted when it is empty or has 11 or 14 digits. The prompt is
 * needed only when automatic issuing is on, the order does not print per-item tickets, and this
 * payment covers the order's balance.
 */
package com.beltato.foods.Util;

import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

/**
 * Regras puras para decidir quando o app deve pedir CPF/CNPJ antes de emitir NFC-e.
 */
public final class NfceDocumentoHelper
{
  /**
   * Absorbs double rounding, so a balance of 50.0 against a payment of 49.9995 still counts as
   * closing the order.
   */
  private static final double TOLERANCIA_SALDO = 0.001;

  private NfceDocumentoHelper()
  {
  }

  public static String somenteDigitos(String documento)
  {
    return documento == null ? "" : documento.replaceAll("\\D", "");
  }

  public static boolean documentoValidoOuVazio(String documento)
  {
    String digitos = somenteDigitos(documento);
    return digitos.isEmpty() || digitos.length() == 11 || digitos.length() == 14;
  }

  public static boolean pagamentoFechaPedido(Pedido pedido, Pagamento pagamento)
  {
    if (pedido == null || pagamento == null || pagamento.getValor() == null)
      return false;

    // Overpayment gives a negative difference, which also counts as closing.
    return (pedido.getSaldo() - pagamento.getValor()) <= TOLERANCIA_SALDO;
  }

  public static boolean deveSolicitarAntesDaEmissaoAutomatica(boolean emiteNfceAposPagamento,
                                                               Pedido pedido,
                                                               Pagamento pagamento)
  {
    return emiteNfceAposPagamento && pedido != null && !pedido.imprimeFichasPorItem()
        && pagamentoFechaPedido(pedido, pagamento);
  }
}
