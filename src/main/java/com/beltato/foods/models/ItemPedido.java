/*
 * An order line for one product. It wraps a Produto, keeps quantity and unit price with a cached
 * base total recomputed whenever either changes, and adds complements on top when the total is
 * read. The novo flag is set by the product constructor and cleared by setTransmitido or the
 * no-argument constructor. validate fills an error list that getValidationError joins with
 * newlines, so validate must run first.
 */
package com.beltato.foods.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemPedido implements Serializable {

    private static final long serialVersionUID = 5L;
    private final Produto produto;
    private final List<String> errors = new ArrayList<>();
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public PizzaPedido pizza;
    @JsonProperty("meiaporcao")
    public String meiaPorcao;
    public List<Sabor> sabores = new ArrayList<>();
    public List<Complemento> complementos = new ArrayList<>();
    /**
     * Cartao writes its table number here as text.
     */
    public String localConsumo = "";
    public long idItemPedidoFoods;
    /**
     * A percentage, e.g. 10 means 10% of getTotal in getValorServico; the valorServico field is
     * not updated by that getter.
     */
    public double taxaServico;
    public double valorServico;
    private boolean novo;
    private double quantidade;
    private double valorUnitario;
    private double total;
	private String observacao = "";
    private String cliente;
    private long idAtendente;

    public ItemPedido(Produto produto) {
        this.produto = produto;
        this.meiaPorcao = "N";
        this.quantidade = 1;
        this.novo = true;
        // Reads produto.getPreco, so produto must not be null; the total starts as 1 x price.
        this.setValorUnitario(produto.getPreco());
    }

    public ItemPedido() {
        // Uses a blank Produto so the product setters work, then clears the novo flag that the
        // other constructor set.
        this(new Produto());
        this.novo = false;
    }

    public boolean validate() {
        this.errors.clear();
        // Only an exact 0 fails; negative quantities pass.
        if (this.quantidade == 0)
            this.errors.add("Quantidade Invalida!");
        // A pizza whose flavour count is above zero needs at least one chosen flavour.
        if (this.produto.isPizza() && this.produto.getQtdeSabores() > 0 && this.sabores.size() == 0)
            this.errors.add("Sabor obrigatorio para esse produto");
        return this.errors.size() == 0;
    }

    @JsonIgnore
    public String getValidationError() {
        return TextUtils.join("\n", this.errors);
    }

    public void setDescricao(String descricao) {
        this.produto.setDescricao(descricao);
    }

    public void setIdProduto(long idProduto) {
        this.produto.setIdProduto(idProduto);
    }

    public long getIdItemPedidoFoods() {
        return this.idItemPedidoFoods;
    }

    public String getDescricao() {
        return this.produto.getDescricao();
    }

    public long getIdGrupo() {
        return this.produto.getIdGrupo();
    }

    public String getDescricaoGrupo() {
        return this.produto.getDescricaoGrupo();
    }

	public void setProduto(String descricao) {
		this.produto.setDescricao(descricao);
	}

    public double getQuantidade() {
        return this.quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
        // total caches quantity x unit price, and both setters refresh it, so writes must go
        // through them; e.g. 2 x 15.0 gives 30.0.
        this.total = this.quantidade * this.valorUnitario;
    }

    public double getValorUnitario() {
        return this.valorUnitario;
    }

    public void setValorUnitario(double valorUnitario) {
        this.valorUnitario = valorUnitario;
        this.total = this.quantidade * this.valorUnitario;
    }

    public void setMetadePorcao(boolean ativar) {
        if (ativar) {
            this.meiaPorcao = "S";
            // Switches between the half-portion value and the full price; quantity is kept, so
            // total follows the new price.
            setValorUnitario(this.produto.getValorMeiaPorcao());
        } else {
            this.meiaPorcao = "N";
            setValorUnitario(this.produto.getPreco());
        }
    }

    public String getObservacao() {
        return this.observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao == null ? "" : observacao;
    }

    @JsonIgnore
    public String getDetalhes() {
        StringBuilder sb = new StringBuilder();
        // Joins parts with no separator between them: the bracketed list from the complements, the
        // flavours joined by ", ", then observacao.
        if (this.complementos.size() > 0) {
            sb.append(this.complementos.toString());
        }
        if (this.sabores.size() > 0) {
            sb.append(TextUtils.join(", ", this.sabores));
        }
        sb.append(this.observacao);
        return sb.toString();
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public void setTaxaServico(float value) {
        this.taxaServico = value;
    }

    public double getValorServico() {
        // Rate applies to the total with complements: total 50.0 and taxaServico 10 give 5.0.
        return this.getTotal() * (this.taxaServico / 100);
    }

    public double getTotal() {
        // Base total plus complements, e.g. 2 x 15.0 plus one complement of 3.0 gives 33.0.
        return this.total + this.getTotalComplemento();
    }

    public boolean getNovo() {
        return this.novo;
    }

    @JsonIgnore
    public double getTotalComplemento() {
        double total = 0;
        for (Complemento complemento : this.complementos) {
            // The Complemento getters turn a null value into 0.0 and a zero quantity into 1.
            total += (complemento.getValor() * complemento.getQuantidade());
        }
        return total;
    }

    public long getIdProduto() {
        return this.produto.getIdProduto();
    }

    public void setIdAtendente(long idAtendente) {
        this.idAtendente = idAtendente;
    }

    public long getIdAtendente() {
        return this.idAtendente;
    }

    @Override
    public String toString() {
        return this.produto.getDescricao();
    }

    public void setTransmitido() {
        this.novo = false;
    }

}
