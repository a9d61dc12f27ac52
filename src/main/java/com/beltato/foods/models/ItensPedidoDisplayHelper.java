/*
 * Merges legacy pizza rows in an order item list for display: a row whose description starts with
 * "PIZZA " and has no flavors absorbs the consecutive rows after it whose descriptions extend its
 * own. Those rows become one new ItemPedido that carries them as Sabor entries.
 * consolidarPizzasLegadasComOriginais walks the list once and wraps each output row in a Linha
 * that keeps its source rows. escalaPizza takes those originals, so quantity changes land on the
 * source rows and not on the merged copy.
 */
package com.beltato.foods.models;

import com.beltato.foods.Util.Currency;

import java.util.ArrayList;
import java.util.List;

public final class ItensPedidoDisplayHelper {

	private ItensPedidoDisplayHelper() {
	}

	/**
	 * Runs the same walk but drops the originals, so merged pizzas come back as new objects and
	 * every other row as the same object.
	 */
	public static List<ItemPedido> consolidarPizzasLegadas(List<ItemPedido> itens) {
		List<ItemPedido> resultado = new ArrayList<ItemPedido>();
		for (Linha linha : consolidarPizzasLegadasComOriginais(itens)) {
			resultado.add(linha.getItemExibido());
		}
		return resultado;
	}

	public static List<Linha> consolidarPizzasLegadasComOriginais(List<ItemPedido> itens) {
		List<Linha> resultado = new ArrayList<Linha>();
		// A null list yields an empty list, not an exception.
		if (itens == null) {
			return resultado;
		}

		for (int i = 0; i < itens.size(); i++) {
			ItemPedido atual = itens.get(i);
			if (!ehPizzaBaseLegada(atual)) {
				resultado.add(novaLinha(atual));
				continue;
			}

			List<ItemPedido> saboresRelacionados = new ArrayList<ItemPedido>();
			int j = i + 1;
			// Only adjacent rows qualify, because the first row that fails ehSaborDaPizza ends the
			// group; a flavor row separated from its pizza by another item stays on its own line.
			while (j < itens.size() && ehSaborDaPizza(atual, itens.get(j))) {
				saboresRelacionados.add(itens.get(j));
				j++;
			}

			// A pizza row with no matching flavors passes through unchanged.
			if (saboresRelacionados.isEmpty()) {
				resultado.add(novaLinha(atual));
			} else {
				List<ItemPedido> originais = new ArrayList<ItemPedido>();
				originais.add(atual);
				originais.addAll(saboresRelacionados);
				resultado.add(new Linha(montaPizzaConsolidada(atual, saboresRelacionados), originais));
				// Points i at the last consumed flavor, so the loop's i++ resumes at the first row
				// after the group.
				i = j - 1;
			}
		}

		return resultado;
	}

	/**
	 * Multiplies quantities in place. For example, fator 2 turns a 0.5 flavor row into 1.0 and a
	 * complement of 1 into 2. Complement counts are rounded, so fator 0.5 on a complement of 1
	 * gives Math.round(0.5) = 1.
	 */
	public static void escalaPizza(List<ItemPedido> itensOriginais, double fator) {
		for (ItemPedido item : itensOriginais) {
			item.setQuantidade(item.getQuantidade() * fator);
			for (Complemento complemento : item.complementos) {
				complemento.setQuantidade((int) Math.round(complemento.getQuantidade() * fator));
			}
		}
	}

	private static Linha novaLinha(ItemPedido item) {
		List<ItemPedido> originais = new ArrayList<ItemPedido>();
		originais.add(item);
		return new Linha(item, originais);
	}

	private static boolean ehPizzaBaseLegada(ItemPedido item) {
		return item != null
				&& item.sabores.isEmpty()
				&& item.getQuantidade() >= 1
				&& item.getDescricao() != null
				&& item.getDescricao().trim().toUpperCase().startsWith("PIZZA ");
	}

