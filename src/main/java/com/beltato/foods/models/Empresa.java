/*
 * Plain serializable holder for a company's name, CNPJ (Brazilian company tax id), address and
 * phone. Each value is a String read and written through a getter and setter with no checks or
 * conversion, so a null set is returned as null.
 */
package com.beltato.foods.models;

import java.io.Serializable;

/**
 * Dados da empresa cadastrada no servidor (cabecalho dos comprovantes).
 */
public class Empresa implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nome;
    private String cnpj;
    private String endereco;
    private String telefone;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }
}
