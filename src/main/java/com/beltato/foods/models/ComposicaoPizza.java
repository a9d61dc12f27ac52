/*
 * Holds the chosen size of a pizza plus lists of doughs, crusts and flavours. Each list getter
 * returns a new empty list when its field was set to null, so callers can iterate without a null
 * check, but adding to that fallback list stores nothing.
 */
package com.beltato.foods.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComposicaoPizza implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Has no fallback and may be null.
	 */
	private TamanhoPizza tamanho;
	private List<MassaPizza> massas = new ArrayList<MassaPizza>();
	private List<BordaPizza> bordas = new ArrayList<BordaPizza>();
	private List<SaborPizza> sabores = new ArrayList<SaborPizza>();

	public TamanhoPizza getTamanho() {
		return tamanho;
	}

	public void setTamanho(TamanhoPizza tamanho) {
		this.tamanho = tamanho;
	}

	public List<MassaPizza> getMassas() {
		return massas != null ? massas : new ArrayList<MassaPizza>();
	}

	public void setMassas(List<MassaPizza> massas) {
		this.massas = massas;
	}

	public List<BordaPizza> getBordas() {
		return bordas != null ? bordas : new ArrayList<BordaPizza>();
	}

	public void setBordas(List<BordaPizza> bordas) {
		this.bordas = bordas;
	}

	public List<SaborPizza> getSabores() {
		return sabores != null ? sabores : new ArrayList<SaborPizza>();
	}

	public void setSabores(List<SaborPizza> sabores) {
		this.sabores = sabores;
	}

}