	private static boolean ehSaborDaPizza(ItemPedido pizza, ItemPedido possivelSabor) {
		if (possivelSabor == null || possivelSabor.getDescricao() == null) {
			return false;
		}

		// The trailing space forces a word boundary: under "PIZZA G", "PIZZA GRANDE CALABRESA"
		// does not match, while "PIZZA G CALABRESA" does. A flavor must also have a positive
		// quantity that does not exceed the pizza's.
		String prefixo = pizza.getDescricao().trim().toUpperCase() + " ";
		String descricaoSabor = possivelSabor.getDescricao().trim().toUpperCase();
		return possivelSabor.sabores.isEmpty()
				&& possivelSabor.getQuantidade() > 0
				&& possivelSabor.getQuantidade() <= pizza.getQuantidade()
				&& descricaoSabor.startsWith(prefixo)
				&& descricaoSabor.length() > prefixo.length();
	}

	private static ItemPedido montaPizzaConsolidada(ItemPedido pizza, List<ItemPedido> saboresRelacionados) {
		// The copy starts from the pizza row's id, description, price, quantity and complements;
		// the unit price is replaced once the flavors are summed.
		Produto produto = new Produto((int) pizza.getIdProduto(), pizza.getDescricao(), pizza.getValorUnitario());
		ItemPedido consolidado = new ItemPedido(produto);
		consolidado.setQuantidade(pizza.getQuantidade());
		consolidado.complementos = new ArrayList<Complemento>(pizza.complementos);

		double totalPizza = pizza.getTotal();
		String prefixo = pizza.getDescricao().trim();
		for (ItemPedido sabor : saboresRelacionados) {
			// The flavor name is the text after the pizza description. For example, "PIZZA GRANDE
			// CALABRESA" under "PIZZA GRANDE" gives "CALABRESA", and a quantity of 0.5 on a
			// 1-pizza row makes the label "1/2 CALABRESA".
			String nomeSabor = sabor.getDescricao().trim().substring(prefixo.length()).trim();
			double quantidadePizzas = sabor.getQuantidade() / pizza.getQuantidade();
			double valorSabor = Currency.roundABNT(sabor.getQuantidade() * sabor.getValorUnitario(), 2);
			consolidado.sabores.add(new Sabor((int) sabor.getIdProduto(), fracao(quantidadePizzas) + " " + nomeSabor, valorSabor));
			totalPizza += Currency.roundABNT(sabor.getTotal(), 2);
		}

		// Spreads the summed totals, minus the complement total, over the pizza quantity. For
		// example, a pizza total of 40 with flavor totals 10 and 12, no complements and quantity 1
		// gives 62.
		consolidado.setValorUnitario((totalPizza - consolidado.getTotalComplemento()) / consolidado.getQuantidade());
		return consolidado;
	}

	private static String fracao(double quantidade) {
		// Returns the first denominator from 2 to 10 that makes the quantity a whole numerator
		// within 0.0001. For example, 0.25 fails at 2 and 3 and yields "1/4". A value that fits
		// none, such as 0.15, is printed as a decimal.
		for (int den = 2; den <= 10; den++) {
			double num = quantidade * den;
			if (Math.abs(num - Math.rint(num)) < 0.0001) {
				return ((int) Math.rint(num)) + "/" + den;
			}
		}
		return String.valueOf(quantidade);
	}

	/**
	 * Pairs the row to show with the rows it stands for: just the item itself for ordinary rows,
	 * or the pizza followed by its flavors for merged ones.
	 */
	public static final class Linha {
		private final ItemPedido itemExibido;
		private final List<ItemPedido> itensOriginais;

		private Linha(ItemPedido itemExibido, List<ItemPedido> itensOriginais) {
			this.itemExibido = itemExibido;
			this.itensOriginais = itensOriginais;
		}

		public ItemPedido getItemExibido() {
			return itemExibido;
		}

		public List<ItemPedido> getItensOriginais() {
			return itensOriginais;
		}
	}
}
