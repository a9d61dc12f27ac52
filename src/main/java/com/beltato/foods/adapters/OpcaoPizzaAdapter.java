/*
 * Lists pizza options with a checkbox, description and price, forwarding taps to an
 * OnOpcaoClickListener together with the adapter and the position. The adapter only displays
 * state: each bind sets the checkbox from the option's isSelecionado, and the adapter never
 * changes an option itself. Reacting to a tap, and redrawing through setOpcoes or
 * notifyDataSetChanged, is left to the listener.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.Util.Currency;
import com.beltato.foods.models.OpcaoPizza;

import java.util.ArrayList;
import java.util.List;

public class OpcaoPizzaAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<? extends OpcaoPizza> opcoes = new ArrayList<>();
    private OnOpcaoClickListener listener;

    public OpcaoPizzaAdapter(Context ctx) {
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOpcoes(List<? extends OpcaoPizza> opcoes) {
        // A null list is replaced by an empty one so getCount and getView never see null.
        this.opcoes = opcoes != null ? opcoes : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnOpcaoClickListener(OnOpcaoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return opcoes.size();
    }

    @Override
    public Object getItem(int position) {
        return opcoes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.lista_opcao_pizza, null);
            holder = new ViewHolder();

            holder.cbOpcao = view.findViewById(R.id.cbOpcao);
            holder.txtDescricao = view.findViewById(R.id.txtDescricao);
            holder.txtPreco = view.findViewById(R.id.txtPreco);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        OpcaoPizza item = opcoes.get(position);
        holder.txtDescricao.setText(item.getDescricao());
        holder.txtPreco.setText(Currency.toString(item.getPreco()));
        // Set on every bind so a recycled row never keeps another option's check mark.
        holder.cbOpcao.setChecked(item.isSelecionado());

        // A new listener per bind captures the current position; the row and the checkbox share
        // it, so tapping either gives the same callback, and nothing happens while no listener is
        // set.
        View.OnClickListener itemListener = v -> {
            if (listener != null) {
                listener.onOpcaoClick(this, position);
            }
        };

        holder.cbOpcao.setOnClickListener(itemListener);
        view.setOnClickListener(itemListener);

        return view;
    }

    public interface OnOpcaoClickListener {
        void onOpcaoClick(OpcaoPizzaAdapter adapter, int position);
    }

    public static class ViewHolder {
        public TextView txtDescricao;
        public TextView txtPreco;
        public CheckBox cbOpcao;
    }
}
