/*
 * Product model read from JSON with Jackson, with yes/no flags kept as strings and boolean helpers
 * that interpret them. The pizza flag is opt-in, needing exactly "S". The half-portion and
 * fractional-sale flags are opt-out: only an exact "N" disables them.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Produto implements Serializable {

    private static final long serialVersionUID = 5L;


    private long idProduto;

    private String descricao;
    private double preco;
    private long qtdeSabores;
    private long qtdeComplementos;
    private String fracionado;
    @JsonProperty("vende_meia_porcao")
    private String vendeMeiaPorcao;
    @JsonProperty("valor_meia_porcao")
    private double valorMeiaPorcao;
    private long idGrupo;
    private String descricaoGrupo;
    /**
     * Any of these keys fills imagem on input, in addition to the field's own name.
     */
    @JsonAlias({"foto", "url_imagem", "imagem_url", "url_foto", "foto_url", "imagem_produto", "caminho_imagem"})
    private String imagem;
    @JsonProperty("eh_pizza")
    private String ehPizza;

    /**
     * Flags start as "N". qtdeComplementos, idGrupo and the remaining text fields keep Java
     * defaults.
     */
    public Produto() {
        qtdeSabores = 0;
        vendeMeiaPorcao = "N";
        valorMeiaPorcao = 0;
        fracionado = "N";
        ehPizza = "N";
    }

    /**
     * Sets only id, description and price. The flag strings stay null here, which the flag checks
     * read as "N", and isPizza() returns false.
     */
    public Produto(int idProduto, String descricao, double preco) {
        this.idProduto = idProduto;
        this.descricao = descricao;
        this.preco = preco;
    }

    public long getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(final long value) {
        idProduto = value;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * The price is written to JSON as preco_venda through this getter.
     */
    @JsonProperty("preco_venda")
    public double getPreco() {
        return preco;
    }

    public long getQtdeSabores() {
        return qtdeSabores;
    }

    public long getQtdeComplementos() {
        return qtdeComplementos;
    }

    public String getFracionado() {
        return fracionado;
    }

    public String getVendeMeiaPorcao() {
        return vendeMeiaPorcao;
    }

    /**
     * Any value other than exactly "N" means a half portion is sold; a missing flag means it is not.
     */
    public boolean vendeMeiaPorcao() {
        return vendeMeiaPorcao != null && !vendeMeiaPorcao.equals("N");
    }

    public double getValorMeiaPorcao() {
        return valorMeiaPorcao;
    }

    /**
     * Follows the same rule as vendeMeiaPorcao: "n" or "X" count as yes, while null counts as no.
     */
    public boolean vendeFracionado() {
        return fracionado != null && !fracionado.equals("N");
    }

    @Override
    public String toString() {
        // For example, id 12 with description "PIZZA GRANDE" prints "12 PIZZA GRANDE", and a null
        // description prints as "null".
        return String.valueOf(idProduto) + " " + descricao;
    }


    public long getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(long idGrupo) {
        this.idGrupo = idGrupo;
    }

    public String getDescricaoGrupo() {
        return descricaoGrupo;
    }

    public void setDescricaoGrupo(String descricaoGrupo) {
        this.descricaoGrupo = descricaoGrupo;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getEhPizza() {
        return ehPizza;
    }

    public void setEhPizza(String value) {
        ehPizza = value;
    }

    /**
     * Only the exact value "S" counts, so lowercase "s", null or "N" all give false. JsonIgnore
     * keeps this method out of the JSON output.
     */
    @JsonIgnore
    public boolean isPizza() {
        return "S".equals(ehPizza);
    }
}
