/*
 * Lists the Complemento entries of a given list as rows with a description, a price, a quantity
 * field and a checkbox, and writes user edits straight back into those same objects. Rows are
 * recycled through a ViewHolder kept in the row's tag. Listeners are attached once per inflated
 * row and find the Complemento currently bound through the tag each widget carries, which getView
 * refreshes on every bind. The caller's list is held by reference, so edits made here show up in
 * the objects the caller owns.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.models.Complemento;

import java.util.List;

public class ComplementosAdapter extends BaseAdapter {
    private final List<Complemento> complementos;
    private final LayoutInflater mInflater;

    public ComplementosAdapter(Context ctx, List<Complemento> complementos) {
        this.complementos = complementos;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return complementos.size();
    }

    @Override
    public Complemento getItem(int position) {
        return complementos.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A recycled row already has its holder and listeners, so only the data binding at the end
        // runs again for it.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.lista_complementos, null);
            holder = new ViewHolder();

            holder.cbAcomp = view.findViewById(R.id.cbAcomp);
            holder.txtComplemento = view.findViewById(R.id.txtComlemento);
            holder.txtQtdeComplemento = view.findViewById(R.id.txtQtdeComplemento);

            // The field's tag holds the complemento currently bound to this (possibly recycled) row
            final EditText txtQtde = holder.txtQtdeComplemento;
            holder.txtQtdeComplemento.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reading the tag instead of capturing a Complemento keeps this single watcher
                    // correct after the row is reused for another position; blank text leaves the
                    // quantity as it was.
                    Complemento complemento = (Complemento) txtQtde.getTag();
                    String qtde = s.toString().trim();
                    if (complemento != null && !qtde.isEmpty()) {
                        complemento.setQuantidade(Integer.parseInt(qtde));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            holder.txtValor = view.findViewById(R.id.txtValor);

            view.setTag(holder);

            holder.cbAcomp.setOnClickListener(v -> {
                CheckBox ch = (CheckBox) v;
                Complemento complemento = (Complemento) ch.getTag();
                // setChecked during binding does not fire this click listener, so only a user tap
                // changes the selection.
                complemento.setSelecionado(ch.isChecked());
            });
        }

        Complemento complemento = complementos.get(position);
        holder.txtComplemento.setText(String.valueOf(complemento.getDescricao()));
        // Formats with the default locale, e.g. a value of 3.5 becomes "R$ 3.50" or "R$ 3,50"
        // depending on its decimal separator.
        holder.txtValor.setText(String.format("R$ %.2f", complementos.get(position).getValor()));
        // The tag must be set before setText, because setText fires the TextWatcher, which then
        // writes the shown quantity back into this same Complemento rather than the one previously
        // bound to the row.
        holder.txtQtdeComplemento.setTag(complemento);
        holder.txtQtdeComplemento.setText(String.format("%d", complemento.getQuantidade()));

        // Retagging makes the click listener attached at inflation act on the item now shown in
        // this row.
        holder.cbAcomp.setTag(complemento);
        holder.cbAcomp.setChecked(complemento.isSelecionado());
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public TextView txtComplemento;
        public TextView txtValor;
        public CheckBox cbAcomp;
        public EditText txtQtdeComplemento;
    }

}
