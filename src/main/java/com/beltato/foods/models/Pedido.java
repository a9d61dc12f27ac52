/*
 * Order model for mesa, cartao, ficha or venda orders, chosen by tipo and two flags, holding items
 * and payments and deriving totals from them. adicionaItem and removeItem each call totaliza to
 * refresh the cached subtotal, service and complement sums, and the total getters read those
 * caches. A change made directly on the list from getItens is therefore not reflected until
 * totaliza runs again. getSaldo and estaPago combine those caches with couvert, discount and
 * payments summed on each call.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Pedido implements Serializable {

	private static final long serialVersionUID = 3L;
	@JsonProperty("id_pedido_foods")
	private long idPedidoFoods;
	@JsonProperty("id_pedido_ello")
	private long idPedidoEllo;
	private String terminal;
	/**
	 * Tipo codes tested here are "M" (default) for isMesa, "C" for isCartao and "F" for isFicha.
	 * novaFicha sets "B", which none of these match, so those orders count as fichas through
	 * fichaEvento.
	 */
	private String tipo = "M";
	protected int numero;
	@JsonProperty("numero_mesa")
	protected int numeroMesa;
	public long idAtendente;
	/**
	 * Starts at 1, and removeOcupante never lets it drop below that.
	 */
	public long qtdeOcupantes = 1;
	public String nomeCliente = "";
	@JsonProperty("totaldesconto")
	private double totalDesconto;
	private long empresa;
	private String observacao = "";
	private long idregistro;
	@JsonProperty("totalservicos")
	private double totalServicos;
	@JsonProperty("totalcouvert")
	private double totalCouvert;
	private double servicos;
	private double totalComplementos;
	private long status;
	private float percentualServico;
	private double subTotal;
	private boolean fichaEvento;
	private boolean venda;

	protected List<ItemPedido> itens = new ArrayList<ItemPedido>();
	@JsonProperty("pagamentos")
	protected List<Pagamento> pagamentos = new ArrayList<Pagamento>();

	public Pedido() {
	}

	public Pedido(int numero) {
		this.numero = numero;
		this.numeroMesa = numero;
	}

	public static Pedido novaFicha() {
		// The temporary number comes from the clock, reduced modulo Integer.MAX_VALUE so the int
		// cast stays non-negative. Two calls in the same millisecond get the same number.
		long idTemporario = System.currentTimeMillis() % Integer.MAX_VALUE;
		Pedido pedido = new Pedido((int) idTemporario);
		pedido.setTipo("B");
		pedido.setFichaEvento(true);
		return pedido;
	}

	public static Pedido novaVenda() {
		// A sale is also a ficha, so isFicha is true for it; toString and imprimeFichasPorItem
		// check isVenda to tell the two apart.
		Pedido pedido = novaFicha();
		pedido.setVenda(true);
		return pedido;
	}

	@Override
	public String toString() {
		String prefixo = "Mesa: ";
		// The checks run in this order, so a sale, which is also a ficha, prints as "Venda: ". Any
		// order matching none of them prints as "Mesa: " with its number.
		if (isCartao()) {
			prefixo = "Cartao: ";
		} else if (isVenda()) {
			prefixo = "Venda: ";
		} else if (isFicha()) {
			prefixo = "Ficha: ";
		}
		return prefixo + this.numero;
	}

	public boolean possuiCliente() {
		return !this.nomeCliente.isEmpty();
	}

	public boolean valido() {
		return getQtdeItens() > 0;
	}

	public void adicionaItem(ItemPedido item) {
		this.itens.add(item);
		// The order's attendant follows the most recently added item.
		this.idAtendente = item.getIdAtendente(); //sincroniza o atendente do item com o atendente do pedido
		totaliza();
	}

	public void removeItem(ItemPedido item) {
		itens.remove(item);
		totaliza();
	}

	public void setNomeCliente(String nome) {
		this.nomeCliente = nome;
	}

	public void setPercentualServico(float percentualServico) {
		this.percentualServico = percentualServico;
	}

	public long getIdPedidoFoods() {
		return idPedidoFoods;
	}

	public void setIdPedidoFoods(int idPedidoFoods) {
		this.idPedidoFoods = idPedidoFoods;
	}

	public long getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public boolean getFichaEvento() {
		return fichaEvento;
	}

	public void setFichaEvento(boolean fichaEvento) {
		this.fichaEvento = fichaEvento;
	}

	@JsonIgnore
	public boolean isVenda() {
		return venda;
	}

	public void setVenda(boolean venda) {
		this.venda = venda;
	}

	@JsonIgnore
	public boolean imprimeFichasPorItem() {
		// True for an order from novaFicha but false for one from novaVenda.
		return isFicha() && !isVenda();
	}

	@JsonIgnore
	public boolean isMesa() {
		return "M".equalsIgnoreCase(tipo);
	}

	@JsonIgnore
	public boolean isCartao() {
		return "C".equalsIgnoreCase(tipo);
	}

	@JsonIgnore
	public boolean isFicha() {
		// Either the flag or tipo "F", in any case, marks a ficha.
		return fichaEvento || "F".equalsIgnoreCase(tipo);
	}

	public void adicionaOcupante() {
		qtdeOcupantes++;
	}

	public void removeOcupante() {
		qtdeOcupantes -= 1;
		if (qtdeOcupantes < 1) {
			qtdeOcupantes = 1;
		}
	}

	public long getQtdeOcupantes() {
		return qtdeOcupantes;
	}

	/**
	 * Rebuilds all three sums from zero on each call, so repeating it gives the same result. It
	 * leaves couvert, discount and payments alone.
	 */
	public void totaliza() {
		subTotal = 0;
		totalServicos = 0;
		totalComplementos = 0;

		for (ItemPedido item : itens) {
			subTotal += item.getTotal();
			totalServicos += item.getValorServico();
			totalComplementos += item.getTotalComplemento();
		}
	}

	public double getTotalProdutos() {
		return subTotal;
	}

	public double getTotalServicos() {
		return totalServicos;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public double getTotalBruto() {
		return getSubTotal();
	}

	public double getTotalLiquido() {
		// Uses the same formula as getSaldo. For example, products 50, services 5, couvert 10,
		// discount 5 and payments 60 give 0.
		return getTotalProdutos() + getTotalServicos() + getTotalCouvert() - getTotalDesconto() - getTotalPago();
	}

	@JsonIgnore
	public List<ItemPedido> getNovosItens() {

		List<ItemPedido> novos = new ArrayList<ItemPedido>();

		for (ItemPedido itePed : itens) {
			if (itePed.getNovo()) {
				novos.add(itePed);
			}
		}

		return novos;
	}

	public List<ItemPedido> getItens() {
		return itens;
	}

	@JsonIgnore
	public int getQtdeItens() {
		return itens.size();
	}

	@JsonIgnore
	public int getQtdeItensNovos() {
		return getNovosItens().size();
	}

	@JsonIgnore
	public int getQtdeUnidadesNovas() {
		int qtdeUnidades = 0;
		for (ItemPedido itePed : itens) {
			if (itePed.getNovo()) {
				// Each new item's quantity is rounded on its own, so two new items of 0.5 count as
				// 2 units, not 1.
				qtdeUnidades += (int) Math.round(itePed.getQuantidade());
			}
		}
		return qtdeUnidades;
	}

	@JsonIgnore
	public double getTotalNovos() {
		double total = 0;

		for (ItemPedido itemPedido : itens) {
			if (itemPedido.getNovo()) {
				total += itemPedido.getTotal();
			}
		}

		return total;
	}

	public List<Pagamento> getPagamentos() {
		return pagamentos;
	}

	/**
	 * Ignores null, and any payment already present either as the same object or with the same
	 * positive id. Ids of 0 or less never match, so several unsaved payments with id 0 can all be
	 * added.
	 */
	public void adicionaPagamento(Pagamento pagamento) {
		if (pagamento == null) {
			return;
		}
		if (pagamentos == null) {
			pagamentos = new ArrayList<Pagamento>();
		}
		for (Pagamento existente : pagamentos) {
			if (existente == pagamento) {
				return;
			}
			if (existente.getId() > 0 && existente.getId() == pagamento.getId()) {
				return;
			}
		}
		pagamentos.add(pagamento);
	}

	/**
	 * Tudo que falta pagar
	 */
	@JsonIgnore
	public double getSaldo() {
		return getTotalProdutos() + getTotalServicos() + getTotalCouvert() -
				getTotalDesconto() - getTotalPago();

	}

	@JsonIgnore
	public boolean estaPago() {
		// The 0.001 tolerance absorbs floating-point leftovers. An overpayment also counts as
		// paid, since the saldo is then negative.
		return getSaldo() <= 0.001;
	}

	public long getStatus() {
		return status;
	}

	/**
	 * Marks every item, new or not, through ItemPedido.setTransmitido.
	 */
	public void marcaItensTransmitidos() {
		for (ItemPedido itemped : itens) {
			itemped.setTransmitido();
		}
	}

	public double getTotalPago() {
		double valor = 0;

		// Payments are summed on each call rather than cached; a null list or a null amount adds
		// nothing.
		if (pagamentos != null) {
			for (Pagamento pag : pagamentos) {
				if (pag.getValor() != null) {
					valor += pag.getValor();
				}
			}
		}

		return valor;
	}

	public double getTotalCouvert() {
		return totalCouvert;
	}

	public double getServicos() {
		return totalServicos;
	}

	public void setTotalCouvert(double totalCouvert) {
		this.totalCouvert = totalCouvert;
	}


	public void setServicos(double servicos) {
		this.servicos = servicos;
	}

	public long getEmpresa() {
		return empresa;
	}

	public void setEmpresa(long empresa) {
		this.empresa = empresa;
	}

	public long getIdregistro() {
		return idregistro;
	}

	public void setIdregistro(long idregistro) {
		this.idregistro = idregistro;
	}

	public long getIdPedidoEllo() {
		return idPedidoEllo;
	}

	public void setIdPedidoEllo(long idPedidoEllo) {
		this.idPedidoEllo = idPedidoEllo;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public String getCliente() {
		return "CONSUMIDOR";
	}

	public String getAtendente() {
		return "ATENDENTE";
	}

	public double getTotalDesconto() {
		return totalDesconto;
	}

	public void setTotalDesconto(double totalDesconto) {
		this.totalDesconto = totalDesconto;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public int getNumeroMesa() {
		return numeroMesa;
	}

	public void setNumeroMesa(int numeroMesa) {
		this.numeroMesa = numeroMesa;
	}
}
